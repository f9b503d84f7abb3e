/*
 * Stand-in for GeoTools' ReferencedEnvelope, which no registry here serves.
 */
package org.geotools.geometry.jts;

import java.awt.geom.Rectangle2D;

import org.apache.sis.geometry.Envelope2D;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ReferencedEnvelope extends Envelope2D {
    public ReferencedEnvelope(Rectangle2D rectangle, CoordinateReferenceSystem crs) {
        super(crs, rectangle);
    }
}
