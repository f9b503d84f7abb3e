package pridanex.raster.interpolation;

/**
 *
 * @param <C> typed result value
 */
public class InterpolationMethodResult<C> {
    /**
     * Calculated value from interpolation output
     */
    public C value;
    /**
     * The interpolation method name that calculated value
     */
    public String methodName;
}
