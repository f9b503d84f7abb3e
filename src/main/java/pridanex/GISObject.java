package pridanex;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import pridanex.db.GISEngine;

/**
 * A vector GIS object: a geometry, geometry collection or feature collection whose spatial
 * operations run locally through JTS or, when an engine is set, on that engine.
 */
public interface GISObject {

    /**
     * Ring rotation of a polygon's outline.
     */
    public enum GISContourType { unknown, undefined, ESRI_outer, openGIS_outer, openGIS_inner }

    /**
     * Kind of GIS object.
     */
    public enum GISObjectType { polygon, geometrycollection, featurecollection }

    /**
     * Use that makeValid prepares an object for.
     */
    public enum UsePurpose { sql_server_use, ogc_use, both_use }

    /**
     * Spatial type that makeValid checks the object against.
     */
    public enum GISType { geometry_type, geography_type, all_types }

    /**
     * @param otherObject object to measure to
     * @return distance from this object to the other, computed by the engine
     */
    public double distanceTo(GISObject otherObject) throws GISObjectException;

    /**
     * @return the first and last points of a line
     */
    public GISObject[] getEndPoints() throws GISObjectException;

    /**
     * @return the bounding box of the object
     */
    public Envelope getEnvelope() throws GISObjectException;

    /**
     * @return the area of the object in acres, computed by the engine
     */
    public double areaInAcres() throws GISObjectException;

    /**
     * @param radius buffer distance
     * @return the object grown by radius
     */
    public GISObject buffer(double radius) throws GISObjectException;

    /**
     * @param radius buffer distance
     * @return a buffer of radius around the object's centroid
     */
    public GISObject bufferFromCentroid(double radius) throws GISObjectException;

    /**
     * @param object object to join with its orientation reversed
     * @return the clipped union computed by the engine
     */
    public GISObject clippedUnion(GISObject object) throws GISObjectException;

    /**
     * @param object2 object to test
     * @return true when this object contains the other
     */
    public boolean contains(GISObject object2) throws GISObjectException;

    /**
     * @param object2 object to subtract
     * @return this object less the other
     */
    public GISObject difference(GISObject object2) throws GISObjectException;

    /**
     * Drops the parts of a multi-part object whose share of the whole area is below percentage.
     *
     * @param percentage fraction of the whole area that a part must reach to stay
     */
    public void dissolve(double percentage) throws GISObjectException;

    /**
     * @return the JTS geometry of the object
     */
    public Geometry getGeometry();

    /**
     * @return the ring rotation of the object
     */
    public GISContourType getRotationType();

    /**
     * @return the kind of GIS object
     */
    public GISObjectType getType();

    /**
     * @return true when an operation has changed the geometry
     */
    public boolean hasChanged();

    /**
     * @param value new changed flag
     */
    public void hasChanged(boolean value);

    /**
     * @param holeGeometry shape of the hole
     * @return the object with the hole cut out
     */
    public GISObject insertHole(GISObject holeGeometry) throws GISObjectException;

    /**
     * @param object2 object to intersect with
     * @return the part shared by both objects
     */
    public GISObject intersection(GISObject object2) throws GISObjectException;

    /**
     * @param object2 object to test
     * @return true when the objects share any point
     */
    public boolean intersects(GISObject object2) throws GISObjectException;

    /**
     * @return true when the object has a valid geometry
     */
    public boolean isValid();

    /**
     * @return the length of the object
     */
    public double length() throws GISObjectException;

    /**
     * @param object2 object to test
     * @return true when the objects overlap
     */
    public boolean overlaps(GISObject object2) throws GISObjectException;

    /**
     * @param engine engine that runs the object's operations, or null for JTS
     */
    public void setGISEngine(GISEngine engine);

    /**
     * @param rotationType ring rotation of the object
     */
    public void setRotationType(GISContourType rotationType);

    /**
     * @param useEngine false to run the operations locally although an engine is set
     */
    public void setUseEngine(boolean useEngine);

    /**
     * Repairs the geometry for a use and a spatial type.
     *
     * @param reason use the geometry must suit
     * @param type spatial type the geometry must be valid as
     */
    public void makeValid(UsePurpose reason, GISType type) throws GISObjectException;

    /**
     * @return the object as GeoJSON
     */
    public JSONObject toJSON() throws IOException, JSONException;

    /**
     * @param object2 object to test
     * @return true when the objects touch only at their boundaries
     */
    public boolean touches(GISObject object2) throws GISObjectException;

    /**
     * @return the object as well known text
     */
    public String toWKT();

    /**
     * @param object2 object to join with
     * @return the union of both objects
     */
    public GISObject union(GISObject object2) throws GISObjectException;

    /**
     * @return the centre of the object as two coordinates
     */
    public double[] getCentroid() throws GISObjectException;

    /**
     * @return the engine of the object, or null
     */
    public GISEngine getEngine();

}
