package pridanex.vector;

import com.vividsolutions.jts.geom.GeometryCollection;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.db.GISEngine;

import org.codehaus.jettison.json.JSONObject;

/**
 * The GIS_GeometryCollection class implements the GISObject interface
 * related to a Geometry Collection.
 * 
 * @see pridanex.GISObject
 * @see com.vividsolutions.jts.geom.GeometryCollection GeometryCollection
 */
public class GIS_GeometryCollection  implements GISObject {

    protected GeometryCollection geometryCollection = null;
    protected GISContourType myRotation = GISContourType.unknown;
    protected GISEngine engine = null;
    protected boolean useEngine = true;
    protected boolean hasChanged = false;

    public GIS_GeometryCollection(com.vividsolutions.jts.geom.Geometry geometryCollection) {
         if (null != geometryCollection) {
            // The cast accepts any JTS GeometryCollection, including MultiPoint, MultiLineString
            // and MultiPolygon, which extend it. Any other geometry throws ClassCastException.
            this.geometryCollection = (com.vividsolutions.jts.geom.GeometryCollection)geometryCollection;
        } else {
            this.geometryCollection = null;
        }
    }

    public GIS_GeometryCollection(com.vividsolutions.jts.geom.Geometry geometryCollection, GISEngine engine) {
         // The engine is kept only when a geometry is given. With a null geometry, the engine
         // argument is dropped and stays null.
         if (null != geometryCollection) {
            this.geometryCollection = (com.vividsolutions.jts.geom.GeometryCollection)geometryCollection;
            this.engine = engine;
        } else {
            this.geometryCollection = null;
        }
    }

    /**
     * End points are not supported for Geometry Collections.  Request the
     * contained geometry first.
     *
     * @throws pridanex.GISObjectException - always.
     */
    public GISObject[] getEndPoints() throws GISObjectException {
        throw new GISObjectException("Operation not supported for Geometry Collections.  To find the end points of a geometry contained in this Geometry Collection, request the geometry first.");
    }

    /**
     * Method returns the envelop (bounding box) of the GISObject.
     *
     * @return - Returns the JTS Geometry envolpe.
     *
     * @throws pridanex.GISObjectException - if there is no geometry.
     *
     * @see com.vividsolutions.jts.geom.Geometry Geometry
     */
    public com.vividsolutions.jts.geom.Envelope getEnvelope() throws GISObjectException{
        com.vividsolutions.jts.geom.Envelope ret_val = null;
        com.vividsolutions.jts.geom.Geometry tGeometry = getGeometry();

        if (null != tGeometry) {
            // The envelope geometry is converted to a plain Envelope holding the min and max
            // coordinates.
            ret_val = tGeometry.getEnvelope().getEnvelopeInternal();
        } else {
		throw new GISObjectException("This GISObject has no geometry.  Cannot find its envelope (bounding box).");
	}
		
        return ret_val;
    }

    /**
     * Method determines the area, in acres, of the GeoObject.
     *
     * @return - The acreage expressed at a double value.
     */
    public double areaInAcres() throws GISObjectException{
        // Unlike most operations here, there is no JTS fallback, so an engine must be set before
        // calling.
        if (null == engine) throw new GISObjectException("No GIS Engine defined, but required, for calculation of area in acres.");
        return engine.getAreaAcres(this);
    }

    /**
     * Creates a buffer around the GISObject.
     *
     * @param radius - The buffer distance.
     *
     * @return - A GISObject.
     */
    public GISObject buffer(double radius) throws GISObjectException{
        GISObject ret_val;

        if (null != engine) {
            ret_val = engine.createBuffer(this, radius);
        } else {
            // This path runs only without an engine, so the wrapped result carries a null engine
            // as well.
            com.vividsolutions.jts.geom.Geometry tGeometry = geometryCollection.buffer(radius);
            ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
        }

        return ret_val;
    }

    /**
     * Similar to the Buffer method.  This method, however, creates the
     * buffer around the centroid of the original GISObject.
     *
     * @param radius - The buffer distance.
     *
     * @return - A GISObject.
     *
     * @see com.vividsolutions.jts.geom.Geometry.buffer buffer
     */
    public GISObject bufferFromCentroid(double radius) throws GISObjectException{
        GISObject ret_val;

        if (null != engine) {
            ret_val = engine.createBufferFromCentroid(this, radius);
        } else {
            // The buffer is built around the centroid point alone, so the result is a disc-shaped
            // polygon whatever the collection's extent.
            com.vividsolutions.jts.geom.Geometry tGeometry = geometryCollection.getCentroid().buffer(radius);
            ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
        }
		
        return ret_val;
    }

    /**
     * clippedUnion method performs a clipped union through the engine.
     *
     * @param object - The GISObject to calculate union with.
     *
     * @return - The resulting GISObject, or null if no engine is set.
     */
    public GISObject clippedUnion(GISObject object) throws GISObjectException {
        GISObject ret_val = null;

        // Without an engine, this returns null instead of computing anything with JTS.
        if (null != engine) {
            ret_val = engine.createClippedUnion(this, object);
        }
		
        return ret_val;
    }

    /**
     * The Contains method tests for the containment relationship.
     *
     * @param object2 - A GISObject to run the test against
     *
     * @return - True or false.
     */
    public boolean contains(GISObject object2) throws GISObjectException{
        boolean ret_val;

        if (null != engine) {
            ret_val = engine.contains(this, object2);
        } else {
            ret_val = geometryCollection.contains(object2.getGeometry());
        }

        return ret_val;
    }

    /**
     * Determines the difference between two GIS objects.
     *
     * @param object2 - The GISObject to run the difference operation against.
     *
     * @return - The difference
     */
    public GISObject difference(GISObject object2) throws GISObjectException {
        GISObject ret_val;

        if (null != engine) {
            ret_val = engine.createDifference(this, object2);
        } else {
            com.vividsolutions.jts.geom.Geometry tGeometry = com.vividsolutions.jts.geom.util.GeometryCollectionMapper.map(geometryCollection, g -> g.difference(object2.getGeometry()));
            ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
        }

        return ret_val;
    }

    /**
     * Simplification is not supported for Geometry Collections.
     *
     * @param percentage - The degree, or percentage, by which the feature is simplified.
     *
     * @throws UnsupportedOperationException - always.
     */
    public void dissolve(double percentage) throws GISObjectException{
        // This throws an unchecked exception, so callers catching only GISObjectException do not
        // catch it.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Method returns the distance from this object to another, computed by the engine.
     *
     * @return - The distance expressed as a double.
     *
     * @throws pridanex.GISObjectException - if there is no geometry or no engine.
     */
    public double distanceTo(GISObject otherObject) throws GISObjectException{
        // The NaN is never returned, because every path either assigns a distance or throws.
        double ret_val = Double.NaN;
        com.vividsolutions.jts.geom.Geometry geometry = getGeometry();

        if (null != geometry) {
            // There is no JTS fallback here. Without an engine, the call throws even when a
            // geometry is present.
            if (null != engine) {
                ret_val = engine.distanceTo(this, otherObject);
            } else {
		throw new GISObjectException("Cannot calculate distance to another shape without a GIS Engine specified.");
            }
        } else {
            throw new GISObjectException("No gemoetry located in this object.  Cannot calculate distance to another shape.");
        }
		
        return ret_val;
    }

    /**
     * Method returns the stored geometry and NON-CLONED
     * geometry object.
     *
     * @return - The geometry that describes the geographic object.
     *
     * @see com.vividsolutions.jts.geom.Geometry Geometry
     */
    public com.vividsolutions.jts.geom.Geometry getGeometry() {
        // This is the live reference. Changes made through it, or by makeValid, are shared with
        // every holder.
        return (geometryCollection);
    }

    /**
     * Returns the type of rotation.  Always undefined for Geometry Collections.
     *
     * @return - GISContourType.undefined
     *
     * @see GISContourType
     */
    public GISContourType getRotationType() {
        // This is a constant, independent of myRotation and of anything passed to setRotationType.
        return GISContourType.undefined;
    }
            
    /**
     * Method returns the type of GISObject.
     *
     * @return - Returns the GISObjectType of this vector GISObject.
     */
    public GISObjectType getType() {
        return (GISObjectType.geometrycollection);
    }

    /**
     * Method determines if this object has changed as a result of
     * a previous operation.
     *
     * @return - True or false.
     */
    public boolean hasChanged() {
        return (hasChanged);
    }

    /**
     * Sets the "hasChanged" flag to "value".
     */
    public void hasChanged(boolean value) {
        this.hasChanged = value;
    }

    /**
     * Holes cannot be inserted into a Geometry Collection.
     *
     * @param holeGeometry - The GISObject that represents the hole to be inserted.
     *
     * @throws pridanex.GISObjectException - always.
     */
    public GISObject insertHole(GISObject holeGeometry) throws GISObjectException {
        throw new GISObjectException("Cannot insert a hole into a GeometryCollection.  Invalid operation.");
    }
	
    /**
     * Intersects with a second object.
     *
     * @return - The intersection portion expressed by a GISObject.
     */
    public GISObject intersection(GISObject object2) throws GISObjectException {
        GISObject ret_val;
        if (null != engine) {
            ret_val = engine.createIntersection(this, object2);
        } else {
            com.vividsolutions.jts.geom.Geometry tGeometry = geometryCollection.intersection(object2.getGeometry());
            ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
        }

        return ret_val;
    }

    /**
     * Determines if two PridaNex intersect.
     *
     * @param object2 - The GISObject to test intersection with.
     *
     * @return - True or False.
     */
    public boolean intersects(GISObject object2) throws GISObjectException {
        boolean ret_val;

        if (null != engine) {
            ret_val = engine.intersects(this, object2);
        } else {
            ret_val = geometryCollection.intersects(object2.getGeometry());
        }

        return ret_val;
    }

    /**
     * Determines if the GISObject has a geometry and that geometry is valid.
     *
     * @return - True or False
     */
    public boolean isValid() {
        boolean ret_val = false;

        if (null != geometryCollection) {
            if (geometryCollection.isValid()) {
                ret_val = geometryCollection.isValid();
            }
        }

        return ret_val;
    }

    /**
     * Length is not supported for Geometry Collections.
     *
     * @throws UnsupportedOperationException - always.
     */
    public double length() throws GISObjectException {
        // This throws an unchecked exception, not GISObjectException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Determines whether or not two PridaNex overlap.
     *
     * @param object2 - The GISObject to determine overlap against.
     *
     * @return - True or False
     */
    public boolean overlaps(GISObject object2) throws GISObjectException {
        boolean ret_val;

        if (null != engine) {
            ret_val = engine.overlaps(this, object2);
        } else {
            ret_val = geometryCollection.overlaps(object2.getGeometry());
        }

        return ret_val;
    }

    /**
     * Set the GISEngine.
     *
     * @param engine - The spatial database engine to use with this GISObject.
     */
    public void setGISEngine(GISEngine engine) {
        // From the next call onward, every operation that checks for an engine takes the engine
        // path.
        this.engine = engine;
    }

    /**
     * Rotation type does not apply to Geometry Collections.
     */
    public void setRotationType(GISContourType rotationType) {
        // Does nothing on geometry_collections.
    }

    /**
     * Sets whether to use the engine, where supported, instead of the
     * JTS Topology Suite.
     *
     * @param useEngine - True indicates the engine will be used, false indicates JTS will be used.
     */
    public void setUseEngine(boolean useEngine) {
        // Only getCentroid reads this flag.
        this.useEngine = useEngine;
    }

    /**
     * This method makes a feature valid for a spatial usage.
     *
     * @param reason - The purpose for which to use the GISObject.
     * @param type - The type of validation to do (geometry, geography).
     *
     * @throws pridanex.GISObjectException - if there is no geometry.
     */
    public void makeValid(UsePurpose reason, GISType type) throws GISObjectException {
		
        // Every path needs a stored geometry, so a null collection fails at once instead of
        // reaching the switch.
        if (null != geometryCollection) {
            switch (reason) {
                case sql_server_use:	/* SQL Server geometry validation */

                    /*
                     * SQL Server polygon rotations differ from other GIS.  Switch the rotation
                     * around, if necessary.
                     */
                    if ((null != engine) && (this.engine.isESRIRotation(this))) {
                        // Switch the rotation by reversing the geometry.
                        geometryCollection = (com.vividsolutions.jts.geom.GeometryCollection)geometryCollection.reverse();
                        hasChanged(true);
                    }

                    // Use the engine, if possible.
                    if (null != engine) {
                        switch (type) {
                            case geometry_type:
                                // The engine check is skipped when JTS already reports the
                                // collection invalid, because the OR short-circuits.
                                if ((!geometryCollection.isValid()) || (!engine.isSQLValidGeometry(this))) {
                                    // Cause a geometry rewrite to occur.
                                    GIS_GeometryCollection newGeometry =
                                            (GIS_GeometryCollection) engine.makeValidGeometry(this);

                                    // Replace the geometry.
                                    if (null != newGeometry) {
                                        // The engine's result replaces the held collection only
                                        // when it returns one. A null result leaves the collection
                                        // and hasChanged untouched.
                                        geometryCollection = (com.vividsolutions.jts.geom.GeometryCollection)newGeometry.getGeometry();
                                        hasChanged = true;
                                    }
                                }
                                break;
							
                            case geography_type:
                                // A rewrite happens only when the collection fails the JTS or
                                // engine geography check and its WKT text also fails the engine
                                // geography check, so a text form the engine accepts keeps the
                                // geometry unchanged.
                                if (((!geometryCollection.isValid())
                                        || (!engine.isSQLValidGeography(this)))
                                        && (!engine.isSQLValidGeography((this.toWKT())))) {

                                    // Cause a geometry rewrite to occur.
                                    GIS_GeometryCollection newGeometry = (GIS_GeometryCollection) engine.makeValid(this);

                                    // Replace the geometry.
                                    if (null != newGeometry) {
                                        geometryCollection = (com.vividsolutions.jts.geom.GeometryCollection)newGeometry.getGeometry();
                                        hasChanged = true;
                                    }
                                }
                                break;

                            // For any other type, such as all_types, geography is validated before
                            // geometry. Each recursive call repeats the rotation check first.
                            default:
                                // Try both.
                                makeValid(UsePurpose.sql_server_use, GISType.geography_type);
                                makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
                                break;
                        }
                    }
                    break;
					
                // For OGC use, nothing happens while JTS reports the collection valid. An invalid
                // collection is normalized in place, and only with an engine is it then passed on
                // to the SQL Server checks.
                case ogc_use:	/* Open Geospatial Consortium validation. */
                    // Use JTS library for this.
                    if (!geometryCollection.isValid()) {
                        // Normalizing rewrites the shared geometry in place, so holders of the
                        // reference from getGeometry see the change. It does not set hasChanged.
                        geometryCollection.normalize();
                        // Use the engine, if possible.
                        if (null != engine) {
                            switch (type) {
                                case geometry_type:
                                    makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
                                    break;
								
                                case geography_type:
                                    makeValid(UsePurpose.sql_server_use, GISType.geography_type);
                                    break;
								
                                // This keeps the OGC reason, so each call re-enters the OGC branch
                                // and runs only if JTS still finds the collection invalid.
                                // Geography is tried before geometry.
                                default:
                                    makeValid(reason, GISType.geography_type);
                                    makeValid(reason, GISType.geometry_type);
                            }
                        }
                    }
                    break;
					
                // Any other reason runs the OGC pass first, then the SQL Server pass. A null
                // reason throws NullPointerException at the switch.
                default: /* Try both. */
                    makeValid(UsePurpose.ogc_use, GISType.all_types);
                    makeValid(UsePurpose.sql_server_use, GISType.all_types);
            } // End switch
        } else {
            throw new GISObjectException("This GISObject contains no geometry.");
        }
    }

    /*! 
     * The toJSON method returns the JSON representation of this geometry.
     */
    public JSONObject toJSON() throws java.io.IOException, org.codehaus.jettison.json.JSONException {
        JSONObject jObject = null;
        
        // Missing or JTS-invalid geometry yields null instead of an exception.
        if ((null != geometryCollection)&&(geometryCollection.isValid())) {
            // Write to the output stream.
            org.geotools.geojson.geom.GeometryJSON gJSON = new org.geotools.geojson.geom.GeometryJSON(6);

            java.io.StringWriter writer = new java.io.StringWriter();
            gJSON.write(this.geometryCollection, writer);
            // The GeoJSON text is parsed back so the result is a Jettison object.
            jObject = new org.codehaus.jettison.json.JSONObject(writer.toString());
        }
        
        return(jObject);
    }
    
    /**
     * Determines if the GISObject touches a second object.
     *
     * @param object2 - The GISObject to test touches with.
     *
     * @return - True or False.
     */
    public boolean touches(GISObject object2) throws GISObjectException {
        boolean ret_val;

        if (null != engine) {
            ret_val = engine.touches(this, object2);
        } else {
            ret_val = geometryCollection.touches(object2.getGeometry());
        }

        return ret_val;
    }

    /**
     * Method returns a String object representing this OGC-Geometry formatted
     * as well known text.  Returns an empty String when there is no valid geometry.
     *
     * @return - String in WKT format.
     */
    public String toWKT() {
        // Null or JTS-invalid geometry yields an empty string instead of an exception.
        String ret_val = "";

        if ((null != geometryCollection) && (geometryCollection.isValid())) {
            ret_val = geometryCollection.toText();
        }

        return ret_val;
    }

    /**
     * Unions one GISObject with another.
     *
     * @param object2 - The GISObject to union with.
     *
     * @return - The resulting GISObject.
     */
    public GISObject union(GISObject object2) throws GISObjectException {
        GISObject ret_val;

        if (null != engine) {
            ret_val = engine.createUnion(this, object2);
        } else {
            com.vividsolutions.jts.geom.Geometry tGeometry = geometryCollection.getFactory().createGeometryCollection(new com.vividsolutions.jts.geom.Geometry[]{geometryCollection, object2.getGeometry()}).union();
            ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
        }

        return ret_val;
    }


    /**
     * Method to get the centroid of the GISObject.
     *
     * @return - The centroid or CENTER point of the GISObject in a double array where
     * [0] is the x coordinate and [1] is the y coordinate.
     *
     * @throws pridanex.GISObjectException
     */
    public double[] getCentroid() throws GISObjectException{
        double[] ret_val = {Double.NaN, Double.NaN};

        // This is the only operation that reads useEngine. The others use the engine whenever it
        // is non-null.
        if ((null != engine) && (useEngine)) {
            ret_val = engine.getCentroid(this);
        } else {
            // The JTS fallback needs a non-null geometry, and the result array is filled in place
            // instead of being replaced.
            com.vividsolutions.jts.geom.Coordinate centroid = this.getGeometry().getCentroid().getCoordinate();
            ret_val[0] = centroid.x;
            ret_val[1] = centroid.y;
        }

        return ret_val;
    }

    /**
     * Method returns the engine managing this GISObject if there
     * is one.
     *
     * @return - GISEngine managing this GISObject
     *
     * @see GISEngine
     */
    public GISEngine getEngine() {
        return (engine);
    }
}
