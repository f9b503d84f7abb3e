/*
 * Checks that GIS_FeatureCollection wraps a feature collection read from GeoJSON through
 * FeatureJSON. It checks the feature count, property values returned as text, per-feature and
 * combined geometry, the envelope, overlay results against a WKT box, and writing back to GeoJSON.
 * A second test checks that a missing property and a JSON-null property raise different
 * exceptions, and that a bad geometry index is rejected. A third checks that the four-argument
 * constructor tags geometries with the SRID it is given and refuses an empty collection.
 */
package pridanex.vector;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Envelope;

import java.io.StringReader;

import org.codehaus.jettison.json.JSONObject;
import org.geotools.feature.FeatureCollection;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geojson.geom.GeometryJSON;
import org.junit.Test;

import pridanex.GISObject.GISObjectType;
import pridanex.GISObjectException;

public class GIS_FeatureCollectionTest {

    /**
     * Feature 0 is a 2×2 square (area 4) with name, acres and a null owner. Feature 1 is a point
     * at (5,1) with only a name. Together they span x 0..5 and y 0..2.
     */
    static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[2,0],[2,2],[0,2],[0,0]]]},"
            + "\"properties\":{\"name\":\"field\",\"acres\":12,\"owner\":null}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[5,1]},\"properties\":{\"name\":\"well\"}}]}";

    static FeatureCollection read(String geojson) throws Exception {
        // GeometryJSON(6) keeps at most six decimals when coordinates are written back out.
        return new FeatureJSON(new GeometryJSON(6)).readFeatureCollection(new StringReader(geojson));
    }

    @Test
    public void wrapsAFeatureCollectionReadFromGeoJson() throws Exception {
        GIS_FeatureCollection features = new GIS_FeatureCollection(read(GEOJSON));
        assertEquals(GISObjectType.featurecollection, features.getType());
        assertEquals(2, features.getFeatureCount());
        assertEquals("field", features.getFeatureAttribute(0, "name"));
        // The JSON number 12 is expected back as the string "12", so attribute values are compared
        // as text.
        assertEquals("12", features.getFeatureAttribute(0, "acres"));
        // Index 2 is one past the two features; an attribute lookup there is expected to give
        // null, while getGeometry(2) below throws.
        assertNull(features.getFeatureAttribute(2, "name"));
        assertEquals("POINT (5 1)", features.getGeometry(1).toWKT());
        // The one-argument constructor is expected to tag each member geometry with SRID 4326.
        assertEquals(4326, features.getGeometry().getGeometryN(1).getSRID());
        assertEquals(new Envelope(0, 5, 0, 2), features.getEnvelope());
        pridanex.GISObject box = pridanex.GISObjectFactory.createGISObject("POLYGON((1.5 0, 6 0, 6 2, 1.5 2, 1.5 0))", null);
        // The box spans x 1.5..6 and y 0..2, so it cuts the strip x 1.5..2 from the square: 0.5 ×
        // 2 = 1. The point adds no area.
        assertEquals(1, features.intersection(box).getGeometry().getArea(), 1e-9);
        // The square (4) plus the 4.5 × 2 box (9), minus their overlap (1), gives 12. The point at
        // (5,1) lies inside the box.
        assertEquals(12, features.union(box).getGeometry().getArea(), 1e-9);
        // The square minus the strip leaves 1.5 × 2 = 3.
        assertEquals(3, features.difference(box).getGeometry().getArea(), 1e-9);
        JSONObject json = features.toJSON();
        assertEquals("FeatureCollection", json.getString("type"));
        JSONObject first = json.getJSONArray("features").getJSONObject(0);
        assertEquals("Polygon", first.getJSONObject("geometry").getString("type"));
        assertEquals("field", first.getJSONObject("properties").getString("name"));
        // A null property is expected to be written as JSON null rather than dropped.
        assertTrue(first.getJSONObject("properties").isNull("owner"));
    }

    @Test
    public void tellsMissingFromNullProperties() throws Exception {
        GIS_FeatureCollection features = new GIS_FeatureCollection(read(GEOJSON));
        try {
            // The point feature has no "acres" key at all, which is expected to give the "Missing
            // feature property" error rather than null.
            features.getFeatureAttribute(1, "acres");
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().startsWith("Missing feature property"));
        }
        try {
            // "owner" exists but holds JSON null, which is expected to give a different message
            // ending in "is NULL".
            features.getFeatureAttribute(0, "owner");
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("is NULL"));
        }
        try {
            features.getGeometry(2);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("Invalid feature geometry index"));
        }
    }

    @Test
    public void tagsUntaggedGeometryWithTheDefaultSrid() throws Exception {
        GIS_FeatureCollection features = new GIS_FeatureCollection(read(GEOJSON), null, false, 3857);
        assertEquals(3857, features.getGeometry().getGeometryN(0).getSRID());
        try {
            // A collection with an empty features array is expected to be refused at construction
            // with "No geometries".
            new GIS_FeatureCollection(read("{\"type\":\"FeatureCollection\",\"features\":[]}"), null, false, 3857);
            fail();
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().startsWith("No geometries"));
        }
    }
}
