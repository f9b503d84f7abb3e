/*
 * Stand-in for GeoTools' org.opengis.referencing.FactoryException, which no registry here serves.
 */
package org.opengis.referencing;

public class FactoryException extends Exception {
    public FactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
