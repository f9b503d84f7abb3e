/*
 * Checks which class the factory picks for WKT and JTS input, that it applies SRID 4326 when none
 * is given and the given SRID otherwise, and that unparsable text becomes a GISObjectException.
 */
package pridanex;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.junit.Test;

import pridanex.vector.GIS_Geometry;
import pridanex.vector.GIS_GeometryCollection;

public class GISObjectFactoryTest {

    @Test
    public void createsObjectsFromWktAndGeometries() throws Exception {
        GISObject polygon = GISObjectFactory.createGISObject("POLYGON((0 0, 1 0, 1 1, 0 0))", null);
        assertTrue(polygon instanceof GIS_Geometry);
        assertEquals(4326, polygon.getGeometry().getSRID());
        // A multipolygon still becomes a GIS_Geometry, because only the exact type name
        // GeometryCollection selects the collection wrapper.
        GISObject multi = GISObjectFactory.createGISObject("MULTIPOLYGON(((0 0, 1 0, 1 1, 0 0)))", null, 3857);
        assertTrue(multi instanceof GIS_Geometry);
        assertEquals(3857, multi.getGeometry().getSRID());
        GISObject collection = GISObjectFactory.createGISObject("GEOMETRYCOLLECTION(POINT(1 2), LINESTRING(0 0, 1 1))", null, 3857);
        assertTrue(collection instanceof GIS_GeometryCollection);
        assertEquals(3857, collection.getGeometry().getSRID());
        GISObject point = GISObjectFactory.createGISObject(new GeometryFactory().createPoint(new Coordinate(1, 2)), null);
        assertEquals("POINT (1 2)", point.toWKT());
    }

    @Test(expected = GISObjectException.class)
    public void refusesWktThatDoesNotParse() throws Exception {
        // The ring is never closed, so parsing fails and the factory rethrows the error as a
        // GISObjectException.
        GISObjectFactory.createGISObject("POLYGON((0 0, 1 0", null);
    }
}
