/*
 * Wraps a GeoTools feature collection as a GISObject by copying its features into a list and
 * building one JTS GeometryCollection from each feature's "geometry" attribute, giving untagged
 * geometries a default SRID. Each constructor repeats the same read, copy and build steps; they
 * differ in whether an engine is kept and whether each geometry is repaired first. When an engine
 * is set, spatial operations go to the GISEngine with the wrapper tGeometryObject; many of them
 * otherwise fall back to JTS on geometryCollection. makeValid may replace geometryCollection and
 * then rebuilds tGeometryObject, while toJSON writes the source feature collection.
 */
package pridanex.vector;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.GeometryCollectionMapper;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.db.GISEngine;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geojson.feature.FeatureJSON;
import org.geotools.geojson.geom.GeometryJSON;
import org.opengis.feature.Feature;
import org.opengis.feature.simple.SimpleFeature;

public class GIS_FeatureCollection implements GISObject {
    
    /**
     * Built from the features' geometries at construction. Operations without an engine run on it
     * through JTS, and makeValid may replace it.
     */
    protected GeometryCollection geometryCollection = null;
    /**
     * The source collection; toJSON serializes this object as-is rather than geometryCollection.
     */
    protected FeatureCollection featureCollection = null;
    /**
     * Features copied from the iterator in order, so at construction entry i here matches geometry
     * i in geometryCollection.
     */
    protected ArrayList<Feature> tFeatures = null;
    /**
     * Engine operations use this object, built in the constructor and rebuilt by makeValid;
     * setGISEngine does not rebuild it.
     */
    protected GISObject tGeometryObject = null;
    protected GISContourType myRotation = GISContourType.unknown;
    protected GISEngine engine = null;
    /**
     * Counts the features read; getFeatureAttribute bounds its index with this rather than with
     * the list size.
     */
    protected int numFeatures = 0;
    /**
     * Only getCentroid reads this flag; the other operations use the engine whenever one is set.
     */
    protected boolean useEngine = true;
    /**
     * makeValid sets this when it reverses or replaces the geometry; this class clears it only
     * through hasChanged(boolean).
     */
    protected boolean hasChanged = false;
    
    /**
     * Without an engine argument, feature geometries get the default SRID 4326 and are not
     * repaired. A null collection leaves the geometry fields null, so getGeometry then returns
     * null.
     */
    public GIS_FeatureCollection(FeatureCollection featureCollection) throws GISObjectException {
        
        if ( null != featureCollection) {
        
            // try-with-resources closes the iterator even when a cast or geometry step inside the
            // block throws.
            try ( FeatureIterator fIterator = featureCollection.features() ) {

                this.tFeatures = new ArrayList<>();
                this.featureCollection = featureCollection;
                this.numFeatures = 0;

                while ( fIterator.hasNext() ) {
                    this.numFeatures++;
                    this.tFeatures.add( fIterator.next() );
                }

                Geometry[] tGeometries = new Geometry[this.tFeatures.size()];
                for ( int i = 0; i < this.tFeatures.size(); i++ ) {
                    // Each feature must be a SimpleFeature with a Geometry under the attribute
                    // name "geometry"; a null value fails inside fixDefaultSRID when its SRID is
                    // read.
                    tGeometries[i] = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"));
                }

                // The emptiness test comes after the loops, so featureCollection and tFeatures are
                // already assigned when this throws.
                if ( 0 == tGeometries.length ) throw new GISObjectException("No geometries specified in this feature collection.");
                // The collection takes the factory of the first geometry.
                this.geometryCollection = new GeometryCollection(tGeometries, tGeometries[0].getFactory());
                this.tGeometryObject = GISObjectFactory.createGISObject( this.geometryCollection, this.engine );
            }
            
        } else {
            this.featureCollection = null;
        }
        
    }
    
    /**
     * Works like the one-argument form, but keeps the engine and gives the wrapper object the same
     * engine.
     */
    public GIS_FeatureCollection(FeatureCollection featureCollection, GISEngine engine) throws GISObjectException {
        
        if ( null != featureCollection) {
        
            try ( FeatureIterator fIterator = featureCollection.features() ) {

                this.tFeatures = new ArrayList<>();
                this.featureCollection = featureCollection;
                this.numFeatures = 0;

                while ( fIterator.hasNext() ) {
                    this.numFeatures++;
                    this.tFeatures.add( fIterator.next() );
                }

                Geometry[] tGeometries = new Geometry[this.tFeatures.size()];
                for ( int i = 0; i < this.tFeatures.size(); i++ ) {

                    tGeometries[i] = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"));

                }

                if ( 0 == tGeometries.length ) throw new GISObjectException("No geometries specified in this feature collection.");
                this.geometryCollection = new GeometryCollection(tGeometries, tGeometries[0].getFactory());
                // The wrapper takes the engine argument directly, because the field is assigned
                // only on the next line.
                this.tGeometryObject = GISObjectFactory.createGISObject( this.geometryCollection, engine );
                this.engine = engine;
            }
            
        } else {
            this.featureCollection = null;
        }
        
    }
    
    /**
     * With fixBadGeometry true, each geometry is repaired on its own before the collection is
     * built; with false it behaves like the two-argument form.
     */
    public GIS_FeatureCollection(FeatureCollection featureCollection, GISEngine engine, boolean fixBadGeometry) throws GISObjectException {
        
        if ( null != featureCollection) {
        
            try ( FeatureIterator fIterator = featureCollection.features() ) {

                this.tFeatures = new ArrayList<>();
                this.featureCollection = featureCollection;
                this.numFeatures = 0;

                while ( fIterator.hasNext() ) {
                    this.numFeatures++;
                    this.tFeatures.add( fIterator.next() );
                }

                Geometry[] tGeometries = new Geometry[this.tFeatures.size()];
                for ( int i = 0; i < this.tFeatures.size(); i++ ) {

                    if ( fixBadGeometry ) {

                        Geometry tGeometry = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"));
                        GISObject tGISObject;

                        if ( null != engine ) {
                            // The engine receives the geometry as WKT text, since JTS toString
                            // produces WKT. Its result is wrapped again with the same engine, and
                            // the repaired JTS geometry is taken back out through getGeometry.
                            tGISObject = GISObjectFactory.createGISObject( engine.makeValid(tGeometry.toString()), engine );
                        } else {
                            // Without an engine the geometry only passes through the factory;
                            // there is no engine repair in this branch.
                            tGISObject = GISObjectFactory.createGISObject( tGeometry, null );
                        }

                        tGeometries[i] = tGISObject.getGeometry();
                    } else {
                        tGeometries[i] = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"));
                    }
                    
                }

                if ( 0 == tGeometries.length ) throw new GISObjectException("No geometries specified in this feature collection.");
                // The collection reuses the first geometry's factory, so its SRID and precision
                // model follow that member rather than the others.
                this.geometryCollection = new GeometryCollection(tGeometries, tGeometries[0].getFactory());
                this.tGeometryObject = GISObjectFactory.createGISObject( this.geometryCollection, engine );
                this.engine = engine;
            }
        } else {
            this.featureCollection = null;
        }
        
    }
    
    /**
     * This is the only constructor that takes the SRID for untagged geometries. Like the others, it
     * rejects an empty collection with GISObjectException once the feature list and
     * featureCollection are already set.
     */
    public GIS_FeatureCollection(FeatureCollection featureCollection, GISEngine engine, boolean fixBadGeometry, int defaultSRID) throws GISObjectException {
        
        if ( null != featureCollection) {
        
            try ( FeatureIterator fIterator = featureCollection.features() ) {

                this.tFeatures = new ArrayList<>();
                this.featureCollection = featureCollection;
                this.numFeatures = 0;

                while ( fIterator.hasNext() ) {
                    this.numFeatures++;
                    this.tFeatures.add( fIterator.next() );
                }

                Geometry[] tGeometries = new Geometry[this.tFeatures.size()];
                for ( int i = 0; i < this.tFeatures.size(); i++ ) {

                    if ( fixBadGeometry ) {

                        // Here the caller's defaultSRID is passed through, while the other
                        // constructors use the one-argument helper with 4326.
                        Geometry tGeometry = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"), defaultSRID);
                        GISObject tGISObject;

                        if ( null != engine ) {
                            tGISObject = GISObjectFactory.createGISObject( engine.makeValid(tGeometry.toString()), engine );
                        } else {
                            tGISObject = GISObjectFactory.createGISObject( tGeometry, null );
                        }

                        tGeometries[i] = tGISObject.getGeometry();
                    } else {
                        tGeometries[i] = this.fixDefaultSRID((Geometry)((SimpleFeature)this.tFeatures.get(i)).getAttribute("geometry"), defaultSRID);
                    }
                    
                }

                if ( 0 < tGeometries.length ) {
                    this.geometryCollection = new GeometryCollection(tGeometries, tGeometries[0].getFactory());
                    this.tGeometryObject = GISObjectFactory.createGISObject( this.geometryCollection, engine );
                    this.engine = engine;
                } else {
                    throw new GISObjectException("No geometries specified in this feature collection.");
                }
            }
        } else {
            this.featureCollection = null;
        }
        
    }
    
    /**
     * Both a geometry and an engine are required. The engine receives this object itself rather
     * than tGeometryObject, and since each path either assigns or throws, the NaN start value is
     * never returned.
     */
    @Override
    public double distanceTo(GISObject otherObject) throws GISObjectException {
        double ret_val = Double.NaN;
        Geometry geometry = this.getGeometry();

        if ( null != geometry ) {
            if ( null != this.engine ) {
                ret_val = this.engine.distanceTo(this, otherObject);
            } else {
                throw new GISObjectException("Cannot calculate distance to another shape without a GIS Engine specified.");
            }
        } else {
            throw new GISObjectException("No gemoetry located in this object.  Cannot calculate distance to another shape.");
        }

        return ret_val;
    }

    /**
     * Always throws. A caller can take one member through getGeometry(int) and ask that object for
     * its end points.
     */
    @Override
    public GISObject[] getEndPoints() throws GISObjectException {
        throw new GISObjectException("Operation not supported for Feature Collections.  To find the end point of a feature contained in this Feature Collection, request the feature geometry first.");
    }

    @Override
    public Envelope getEnvelope() throws GISObjectException {
        Envelope ret_val = null;
        Geometry tGeometry = this.getGeometry();

        if ( null != tGeometry ) {
            // JTS getEnvelope gives a bounding geometry, and getEnvelopeInternal turns it into
            // min/max x and y. A collection of a single point yields a box of zero width and
            // height.
            ret_val = tGeometry.getEnvelope().getEnvelopeInternal();
        } else {
            throw new GISObjectException("This GISObject has no geometry.  Cannot find its envelope (bounding box).");
        }

        return ret_val;
    }

    /**
     * Uses SRID 4326 for geometries that carry no SRID.
     */
    protected Geometry fixDefaultSRID(Geometry geometry) {
        return this.fixDefaultSRID(geometry, 4326);
    }

    protected Geometry fixDefaultSRID(Geometry geometry, int defaultSRID) {

        Geometry ret_val = geometry;

        // SRID 0 counts as untagged. Such a geometry is copied through a new factory that holds
        // defaultSRID and a precision model with scale 10^defaultPrecision; a precision of 6, for
        // example, gives a scale of 1000000. Any other SRID is returned unchanged, and the
        // argument must not be null.
        if ( 0 == geometry.getSRID() ) {
            GeometryFactory geoFactory = new GeometryFactory(new PrecisionModel(Math.pow(10.0, GISObjectFactory.defaultPrecision) ), defaultSRID );
            return geoFactory.createGeometry(geometry);
        }

        return ret_val;
    }

    /**
     * An engine is required. Acreage is measured on tGeometryObject, so after makeValid the
     * repaired collection is what gets measured.
     */
    @Override
    public double areaInAcres() throws GISObjectException {
        if ( null == this.engine ) throw new GISObjectException("No GIS Engine defined, but required, for calculation of area in acres.");
        return this.engine.getAreaAcres(this.tGeometryObject);
    }

    /**
     * With an engine, the buffer is computed from tGeometryObject. Otherwise JTS buffers the whole
     * collection in its own coordinate units, so a radius of 0.01 on longitude/latitude data means
     * 0.01 degrees.
     */
    @Override
    public GISObject buffer(double radius) throws GISObjectException {
        GISObject ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.createBuffer(this.tGeometryObject, radius);

        } else {

            Geometry tGeometry = this.geometryCollection.buffer(radius);
            // The result is wrapped with the engine field, which is null on this branch.
            ret_val = GISObjectFactory.createGISObject( tGeometry, this.engine );

        }

        return ret_val;
    }

    @Override
    public GISObject bufferFromCentroid(double radius) throws GISObjectException {
        GISObject ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.createBufferFromCentroid(this.tGeometryObject, radius);

        } else {

            // Without an engine only the collection's centroid point is buffered. The result is a
            // roughly circular polygon of that radius, whatever the extent of the members.
            Geometry tGeometry = this.geometryCollection.getCentroid().buffer(radius);
            ret_val = GISObjectFactory.createGISObject( tGeometry, this.engine );

        }

        return ret_val;
    }

    /**
     * Only the engine computes this; without one the method returns null instead of throwing.
     */
    @Override
    public GISObject clippedUnion(GISObject object) throws GISObjectException {
        GISObject ret_val = null;

        if ( null != this.engine ) {

            ret_val = this.engine.createClippedUnion(this.tGeometryObject, object);

        }

        return ret_val;
    }

    /**
     * Uses the engine's result when an engine is set; otherwise JTS evaluates the predicate with
     * the whole collection treated as one geometry.
     */
    @Override
    public boolean contains(GISObject object2) throws GISObjectException {
        boolean ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.contains(this.tGeometryObject, object2);

        } else {

            ret_val = this.geometryCollection.contains(object2.getGeometry());

        }

        return ret_val;
    }

    @Override
    public GISObject difference(GISObject object2) throws GISObjectException {
        GISObject ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.createDifference(this.tGeometryObject, object2);

        } else {

            // Without an engine, GeometryCollectionMapper subtracts the other geometry from each
            // member separately, and the mapped members make up the result.
            Geometry tGeometry = GeometryCollectionMapper.map(this.geometryCollection, g -> g.difference(object2.getGeometry()));
            ret_val = GISObjectFactory.createGISObject( tGeometry, this.engine );

        }

        return ret_val;
    }

    /**
     * Throws the unchecked UnsupportedOperationException, so callers that catch only
     * GISObjectException do not catch it.
     */
    @Override
    public void dissolve(double percentage) throws GISObjectException {
    
        throw new UnsupportedOperationException("Not supported yet.");
        
    }

    /**
     * The number of features read at construction, which is 0 when built from null.
     */
    public int getFeatureCount() {
        return this.numFeatures;
    }
    
    /**
     * Returns the property value as text, so a feature with "zone" = 12 gives "12" for index 0 and
     * name "zone". It returns null when there are no features or the index is at or beyond the
     * count, and a negative index passes the range test but fails in the list lookup.
     */
    public String getFeatureAttribute(int index, String name) throws GISObjectException {
        
        String ret_val = null; // Assume Failure
        
        if ( 0 < this.numFeatures && index < this.numFeatures ) {
            
            // The first test reports a name with no property, and the next one reports a property
            // whose value is null.
            if ( null == this.tFeatures.get(index).getProperty(name) ) {
                throw new GISObjectException("Missing feature property parameter: '" + name + "' .");
            }
            
            if ( null == this.tFeatures.get(index).getProperty(name).getValue() ) {
                throw new GISObjectException("Feature property parameter: '" + name + "' is NULL.  Check your JSON Formatting.");
            }
            
            ret_val = this.tFeatures.get(index).getProperty(name).getValue().toString();
            
            if ( null == ret_val ) {
                throw new GISObjectException("Missing feature value for property parameter: '" + name + "' .");
            }
        }
        
        return ret_val;
    }
    
    /**
     * Returns the JTS collection, possibly as replaced by makeValid, or null when built from a
     * null feature collection.
     */
    @Override
    public Geometry getGeometry() {
        return this.geometryCollection;
    }
    

    /**
     * Wraps one member as its own GISObject with the current engine. The bound comes from
     * geometryCollection rather than numFeatures.
     */
    public GISObject getGeometry(int index) throws GISObjectException {
        GISObject ret_val = null;
        
        if ( this.geometryCollection.getNumGeometries() > index ) {
            ret_val = GISObjectFactory.createGISObject( this.geometryCollection.getGeometryN(index), this.engine);
        } else {
            throw new GISObjectException("Invalid feature geometry index given to this FeatureColleciton.");
        }
        
        return ret_val;
    }

    /**
     * Always unknown; setRotationType does not change it.
     */
    @Override
    public GISContourType getRotationType() {
         return GISContourType.unknown;
    }

    @Override
    public GISObjectType getType() {
        return GISObjectType.featurecollection;
    }

    @Override
    public boolean hasChanged() {
         return hasChanged;
    }

    @Override
    public void hasChanged(boolean value) {
        this.hasChanged = value;
    }

    /**
     * Always throws for this type.
     */
    @Override
    public GISObject insertHole(GISObject holeGeometry) throws GISObjectException {
        throw new GISObjectException("Cannot insert a hole into a FeatureCollection.  Invalid operation.");
    }

    @Override
    public GISObject intersection(GISObject object2) throws GISObjectException {
        GISObject ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.createIntersection(this.tGeometryObject, object2);

        } else {

            // Without an engine, JTS intersects the whole collection with the other geometry, and
            // the result is wrapped with no engine.
            Geometry tGeometry = this.geometryCollection.intersection(object2.getGeometry());
            ret_val = GISObjectFactory.createGISObject( tGeometry, this.engine );

        }

        return ret_val;
    }

    @Override
    public boolean intersects(GISObject object2) throws GISObjectException {
       boolean ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.intersects(this.tGeometryObject, object2);

        } else {

            ret_val = this.geometryCollection.intersects(object2.getGeometry());

        }

        return ret_val;
    }

    /**
     * False when there is no collection; otherwise the JTS validity of the whole collection.
     */
    @Override
    public boolean isValid() {
       boolean ret_val = false;

        if ( null != this.geometryCollection ) {
            
            if ( this.geometryCollection.isValid() ) {
                
                ret_val = this.geometryCollection.isValid();
                
            }

        }

        return ret_val;
    }

    /**
     * Throws the unchecked UnsupportedOperationException rather than the declared
     * GISObjectException.
     */
    @Override
    public double length() throws GISObjectException {
        
        throw new UnsupportedOperationException("Not supported yet.");
        
    }

    @Override
    public boolean overlaps(GISObject object2) throws GISObjectException {
        boolean ret_val;

        if ( null != this.engine ) {

            ret_val = this.engine.overlaps(this.tGeometryObject, object2);

        } else {

            ret_val = this.geometryCollection.overlaps(object2.getGeometry());

        }

        return ret_val;
    }

    /**
     * Setting null sends engine-or-JTS operations to their JTS fallbacks and makes the engine-only
     * ones throw or return null.
     */
    @Override
    public void setGISEngine(GISEngine engine) {
       
        this.engine = engine;
        
    }

    @Override
    public void setRotationType(GISContourType rotationType) {
        // Rotation is always reported as unknown for feature collections
    }

    @Override
    public void setUseEngine(boolean useEngine) {
        this.useEngine = useEngine;
    }

    /**
     * Repairs geometryCollection for a target use. sql_server_use corrects ring rotation and asks
     * the engine to repair by type; ogc_use normalizes an invalid collection and then runs the
     * matching sql_server_use repair; any other purpose runs both passes with all_types. Every
     * nested call rebuilds tGeometryObject at its end, and a null collection throws.
     */
    @Override
    public void makeValid(UsePurpose reason, GISType type) throws GISObjectException {
        
        if ( null != this.geometryCollection ) {
            
            switch ( reason ) {
                
                case sql_server_use:
                    
                    // When the engine reports ESRI ring order, JTS reverse flips the coordinate
                    // order of every member before the validity checks.
                    if ( null != this.engine && this.engine.isESRIRotation(this) ) {
                    
                        this.geometryCollection = (GeometryCollection) this.geometryCollection.reverse();
                        this.hasChanged(true);
                        
                    }

                    // Without an engine, sql_server_use makes no change at all, because the
                    // rotation step above also needs the engine.
                    if ( null != this.engine ) {

                        switch ( type ) {
                            case geometry_type: {
                                
                                // The repair is skipped only when both the JTS check and the
                                // engine's SQL geometry check pass.
                                if ( this.geometryCollection.isValid() && this.engine.isSQLValidGeometry(this) ) break;
                                
                                GIS_GeometryCollection newGeometry = this.engine.makeValidGeometry(this.geometryCollection);
                                
                                if ( null != newGeometry ) {
                                    this.geometryCollection = (GeometryCollection) newGeometry.getGeometry();
                                    this.hasChanged = true;
                                }
                                
                                break;
                                
                            }
                            case geography_type: {
                                
                                if ( this.geometryCollection.isValid() && this.engine.isSQLValidGeography(this) 
                                        || this.engine.isSQLValidGeography(this.toWKT()) ) break;
                                
                                // Geography repairs go through engine.makeValid and geometry
                                // repairs through makeValidGeometry; in both, a null result keeps
                                // the current collection.
                                GIS_GeometryCollection newGeometry = this.engine.makeValid(this.geometryCollection );
                                
                                if ( null != newGeometry ) {
                                    this.geometryCollection = (GeometryCollection) newGeometry.getGeometry();
                                    this.hasChanged = true;
                                }
                                
                                break;
                                
                            }
                            // all_types and any other type repair geography first and geometry
                            // second, each as a full recursive sql_server_use pass.
                            default: {
                                
                                this.makeValid(UsePurpose.sql_server_use, GISType.geography_type);
                                this.makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
                                break;
                                
                            }
                            
                        }
                    }
                    
                    break;
                case ogc_use:
                    
                    // ogc_use acts only on a collection that JTS finds invalid, and normalize puts
                    // it into canonical form in place before any engine repair.
                    if ( !this.geometryCollection.isValid() ) {
                        this.geometryCollection.normalize();

                        if ( null != this.engine ) {

                            switch ( type ) {
                                case geometry_type:
                                    this.makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
                                    break;
                                case geography_type:
                                    this.makeValid(UsePurpose.sql_server_use, GISType.geography_type);
                                    break;
                                default:
                                    // Here reason is ogc_use, so each nested call checks validity
                                    // again and stops when an earlier pass has already made the
                                    // collection valid.
                                    this.makeValid(reason, GISType.geography_type);
                                    this.makeValid(reason, GISType.geometry_type);
                                    break;
                            }
                        }
                    }
                    
                    break;
                default:
                    // The OGC pass runs first, so any normalization happens before the SQL
                    // repairs.
                    this.makeValid(UsePurpose.ogc_use, GISType.all_types);
                    this.makeValid(UsePurpose.sql_server_use, GISType.all_types);
                    break;
            }
            // Rebuilt so that engine operations see the current collection; it takes this.engine
            // as it stands now.
            this.tGeometryObject = GISObjectFactory.createGISObject( this.geometryCollection, this.engine );
        } else {
            throw new GISObjectException("This GISObject contains no geometry.");
        }
        
    }

    /**
     * Returns null when built from a null collection or when the current geometry is invalid.
     * Otherwise it writes the source feature collection, so repairs made by makeValid do not
     * appear in the output.
     */
    @Override
    public JSONObject toJSON() throws IOException, JSONException {
        
        JSONObject jObject = null;
        
        if ( null != this.featureCollection && this.geometryCollection.isValid() ) {
        
            final GeometryJSON gJSON = new GeometryJSON(6); // 6 places after the decimal

            final FeatureJSON fJSON = new FeatureJSON( gJSON );

            final StringWriter writer = new StringWriter();

            fJSON.writeFeatureCollection(this.featureCollection, writer);

            // The GeoJSON text is parsed into a Jettison JSONObject, and that parse is where
            // JSONException can arise.
            jObject = new JSONObject( writer.toString() );
          
        }
        
        return jObject;
        
    }

    @Override
    public boolean touches(GISObject object2) throws GISObjectException {
        boolean ret_val;
        
        if ( null != this.engine ) {
            
            ret_val = this.engine.touches(this.tGeometryObject, object2);
            
        } else {
            
            // Without an engine, JTS touches is evaluated on the whole collection against the
            // other geometry.
            ret_val = this.geometryCollection.touches(object2.getGeometry());
            
        }
        
        return ret_val;
    }

    /**
     * Returns an empty string, not null, both when there is no collection and when it is invalid,
     * so the result does not tell these cases apart.
     */
    @Override
    public String toWKT() {
        
        String ret_val = "";
        
        if ( null != this.geometryCollection ) {
            if ( this.geometryCollection.isValid() ) {
                ret_val = this.geometryCollection.toText();
            }
        }
        
        return ret_val;
    
    }

    @Override
    public GISObject union(GISObject object2) throws GISObjectException {
        GISObject ret_val;
        
        if ( null != this.engine ) {
            
            ret_val = this.engine.createUnion(this.tGeometryObject, object2);
            
        } else {
            
            // Without an engine, this collection and the other geometry are placed in one
            // two-element collection and unioned in a single JTS call, which merges overlaps; two
            // overlapping squares come out as one polygon.
            Geometry tGeometry = this.geometryCollection.getFactory().createGeometryCollection(new Geometry[]{this.geometryCollection, object2.getGeometry()}).union();
            ret_val = GISObjectFactory.createGISObject( tGeometry, this.engine );
            
        }
        
        return ret_val;
    }

    /**
     * The engine supplies the centroid only when one is set and useEngine is true; otherwise the
     * JTS centroid is returned as [x, y]. On both paths the NaN defaults are replaced.
     */
    @Override
    public double[] getCentroid() throws GISObjectException {
        double[] ret_val = {Double.NaN, Double.NaN};
        
        if ( null != this.engine && this.useEngine ) {
            ret_val = this.engine.getCentroid(this);
        } else {
            Coordinate centroid = this.getGeometry().getCentroid().getCoordinate();
            
            ret_val[0] = centroid.x;
            ret_val[1] = centroid.y;
        }
        
        return ret_val;
    }

    @Override
    public GISEngine getEngine() {
        return this.engine;
    }
    
}
