package pridanex.db;

import com.vividsolutions.jts.geom.GeometryCollection;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.vector.GIS_GeometryCollection;

/**
 * Runs the spatial operations of GIS objects on a spatial database.
 */
public interface GISEngine {

  /**
   * @param mine true when close() must also close the engine's connection
   */
  public void setEngineOnwer(boolean mine);

  /**
   * Releases the engine, closing its connection when the engine owns it.
   */
  public void close();

  /**
   * @return true when the first object contains the second
   */
  public boolean contains(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the object grown by radius metres
   */
  public GISObject createBuffer(GISObject gisObject, double radius) throws GISObjectException;

  /**
   * @return a buffer of radius metres around the object's centre
   */
  public GISObject createBufferFromCentroid(GISObject gisObject, double radius) throws GISObjectException;

  /**
   * @return the first object intersected with the second reoriented
   */
  public GISObject createClippedIntersection(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the first object joined with the second reoriented
   */
  public GISObject createClippedUnion(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the first object less the second
   */
  public GISObject createDifference(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the part shared by both objects
   */
  public GISObject createIntersection(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the union of both objects
   */
  public GISObject createUnion(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return the distance between the objects in metres
   */
  public double distanceTo(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return {latitude, longitude} of the object's centre
   */
  public double[] getCentroid(GISObject gisObject) throws GISObjectException;

  /**
   * @return the length of the object in metres
   */
  public double getLength(GISObject gisObject) throws GISObjectException;

  /**
   * @return true when the object's rings run in ESRI order
   */
  public boolean isESRIRotation(GISObject gisObject) throws GISObjectException;

  /**
   * @return the area of the object in acres
   */
  public double getAreaAcres(GISObject gisObject) throws GISObjectException;

  /**
   * @return true when the objects share any point
   */
  public boolean intersects(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return true when the WKT is a valid planar geometry in SRID 4326
   */
  public boolean isSQLValidGeometry(String geometryWKT) throws GISObjectException;

  /**
   * @return true when the WKT is a valid geography in SRID 4326
   */
  public boolean isSQLValidGeography(String geometryWKT) throws GISObjectException;

  /**
   * @return the WKT repaired as a geography in SRID 4326
   */
  public String makeValid(String geometryWKT) throws GISObjectException;

  /**
   * @return the WKT repaired as a planar geometry in SRID 4326
   */
  public String makeValidGeometry(String geometryWKT) throws GISObjectException;

  /**
   * @return true when the WKT is a valid planar geometry in that SRID
   */
  public boolean isSQLValidGeometry(String geometryWKT, int SRID) throws GISObjectException;

  /**
   * @return true when the WKT is a valid geography in that SRID
   */
  public boolean isSQLValidGeography(String geometryWKT, int SRID) throws GISObjectException;

  /**
   * @return the WKT repaired as a geography in that SRID
   */
  public String makeValid(String geometryWKT, int SRID) throws GISObjectException;

  /**
   * @return the WKT repaired as a planar geometry in that SRID
   */
  public String makeValidGeometry(String geometryWKT, int SRID) throws GISObjectException;

  /**
   * @return the object repaired as a geography
   */
  public GISObject makeValid(GISObject object) throws GISObjectException;

  /**
   * @return the object repaired as a planar geometry
   */
  public GISObject makeValidGeometry(GISObject object) throws GISObjectException;

  /**
   * @return the collection repaired member by member as geographies
   */
  public GIS_GeometryCollection makeValid(GeometryCollection gc) throws GISObjectException;

  /**
   * @return the collection repaired member by member as planar geometries
   */
  public GIS_GeometryCollection makeValidGeometry(GeometryCollection gc) throws GISObjectException;

  /**
   * @return the collection repaired member by member as geographies
   */
  public GIS_GeometryCollection makeValid(GIS_GeometryCollection object) throws GISObjectException;

  /**
   * @return the collection repaired member by member as planar geometries
   */
  public GIS_GeometryCollection makeValidGeometry(GIS_GeometryCollection object) throws GISObjectException;

  /**
   * @return true when the object is a valid planar geometry
   */
  public boolean isSQLValidGeometry(GISObject object) throws GISObjectException;

  /**
   * @return true when the object is a valid geography
   */
  public boolean isSQLValidGeography(GISObject object) throws GISObjectException;

  /**
   * @return true when the objects overlap
   */
  public boolean overlaps(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

  /**
   * @return true when the objects touch only at their boundaries
   */
  public boolean touches(GISObject gisObject1, GISObject gisObject2) throws GISObjectException;

}
