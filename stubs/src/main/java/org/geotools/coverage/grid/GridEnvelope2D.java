/*
 * Stand-in for GeoTools' GridEnvelope2D, which no registry here serves.
 */
package org.geotools.coverage.grid;

import java.awt.Rectangle;

public class GridEnvelope2D extends Rectangle {
    public GridEnvelope2D(Rectangle cells) {
        super(cells);
    }
}
