/*
 * Stand-in for GeoTools' CRS, which no registry here serves: Apache SIS decodes the code.
 */
package org.geotools.referencing;

import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class CRS {
    /** The CRS of a code such as "EPSG:4326", in the authority's axis order. */
    public static CoordinateReferenceSystem decode(String code) throws FactoryException {
        try {
            return org.apache.sis.referencing.CRS.forCode(code);
        } catch (org.opengis.util.FactoryException ex) {
            throw new FactoryException(ex.getMessage(), ex);
        }
    }
}
