/*
 * Checks a GIS object made from a WKT geometry collection of a square and a point. It covers the
 * object's type, rotation, envelope and GeoJSON form, and its overlay and buffer results against a
 * box. It also checks the three operations that throw for collections, each with its own exception
 * or message.
 */
package pridanex.vector;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Envelope;

import org.junit.Test;

import pridanex.GISObject;
import pridanex.GISObject.GISContourType;
import pridanex.GISObject.GISObjectType;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;

public class GIS_GeometryCollectionTest {

    /**
     * The collection is a 2×2 square (area 4) and a point at (5,1), so its envelope is x 0..5, y
     * 0..2.
     */
    static final String COLLECTION = "GEOMETRYCOLLECTION(POLYGON((0 0, 2 0, 2 2, 0 2, 0 0)), POINT(5 1))";

    @Test
    public void wrapsACollection() throws Exception {
        GISObject collection = GISObjectFactory.createGISObject(COLLECTION, null);
        assertEquals(GISObjectType.geometrycollection, collection.getType());
        assertEquals(GISContourType.undefined, collection.getRotationType());
        assertEquals(new Envelope(0, 5, 0, 2), collection.getEnvelope());
        assertEquals("GeometryCollection", collection.toJSON().getString("type"));
        assertEquals(2, collection.toJSON().getJSONArray("geometries").length());
        GISObject box = GISObjectFactory.createGISObject("POLYGON((1 0, 6 0, 6 2, 1 2, 1 0))", null);
        // The box spans x 1..6 and y 0..2, so it shares the strip x 1..2 with the square: 1 × 2 =
        // 2.
        assertEquals(2, collection.intersection(box).getGeometry().getArea(), 1e-9);
        // The square (4) plus the 5 × 2 box (10), minus the shared 2, gives 12. The point already
        // lies inside the box.
        assertEquals(12, collection.union(box).getGeometry().getArea(), 1e-9);
        // The square minus the strip x 1..2 leaves 1 × 2 = 2.
        assertEquals(2, collection.difference(box).getGeometry().getArea(), 1e-9);
        assertTrue(collection.intersects(box));
        // Buffering the square by 1 gives 4 + four 2×1 side strips (8) + four quarter discs (π).
        // The point becomes a disc (π), which stays apart from the square's buffer. The 0.05
        // tolerance allows for arcs approximated by segments.
        assertEquals(4 + 8 + Math.PI + Math.PI, collection.buffer(1).getGeometry().getArea(), 0.05);
    }

    @Test
    public void throwsForUnsupportedOperations() throws Exception {
        GISObject collection = GISObjectFactory.createGISObject(COLLECTION, null);
        GISObject box = GISObjectFactory.createGISObject("POLYGON((1 0, 6 0, 6 2, 1 2, 1 0))", null);
        try {
            collection.getEndPoints();
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("Geometry Collections"));
        }
        try {
            collection.insertHole(box);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("Cannot insert a hole"));
        }
        try {
            // length() fails with UnsupportedOperationException, not GISObjectException like the
            // two calls above.
            collection.length();
            fail();
        } catch (UnsupportedOperationException ex) {
            assertEquals("Not supported yet.", ex.getMessage());
        }
    }
}
