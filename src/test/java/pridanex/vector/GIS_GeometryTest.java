/*
 * Checks single WKT geometries made by GISObjectFactory with a null second argument. It covers WKT
 * and GeoJSON output, overlay, buffer and spatial-predicate results, hole insertion, length,
 * centroid and envelope. It also checks that distance and acreage throw, ring rotation is
 * classified, small parts are dissolved, and a line's end points are found.
 */
package pridanex.vector;

import static org.junit.Assert.*;

import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;

import pridanex.GISObject;
import pridanex.GISObject.GISContourType;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;

public class GIS_GeometryTest {

    /**
     * Every test passes null as the factory's second argument; under it, distanceTo and
     * areaInAcres are expected to throw.
     */
    static GISObject wkt(String text) throws GISObjectException {
        return GISObjectFactory.createGISObject(text, null);
    }

    static final String A = "POLYGON((0 0, 2 0, 2 2, 0 2, 0 0))";
    /**
     * B is A shifted by (1,1), so the two squares share only the unit square x 1..2, y 1..2.
     */
    static final String B = "POLYGON((1 1, 3 1, 3 3, 1 3, 1 1))";

    @Test
    public void writesWktAndGeoJson() throws Exception {
        GISObject a = wkt(A);
        assertEquals("POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))", a.toWKT());
        JSONObject json = wkt("POLYGON((0 0, 2 0, 2 2.1234567, 0 0))").toJSON();
        assertEquals("Polygon", json.getString("type"));
        // coordinates[0][2][1] is the y of the third vertex of the outer ring. Here 2.1234567 is
        // expected rounded to six decimals, giving 2.123457.
        assertEquals(2.123457, json.getJSONArray("coordinates").getJSONArray(0).getJSONArray(2).getDouble(1), 0);
        // The ring crosses itself at (1,1), so the polygon is invalid. It is expected to give
        // empty WKT and null GeoJSON instead of throwing.
        GISObject bowtie = wkt("POLYGON((0 0, 2 2, 2 0, 0 2, 0 0))");
        assertFalse(bowtie.isValid());
        assertEquals("", bowtie.toWKT());
        assertNull(bowtie.toJSON());
    }

    @Test
    public void runsOperationsLocallyWithoutAnEngine() throws Exception {
        GISObject a = wkt(A), b = wkt(B);
        // Union is 4 + 4 − 1 = 7, intersection is the shared unit square, and difference is 4 − 1
        // = 3.
        assertEquals(7, a.union(b).getGeometry().getArea(), 1e-9);
        assertEquals(1, a.intersection(b).getGeometry().getArea(), 1e-9);
        assertEquals(3, a.difference(b).getGeometry().getArea(), 1e-9);
        assertEquals(4 + 8 + Math.PI, a.buffer(1).getGeometry().getArea(), 0.05);
        // bufferFromCentroid(1) is expected to give a disc of radius 1 around the centroid (1,1),
        // not around the outline: area π, centroid x 1.
        assertEquals(Math.PI, a.bufferFromCentroid(1).getGeometry().getArea(), 0.05);
        assertEquals(1, a.bufferFromCentroid(1).getGeometry().getCentroid().getX(), 1e-9);
        // Cutting a 1×1 hole out of the 2×2 square leaves 4 − 1 = 3.
        assertEquals(3, a.insertHole(wkt("POLYGON((0.5 0.5, 1.5 0.5, 1.5 1.5, 0.5 1.5, 0.5 0.5))")).getGeometry().getArea(), 1e-9);
        assertTrue(a.overlaps(b) && a.intersects(b));
        // B sticks out of A, so A does not contain it, and their interiors overlap, so they do not
        // merely touch.
        assertFalse(a.contains(b) || a.touches(b));
        assertTrue(a.contains(wkt("POINT(1 1)")));
        // This square shares only the edge x = 2, y 0..1 with A, which counts as touching.
        assertTrue(a.touches(wkt("POLYGON((2 0, 3 0, 3 1, 2 1, 2 0))")));
        // The perimeter of the 2×2 square is 4 × 2 = 8.
        assertEquals(8, a.length(), 1e-9);
        assertArrayEquals(new double[]{1, 1}, a.getCentroid(), 1e-9);
        assertEquals(new com.vividsolutions.jts.geom.Envelope(0, 2, 0, 2), a.getEnvelope());
        // clippedUnion is expected to give null for these two squares.
        assertNull(a.clippedUnion(b));
    }

    @Test
    public void needsAnEngineForDistanceAndArea() throws Exception {
        GISObject a = wkt(A);
        try {
            a.distanceTo(wkt(B));
            fail();
        } catch (GISObjectException ex) {
            // The two failures carry different messages: "without a GIS Engine" for distance and
            // "No GIS Engine" for acreage.
            assertTrue(ex.getMessage().contains("without a GIS Engine"));
        }
        try {
            a.areaInAcres();
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("No GIS Engine"));
        }
    }

    @Test
    public void tellsRingRotation() throws Exception {
        // A runs (0,0)→(2,0)→(2,2), counterclockwise, which is expected to be outer. The same
        // square run clockwise is expected to be inner. A self-crossing ring or a line is expected
        // to be unknown.
        assertEquals(GISContourType.openGIS_outer, wkt(A).getRotationType());
        assertEquals(GISContourType.openGIS_inner, wkt("POLYGON((0 0, 0 2, 2 2, 2 0, 0 0))").getRotationType());
        assertEquals(GISContourType.unknown, wkt("POLYGON((0 0, 2 2, 2 0, 0 2, 0 0))").getRotationType());
        assertEquals(GISContourType.unknown, wkt("LINESTRING(0 0, 1 1)").getRotationType());
    }

    @Test
    public void dissolvesSmallParts() throws Exception {
        // The parts have areas 100 and 1. Dissolving with 0.1 is expected to drop the unit square
        // and leave one Polygon of area 100. A lone square dissolved with 0.9 keeps its full area
        // 4.
        GISObject multi = wkt("MULTIPOLYGON(((0 0, 10 0, 10 10, 0 10, 0 0)), ((20 0, 21 0, 21 1, 20 1, 20 0)))");
        multi.dissolve(0.1);
        assertEquals("Polygon", multi.getGeometry().getGeometryType());
        assertEquals(100, multi.getGeometry().getArea(), 1e-9);
        GISObject polygon = wkt(A);
        polygon.dissolve(0.9);
        assertEquals(4, polygon.getGeometry().getArea(), 1e-9);
    }

    @Test
    public void givesTheEndPointsOfALine() throws Exception {
        // Only the first and last vertices come back. The middle vertex (5 5) is skipped.
        GISObject[] ends = wkt("LINESTRING(1 2, 5 5, 3 4)").getEndPoints();
        assertEquals("POINT (1 2)", ends[0].toWKT());
        assertEquals("POINT (3 4)", ends[1].toWKT());
        try {
            wkt(A).getEndPoints();
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("Polygon"));
        }
    }
}
