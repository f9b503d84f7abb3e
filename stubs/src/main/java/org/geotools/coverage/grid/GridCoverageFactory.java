/*
 * Stand-in for GeoTools' GridCoverageFactory, which no registry here serves: Apache SIS builds.
 */
package org.geotools.coverage.grid;

import java.awt.image.WritableRaster;

import org.apache.sis.coverage.grid.GridCoverageBuilder;
import org.opengis.geometry.Envelope;

public class GridCoverageFactory {
    /** A coverage of the raster's values over the envelope, row 0 at its top; the name is not kept. */
    public GridCoverage2D create(CharSequence name, WritableRaster raster, Envelope envelope) {
        return new GridCoverage2D(new GridCoverageBuilder().setValues(raster).setDomain(envelope).flipGridAxis(1).build());
    }
}
