/*
 * Stand-in for GeoTools' GridCoordinates2D, which no registry here serves.
 */
package org.geotools.coverage.grid;

import java.awt.Point;

public class GridCoordinates2D extends Point {
    public GridCoordinates2D() {
    }

    public GridCoordinates2D(int x, int y) {
        super(x, y);
    }
}
