/*
 * Stand-in for GeoTools' DirectPosition2D, which no registry here serves.
 */
package org.geotools.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class DirectPosition2D extends org.apache.sis.geometry.DirectPosition2D {
    public DirectPosition2D(CoordinateReferenceSystem crs, double x, double y) {
        super(crs, x, y);
    }
}
