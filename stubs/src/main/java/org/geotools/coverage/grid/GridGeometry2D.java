/*
 * Stand-in for GeoTools' GridGeometry2D, which no registry here serves: Apache SIS transforms.
 */
package org.geotools.coverage.grid;

import org.apache.sis.coverage.grid.GridGeometry;
import org.apache.sis.coverage.grid.IncompleteGridGeometryException;
import org.apache.sis.geometry.Shapes2D;
import org.apache.sis.referencing.CRS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.datum.PixelInCell;
import org.opengis.referencing.operation.MathTransform2D;
import org.opengis.referencing.operation.TransformException;
import org.opengis.util.FactoryException;

public class GridGeometry2D {

    private final GridGeometry geometry;

    public GridGeometry2D(GridGeometry geometry) {
        this.geometry = geometry;
    }

    /** The cell holding the position, which may lie outside the grid. */
    public GridCoordinates2D worldToGrid(DirectPosition position) throws InvalidGridGeometryException, TransformException {
        try {
            if (null != position.getCoordinateReferenceSystem()) {
                position = CRS.findOperation(position.getCoordinateReferenceSystem(), geometry.getCoordinateReferenceSystem(), null)
                        .getMathTransform().transform(position, null);
            }
            DirectPosition cell = geometry.getGridToCRS(PixelInCell.CELL_CORNER).inverse().transform(position, null);
            return new GridCoordinates2D((int) Math.floor(cell.getOrdinate(0)), (int) Math.floor(cell.getOrdinate(1)));
        } catch (FactoryException ex) {
            throw new TransformException(ex.getMessage(), ex);
        } catch (IncompleteGridGeometryException ex) {
            throw new InvalidGridGeometryException(ex.getMessage());
        }
    }

    /** The world area that the cells cover. */
    public ReferencedEnvelope gridToWorld(GridEnvelope2D cells) {
        try {
            MathTransform2D gridToCRS = (MathTransform2D) geometry.getGridToCRS(PixelInCell.CELL_CORNER);
            return new ReferencedEnvelope(Shapes2D.transform(gridToCRS, cells, null), geometry.getCoordinateReferenceSystem());
        } catch (TransformException ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }
}
