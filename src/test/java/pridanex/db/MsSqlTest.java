/*
 * Runs the MsSql engine over a jdbc:sqlserver connection that is opened before each test and
 * closed after it. The tests cover the constructor checks, connection ownership, predicates,
 * measures in metres and acres, new shapes, ring rotation, validity repair, error reporting, and
 * GISObject methods that hand their work to the engine. Small squares near the equator keep the
 * expected areas easy to derive.
 */
package pridanex.db;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.GeometryCollection;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geojson.geom.GeometryJSON;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pridanex.GISObject;
import pridanex.GISObject.GISContourType;
import pridanex.GISObject.GISType;
import pridanex.GISObject.UsePurpose;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.vector.GIS_FeatureCollection;
import pridanex.vector.GIS_GeometryCollection;

/** Through the SQL Server stand-in in stubs/, reached as a caller reaches a server. */
public class MsSqlTest {

    /**
     * Square metres per acre, used to turn acre results back into square metres where a circle's
     * area is checked.
     */
    static final double ACRE = 4046.86;
    /** A 0.01 degree square at the equator: about 1,112 m a side, 305.5 acres. */
    static final String SQUARE = "POLYGON((0 0, 0.01 0, 0.01 0.01, 0 0.01, 0 0))";
    /**
     * The same square with its outer ring run clockwise, which the engine reports as ESRI
     * rotation.
     */
    static final String CLOCKWISE = "POLYGON((0 0, 0 0.01, 0.01 0.01, 0.01 0, 0 0))";
    /**
     * A 0.002 degree square inside SQUARE, so (0.002 / 0.01)² gives 4% of its area and cutting it
     * out leaves 96%.
     */
    static final String INNER = "POLYGON((0.004 0.004, 0.006 0.004, 0.006 0.006, 0.004 0.006, 0.004 0.004))";
    /**
     * The edges cross at (0.5 0.5), so the ring intersects itself; repair yields two triangles of
     * 0.25 each.
     */
    static final String BOWTIE = "POLYGON((0 0, 1 1, 1 0, 0 1, 0 0))";

    Connection connection;
    MsSql engine;

    @Before
    public void open() throws Exception {
        connection = DriverManager.getConnection("jdbc:sqlserver://localhost");
        engine = new MsSql(connection);
    }

    @After
    public void close() throws SQLException {
        // Closing a connection that is already closed is a no-op in JDBC, so tests that close it
        // themselves still end cleanly here.
        connection.close();
    }

    /**
     * Every shape made here carries the engine, so its own methods can run on the server.
     */
    GISObject wkt(String text) throws GISObjectException {
        return GISObjectFactory.createGISObject(text, engine);
    }

    @Test
    public void closesOnlyAConnectionItOwns() throws Exception {
        // A new engine does not own the connection, so its first close leaves the connection
        // usable; after ownership is set, close shuts the connection as well.
        engine.close();
        assertTrue(connection.isValid(1));
        engine.setEngineOnwer(true);
        engine.close();
        assertFalse(connection.isValid(1));
    }

    @Test
    public void refusesNullClosedAndOtherConnections() throws Exception {
        try {
            new MsSql(null);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().startsWith("No SQL connection"));
        }
        // A working connection to another kind of database is refused by its type.
        try (Connection h2 = DriverManager.getConnection("jdbc:h2:mem:")) {
            new MsSql(h2);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("Type not Microsoft SQL Server"));
        }
        // Closing the connection first makes the constructor see it as invalid.
        connection.close();
        try {
            new MsSql(connection);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().startsWith("Invalid SQL connection"));
        }
    }

    @Test
    public void testsPredicates() throws Exception {
        GISObject square = wkt(SQUARE), inner = wkt(INNER);
        // east shares only the edge at longitude 0.01, so it touches and intersects SQUARE without
        // overlapping; across covers 0.005 to 0.01 of it, so it overlaps.
        GISObject east = wkt("POLYGON((0.01 0, 0.02 0, 0.02 0.01, 0.01 0.01, 0.01 0))");
        GISObject across = wkt("POLYGON((0.005 0, 0.02 0, 0.02 0.01, 0.005 0.01, 0.005 0))");
        assertTrue(engine.contains(square, inner));
        assertFalse(engine.contains(inner, square));
        assertTrue(engine.touches(square, east));
        assertFalse(engine.overlaps(square, east));
        assertTrue(engine.overlaps(square, across));
        assertTrue(engine.intersects(square, east));
        assertFalse(engine.intersects(inner, east));
    }

    @Test
    public void measuresInMetresAndAcres() throws Exception {
        // One degree of latitude on a 6,371 km mean earth radius is about 111,195 m, both as a
        // point distance and as a line length.
        assertEquals(111195, engine.distanceTo(wkt("POINT(-100 40)"), wkt("POINT(-100 41)")), 1);
        assertEquals(111195, engine.getLength(wkt("LINESTRING(-100 40, -100 41)")), 1);
        assertEquals(305.5, engine.getAreaAcres(wkt(SQUARE)), 0.1);
        assertEquals(305.5, engine.getAreaAcres(wkt(CLOCKWISE)), 0.1);
        // Both coordinates are 0.005, so this check cannot tell latitude-first order from
        // longitude-first.
        assertArrayEquals(new double[]{0.005, 0.005}, engine.getCentroid(wkt(SQUARE)), 1e-6);
    }

    @Test
    public void buildsNewShapes() throws Exception {
        GISObject square = wkt(SQUARE), inner = wkt(INNER);
        GISObject circle = engine.createBuffer(wkt("POINT(-100 40)"), 100);
        // A circle of radius 100 m covers about π × 100² ≈ 31,416 m², and the 300 m² tolerance
        // leaves room for the polygon that approximates it.
        assertEquals(31400, engine.getAreaAcres(circle) * ACRE, 300);
        GISObject centred = engine.createBufferFromCentroid(square, 100);
        // The buffer is centred on the square's centre at 0.005 instead of growing out from its
        // edges.
        assertEquals(0.005, centred.getGeometry().getCentroid().getX(), 1e-6);
        GISObject half = wkt("POLYGON((0.005 0, 0.015 0, 0.015 0.01, 0.005 0.01, 0.005 0))");
        // half covers the eastern half of SQUARE and as much again beyond it, so the union is 1.5
        // squares and the intersection and the difference are half a square each.
        assertEquals(305.5 * 1.5, engine.getAreaAcres(engine.createUnion(square, half)), 0.2);
        assertEquals(305.5 / 2, engine.getAreaAcres(engine.createIntersection(square, half)), 0.1);
        assertEquals(305.5 / 2, engine.getAreaAcres(engine.createDifference(square, half)), 0.1);
        // Clipping with INNER cuts it out as a hole, leaving 96% of the area and one interior
        // ring.
        GISObject holed = engine.createClippedIntersection(square, inner);
        assertEquals(305.5 * 0.96, engine.getAreaAcres(holed), 0.1);
        assertEquals(1, ((com.vividsolutions.jts.geom.Polygon) holed.getGeometry()).getNumInteriorRing());
        GISObject east = wkt("POLYGON((0.02 0, 0.03 0, 0.03 0.01, 0.02 0.01, 0.02 0))");
        // With a disjoint second shape, the clipped union comes back equal to east alone and in
        // ESRI rotation.
        GISObject rest = engine.createClippedUnion(square, east);
        assertTrue(engine.isESRIRotation(rest));
        assertTrue(rest.getGeometry().equalsTopo(east.getGeometry()));
    }

    @Test
    public void detectsRotationAndValidity() throws Exception {
        assertTrue(engine.isESRIRotation(wkt(CLOCKWISE)));
        assertFalse(engine.isESRIRotation(wkt(SQUARE)));
        assertFalse(engine.isSQLValidGeometry(BOWTIE));
        assertTrue(engine.isSQLValidGeometry(wkt(SQUARE)));
        assertTrue(engine.isSQLValidGeography(SQUARE));
        // Longitude 200 is outside the geography range, so the point is not a valid geography.
        assertFalse(engine.isSQLValidGeography("POINT(200 10)", 4326));
        assertTrue(engine.isSQLValidGeometry(engine.makeValidGeometry(BOWTIE)));
        // Repair keeps both triangles of BOWTIE, 0.25 each, for an area of 0.5.
        assertEquals(0.5, GISObjectFactory.createGISObject(engine.makeValidGeometry(BOWTIE), null).getGeometry().getArea(), 1e-9);
        assertTrue(engine.isSQLValidGeography(engine.makeValid(BOWTIE, 4326)));
        // Repair keeps the object's SRID of 3857 instead of forcing 4326.
        assertEquals(3857, engine.makeValidGeometry(GISObjectFactory.createGISObject(SQUARE, null, 3857)).getGeometry().getSRID());
        GeometryCollection collection = (GeometryCollection) GISObjectFactory.createGISObject("GEOMETRYCOLLECTION(" + BOWTIE + ", POINT(3 3))", null).getGeometry();
        GIS_GeometryCollection repaired = engine.makeValidGeometry(collection);
        assertTrue(repaired.isValid());
        assertTrue(engine.makeValid((GIS_GeometryCollection) GISObjectFactory.createGISObject("GEOMETRYCOLLECTION(" + SQUARE + ", POINT(3 3))", null)).isValid());
        try {
            // The cast selects the single-object overload at compile time, and that overload
            // refuses a GeometryCollection with a message naming the type.
            engine.makeValid((GISObject) repaired);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("GeometryCollection"));
        }
    }

    @Test
    public void makeValidNormalisesEsriRotation() throws Exception {
        GISObject clockwise = wkt(CLOCKWISE);
        // Before repair the clockwise object reports ESRI_outer; makeValid for server use turns it
        // into openGIS_outer and sets the changed flag.
        assertEquals(GISContourType.ESRI_outer, clockwise.getRotationType());
        clockwise.makeValid(UsePurpose.sql_server_use, GISType.all_types);
        assertTrue(clockwise.hasChanged());
        assertEquals(GISContourType.openGIS_outer, clockwise.getRotationType());
    }

    @Test
    public void reportsInvalidObjectsAndUnparsableWkt() throws Exception {
        try {
            // BOWTIE is invalid, so the predicate raises an error instead of returning false.
            engine.contains(wkt(SQUARE), wkt(BOWTIE));
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("invalid GIS Object"));
        }
        try {
            // Text that the server cannot parse comes back as a GISObjectException wrapping the
            // SQLException.
            engine.isSQLValidGeometry("POLYGON((0 0, 1 0");
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getCause() instanceof SQLException);
        }
        try {
            // Latitude 100 is out of range for a geography, and the server's own message is kept
            // in the cause.
            engine.makeValid("POINT(10 100)");
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getCause().getMessage().contains("Latitude"));
        }
    }

    @Test
    public void objectsDelegateToTheirEngine() throws Exception {
        GISObject point = wkt("POINT(-100 40)");
        assertEquals(111195, point.distanceTo(wkt("POINT(-100 41)")), 1);
        assertEquals(305.5, wkt(SQUARE).areaInAcres(), 0.1);
        assertEquals(31400, point.buffer(100).areaInAcres() * ACRE, 300);
        point.setUseEngine(false);
        // With the engine switched off, the buffer runs in JTS in coordinate units, so a radius of
        // 1 gives an area near π.
        assertEquals(Math.PI, point.buffer(1).getGeometry().getArea(), 0.05);
        GISObject holed = wkt(SQUARE).insertHole(wkt(INNER));
        assertEquals(305.5 * 0.96, holed.areaInAcres(), 0.1);
        // The feature's ring runs clockwise; the area and centroid of the whole collection still
        // match SQUARE.
        GIS_FeatureCollection features = new GIS_FeatureCollection(new FeatureJSON(new GeometryJSON(6)).readFeatureCollection(new StringReader(
                "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[0,0.01],[0.01,0.01],[0.01,0],[0,0]]]},\"properties\":{}}]}")),
                engine, true);
        assertEquals(305.5, features.areaInAcres(), 0.1);
        assertArrayEquals(new double[]{0.005, 0.005}, features.getCentroid(), 1e-6);
    }
}
