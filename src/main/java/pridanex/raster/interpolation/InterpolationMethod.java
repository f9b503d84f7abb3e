package pridanex.raster.interpolation;

/**
 * Implementations collect values through insertValue and reduce them to one result in interpolate.
 */
public interface InterpolationMethod<C> {
    /**
     *
     * @param value value to insert into the interpolation dataset
     */
    public void insertValue(final C value);

    /**
     *
     * @param defaultValue value to return if there are no values contained in the interpolation dataset
     * @return interpolation from dataset or defaultValue
     */
    public C interpolate(final C defaultValue);
    
    public String getName();
    
    /**
     * Empties the dataset so the same instance can be reused for the next cell.
     */
    public void clear();
}
