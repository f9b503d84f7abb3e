/*
 * Wraps a JTS Geometry as a GISObject that answers spatial queries and builds derived shapes. Most
 * operations check whether a GISEngine is attached and useEngine is true; if so they hand this
 * object to the engine, and otherwise they run the same JTS operation locally and wrap any new
 * geometry through GISObjectFactory with the same engine. The geometry, engine, rotation cache and
 * change flag are shared mutable state. dissolve and makeValid replace the geometry in place and
 * set hasChanged, which callers read and reset through the hasChanged pair.
 */
package pridanex.vector;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.db.GISEngine;

import java.io.IOException;
import java.io.StringWriter;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.geotools.geojson.geom.GeometryJSON;

public class GIS_Geometry implements GISObject {

	
	protected Geometry	geometry = null;
	/**
	 * Starts as unknown. getRotationType fills it: on every call when an engine is used, or once
	 * for a valid Polygon when none is.
	 */
	protected GISContourType	myRotation = GISContourType.unknown;
	protected GISEngine	engine = null;
	/**
	 * When false, methods that have a local JTS path use it even though an engine is set.
	 * distanceTo, areaInAcres and clippedUnion do not read this flag.
	 */
	protected boolean	useEngine = true;
	/**
	 * Set to true when dissolve or makeValid replaces the geometry. Nothing in this class resets
	 * it except hasChanged(false).
	 */
	protected boolean	hasChanged = false;

	/**
	 * Keeps the geometry unchanged, with no precision or SRID rebuild, and leaves engine null
	 * until setGISEngine is called.
	 */
	public	GIS_Geometry(Geometry geometry){
		if(null != geometry) this.geometry = geometry;
		else this.geometry = null;
	}

	/**
	 * The engine is stored only when the geometry is non-null, so passing a null geometry also
	 * leaves engine null.
	 */
	public	GIS_Geometry(Geometry geometry, GISEngine engine){
		if(null != geometry) {
			// Scale is 10 to the power of defaultPrecision. For
			// example, 6 gives a scale of 1,000,000, so coordinates are rounded to six decimals.
			// The geometry is rebuilt with that precision and SRID 4326.
			GeometryFactory geoFactory = new GeometryFactory(new PrecisionModel(Math.pow(10,GISObjectFactory.defaultPrecision)), 4326);
			this.geometry = geoFactory.createGeometry(geometry);
			this.engine = engine;
		}
		else this.geometry = null;
	}

	@Override
	public double distanceTo(GISObject otherObject) throws GISObjectException {
		double	ret_val = 0.0;
		if(null != geometry){
			if(null != engine){
				ret_val = engine.distanceTo(this, otherObject);
			}
			else throw new GISObjectException("Cannot calculate distance to another shape without a GIS Engine specified.");
		}
		else throw new GISObjectException("No gemoetry located in this object.  Cannot calculate distance to another shape.");
		return ret_val;
		
	}

	@Override
	public GISObject[] getEndPoints() throws GISObjectException {
		GISObject[] ret_val = new GISObject[2];
		if(geometry.getGeometryType().equals("LineString")){
			Coordinate[]	coordinates = geometry.getCoordinates();
			if(coordinates.length >= 2){
				ret_val[0] = GISObjectFactory.createGISObject("POINT( "+coordinates[0].x+" "+coordinates[0].y+")", engine);
				ret_val[1] = GISObjectFactory.createGISObject("POINT( "+coordinates[coordinates.length-1].x+" "+coordinates[coordinates.length-1].y+")", engine);
			}
			else throw new GISObjectException("Cannot get endpoints for this line.  Insufficient number of coordinates.");
		}
		else throw new GISObjectException("Cannot find the end points of a geometry, "+geometry.getGeometryType()+", that is not a Line type.");
		return ret_val;
	}

	@Override
	public Envelope getEnvelope() throws GISObjectException {
		Envelope	ret_val = null;
		if(null != geometry){
			// Builds the envelope geometry first, then takes its internal Envelope, which holds
			// the min/max x and y of the bounding box.
			ret_val = geometry.getEnvelope().getEnvelopeInternal();
		}
		else throw new GISObjectException("This GISObject has no geometry.  Cannot find its envelope (bounding box).");
		return ret_val;
	}

	@Override
	public boolean hasChanged() {
		return hasChanged;
	}

	@Override
	public void hasChanged(boolean value) {
		hasChanged = value;
	}

	@Override
	public double areaInAcres() throws GISObjectException {
		double ret_val = Double.NaN;
		if(null != engine){
			ret_val = engine.getAreaAcres(this);
		}
		else throw new GISObjectException("No GIS Engine defined, but required, for calculation of area in acres.");
		return ret_val;
	}

	@Override
	public GISObject buffer(double radius) throws GISObjectException {
		GISObject ret_val = null;
		if(null != engine && useEngine){
			ret_val = engine.createBuffer(this, radius);
		}
		else {
			// On the local path the radius is measured in the geometry's own coordinate units.
			Geometry	tGeometry = geometry.buffer(radius);
			ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
		}
		return ret_val;
	}

	@Override
	public GISObject bufferFromCentroid(double radius) throws GISObjectException {
		GISObject ret_val = null;
		if(null != engine && useEngine){
			ret_val = engine.createBufferFromCentroid(this, radius);
		}
		else{
			// Only the centroid point is buffered, so the result depends on the centroid and the
			// radius, not on the original outline.
			Geometry	tGeometry = geometry.getCentroid().buffer(radius);
			ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
		}
		return ret_val;
	}

	@Override
	public GISObject clippedUnion(GISObject object) throws GISObjectException {
		GISObject ret_val = null;
		if(null != engine){
			ret_val = engine.createClippedUnion(this, object);
		}
		return ret_val;
	}

	@Override
	public boolean contains(GISObject object2) throws GISObjectException {
		boolean 	ret_val = false;
		if(null != engine && useEngine){
			ret_val = engine.contains(this, object2);
		}
		else {
			ret_val = geometry.contains(object2.getGeometry());
		}
		return ret_val;
	}

	@Override
	public GISObject difference(GISObject object2) throws GISObjectException {
		GISObject ret_val = null;
		if(null != engine && useEngine){
			ret_val = engine.createDifference(this, object2);
		}
		else {
			Geometry	tGeometry = geometry.difference(object2.getGeometry());
			ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
		}
		return ret_val;
	}

	@Override
	public void dissolve(double percentage) throws GISObjectException {
		if(null != geometry){
			if(geometry.getGeometryType().equals("MultiPolygon")){
				double	wholeArea = geometry.getArea();
				Geometry	newGeometry = null;
				for(int i=0;i<geometry.getNumGeometries();i++){
					if(geometry.getGeometryN(i).getArea()/wholeArea>=percentage){
						if(null == newGeometry){
							newGeometry = geometry.getGeometryN(i);
						}
						else{
							newGeometry = newGeometry.union(geometry.getGeometryN(i));
						}
					}
				}
				// If no part reaches the threshold, newGeometry is still null, so the wrapped
				// geometry becomes null.
				geometry = newGeometry;
				hasChanged = true;
			}
		}
		else throw new GISObjectException("No geometry present in this GISObject.  Cannot dissolve.");
	}

	@Override
	public Geometry getGeometry() {
		return geometry;
	}

	@Override
	public GISContourType getRotationType() {
		// With an engine the rotation is recomputed on every call. Without one, a polygon's is
		// computed once while still unknown and then cached in myRotation.
		if(null != engine && useEngine){
			try {
				if(engine.isESRIRotation(this)){
					myRotation = GISContourType.ESRI_outer;
				}
				else{
					myRotation = GISContourType.openGIS_outer;
				}
			}
			catch (GISObjectException ex) {
				myRotation = GISContourType.undefined;
			}
		}
		else if(GISContourType.unknown == myRotation && geometry instanceof Polygon && geometry.isValid()){
			LineString	lString = ((Polygon)geometry).getExteriorRing();
			Coordinate[] coordinates = lString.getCoordinates();
			if(coordinates.length > 2){
				// Shoelace sum over the exterior ring; its sign gives the winding direction
				int j;
				double contour_area=0;
				// Shoelace sum over the closed ring; the loop stops before the repeated last point
				// and the line after it closes from the second-to-last point back to the first. For the
				// square (0,0),(1,0),(1,1),(0,1),(0,0) the terms are 0, 1, 1, then 0, giving +2
				// (twice the area), so it is openGIS_outer.
				for(j=0; j<coordinates.length-2; j++) {
					contour_area+=coordinates[j].x*coordinates[j+1].y - coordinates[j+1].x*coordinates[j].y;
				}
				contour_area+=coordinates[j].x*coordinates[0].y - coordinates[0].x*coordinates[j].y;
				
				if(contour_area<0) {
					myRotation = GISContourType.openGIS_inner;
				}else{
					myRotation = GISContourType.openGIS_outer;
				}
			}
		}
		return myRotation;
	}

	@Override
	public GISObjectType getType() {
		// Reports polygon whatever kind of geometry is wrapped.
		return GISObjectType.polygon;
	}

	@Override
	public GISObject insertHole(GISObject holeGeometry)
			throws GISObjectException {
		GISObject 	ret_val=null;

		// Both geometries must be non-empty and valid. The result is this polygon less the hole.
		if(!geometry.isEmpty() && geometry.isValid() && !holeGeometry.getGeometry().isEmpty() && holeGeometry.getGeometry().isValid()){
			if(null != engine && useEngine){
				ret_val = engine.createClippedIntersection(this, holeGeometry);
			}
			else {
				Geometry	tGeometry=geometry.difference(holeGeometry.getGeometry());
				ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
			}
		}
		else throw new GISObjectException("Invalid input geometries to insertHole().");
		return ret_val;
	}

	@Override
	public GISObject intersection(GISObject object2) throws GISObjectException {
		GISObject	ret_val=null;
		if(null != engine && useEngine){
			ret_val = engine.createIntersection(this, object2);
		}
		else {
			Geometry	tGeometry = geometry.intersection(object2.getGeometry());
			ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
		}
		return ret_val;
	}

	@Override
	public boolean intersects(GISObject object2) throws GISObjectException {
		boolean	ret_val = false;
		if(null != engine && useEngine){
			ret_val = engine.intersects(this, object2);
		}
		else{
			ret_val = geometry.intersects(object2.getGeometry());
		}
		return ret_val;
	}

	@Override
	public boolean isValid() {
		boolean	ret_val = false;
		if(null != geometry && geometry.isValid()){
			ret_val = geometry.isValid();
		}
		return ret_val;
	}

	@Override
	public double length() throws GISObjectException {
		double ret_val=0;
		
		if(null != engine && useEngine){
			ret_val = engine.getLength(this);
		}
		else{
			ret_val = geometry.getLength();
		}
		return ret_val;
	}

	@Override
	public boolean overlaps(GISObject object2) throws GISObjectException {
		boolean ret_val = false;
		
		if(null != engine && useEngine){
			ret_val = engine.overlaps(this, object2);
		}
		else{
			ret_val = geometry.overlaps(object2.getGeometry());
		}
		return ret_val;
	}

	@Override
	public void setGISEngine(GISEngine engine) {
		this.engine = engine;
	}

	@Override
	public void setRotationType(GISContourType rotationType) {
	}

	@Override
	public void setUseEngine(boolean useEngine) {
		this.useEngine = useEngine;
	}

	@Override
	public JSONObject toJSON() throws IOException, JSONException {
		JSONObject	jObject = null;
        
		if(null != geometry && geometry.isValid()){
	        GeometryJSON	gJSON = new GeometryJSON(6);
	    	StringWriter	writer = new StringWriter();
	    	gJSON.write(geometry, writer);
	        jObject = new JSONObject(writer.toString());
		}
        return jObject;
	}

	@Override
	public boolean touches(GISObject object2) throws GISObjectException {
		boolean	ret_val = false;
		if(null != engine && useEngine){
			ret_val = engine.touches(this, object2);
		}
		else {
			ret_val = geometry.touches(object2.getGeometry());
		}
		return ret_val;
	}

	@Override
	public String toWKT() {
		String	ret_val = "";
		if(null != geometry && geometry.isValid()){
			ret_val = geometry.toText();
		}
		return ret_val;
	}

	@Override
	public GISObject union(GISObject object2) throws GISObjectException {
		GISObject	ret_val = null;
		if(null != engine && useEngine){
			ret_val = engine.createUnion(this, object2);
		}
		else{
			Geometry	tGeometry = geometry.union(object2.getGeometry());
			ret_val = GISObjectFactory.createGISObject(tGeometry, engine);
		}
		return ret_val;
	}

	@Override
	public double[] getCentroid() throws GISObjectException {
		double[] ret_val = {Double.NaN, Double.NaN};
		if(null != engine && useEngine){
			ret_val = engine.getCentroid(this);
		}
		else{
			Coordinate	centroid = getGeometry().getCentroid().getCoordinate();
			ret_val[0] = centroid.x;
			ret_val[1] = centroid.y;
		}
		return ret_val;
	}

	@Override
	public GISEngine getEngine() {
		return engine;
	}

	@Override
	public void makeValid(UsePurpose reason, GISType type) throws GISObjectException {
		if(null != geometry){
			// Must come in as Valid or be valid by use restrictions.  Will try to create a minimal such geometry if invalid.
			switch (reason) {
			case sql_server_use:
				// An ESRI-ordered geometry is reversed before any validity checks, so the later
				// engine checks see the reversed rings. If isESRIRotation throws, the exception
				// propagates out of makeValid.
				if(null != engine && engine.isESRIRotation(this)){
					geometry = geometry.reverse();
					hasChanged = true;
				}
				if(null != engine){
					switch(type){
					case geometry_type:
						// The geometry is replaced when either the JTS check or the engine's SQL
						// check fails. A null result from the engine keeps the old geometry.
						if(!geometry.isValid() || !engine.isSQLValidGeometry(this)){
							GISObject	newGeometry = engine.makeValidGeometry(this);
							if(null != newGeometry){
								geometry = newGeometry.getGeometry();
								hasChanged = true;
							}
						}
						break;
					case geography_type:
						// Passes if JTS and the engine both accept the object, or if the engine
						// accepts its WKT text. toWKT gives "" for a JTS-invalid geometry.
						if((geometry.isValid() && engine.isSQLValidGeography(this)) || engine.isSQLValidGeography(this.toWKT())){
							//If we make it here, fine...no change
						}
						else{
							GISObject	newGeometry = engine.makeValid(this);
							if(null != newGeometry){
								geometry = newGeometry.getGeometry();
								hasChanged = true;
							}
						}
						break;
					default:
						// Can do, since engine is defined
						this.makeValid(UsePurpose.sql_server_use, GISType.geography_type);
						this.makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
					}
				}
				break;
			case	ogc_use:
				if(!geometry.isValid()){
					// Rewrites the geometry in place into JTS canonical form without setting
					// hasChanged. Without an engine, this is the only step taken for an invalid
					// geometry.
					geometry.normalize();
					if(null != engine){
						switch(type){
						case geometry_type:
							this.makeValid(UsePurpose.sql_server_use, GISType.geometry_type);
							break;
						case geography_type:
							this.makeValid(UsePurpose.sql_server_use, GISType.geography_type);
							break;
						default:
							// Can do, since engine is defined
							this.makeValid(reason, GISType.geography_type);
							this.makeValid(reason, GISType.geometry_type);
						}
					}
				}
				// Else it's fine, so no change
				break;
			default:
				// Most things POTENTIALLY need to be ok in both
				this.makeValid(UsePurpose.ogc_use, GISType.all_types);
				this.makeValid(UsePurpose.sql_server_use, GISType.all_types);
			}
		}
		else throw new GISObjectException("This GISObject contains no geometry.");
	}

}
