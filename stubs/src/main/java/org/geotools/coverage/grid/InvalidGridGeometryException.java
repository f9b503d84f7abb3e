/*
 * Stand-in for GeoTools' InvalidGridGeometryException, which no registry here serves.
 */
package org.geotools.coverage.grid;

public class InvalidGridGeometryException extends IllegalStateException {
    public InvalidGridGeometryException(String message) {
        super(message);
    }
}
