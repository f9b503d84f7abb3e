/*
 * Stand-in for GeoTools' DataSourceException, which no registry here serves.
 */
package org.geotools.data;

import java.io.IOException;

public class DataSourceException extends IOException {
    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
