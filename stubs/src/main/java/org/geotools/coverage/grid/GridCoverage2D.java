/*
 * Stand-in for GeoTools' GridCoverage2D, which no registry here serves: wraps an Apache SIS coverage.
 */
package org.geotools.coverage.grid;

import java.awt.image.RenderedImage;

import org.apache.sis.coverage.grid.GridCoverage;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GridCoverage2D {

    private final GridCoverage coverage;

    public GridCoverage2D(GridCoverage coverage) {
        this.coverage = coverage;
    }

    public RenderedImage getRenderedImage() {
        return coverage.render(null);
    }

    public GridGeometry2D getGridGeometry() {
        return new GridGeometry2D(coverage.getGridGeometry());
    }

    public CoordinateReferenceSystem getCoordinateReferenceSystem2D() {
        // Returns the whole CRS; GeoTools returns just its two-dimensional part.
        return coverage.getCoordinateReferenceSystem();
    }
}
