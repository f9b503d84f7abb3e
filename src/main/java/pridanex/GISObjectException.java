package pridanex;

/**
 * Checked exception thrown when a GIS object, raster or engine operation cannot be carried out.
 */
public class GISObjectException extends Exception {

    /**
     * @param message plain sentence telling what could not be done
     */
    public GISObjectException(String message) {
        super(message);
    }

    /**
     * @param message plain sentence telling what could not be done
     * @param cause the exception that stopped the operation
     */
    public GISObjectException(String message, Throwable cause) {
        super(message, cause);
    }

}
