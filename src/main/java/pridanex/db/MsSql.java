/*
 * Runs spatial tests, measurements, set operations and repairs on GISObject shapes by sending each
 * one to a Microsoft SQL Server connection as WKT and reading back a single result row. Most
 * operations first pass every input through getOpenGISRotation, which is its own round trip that
 * may reorient the shape, and then build a second query from the returned text, so a two-shape
 * operation costs three queries. Shape results come back as WKT and are turned into new objects by
 * GISObjectFactory with this engine attached. The shared connection is checked once in the
 * constructor and is closed by close only when setEngineOnwer(true) has marked it as owned.
 */
package pridanex.db;

import com.vividsolutions.jts.geom.GeometryCollection;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.vector.GIS_GeometryCollection;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * GISEngine backed by SQL Server spatial types. Planar tests (contains, overlaps, touches) use the
 * geometry type, while buffers, set operations and measures use geography, so their lengths, areas
 * and distances come out in the units of the SRID.
 */
public class MsSql implements GISEngine {
  
  /**
   * The single connection every query runs on. It is fixed at construction and never replaced, so
   * all calls on one instance share it.
   */
  private final Connection conn;
  
  /**
   * False by default, so close leaves the caller's connection open unless ownership was handed
   * over.
   */
  private boolean connectionOwned = false;

  /**
   * Rejects the connection up front so later methods can use conn without further checks; a
   * failing metadata or validity call surfaces here as SQLException.
   */
  public MsSql(Connection connection) throws GISObjectException, SQLException {
    if (null == connection) throw new GISObjectException("No SQL connection object passed to MSSQL_GISObjectConsumer");
    // isValid(1) waits at most one second for the server to answer.
    if (!connection.isValid(1)) throw new GISObjectException("Invalid SQL connection object passed to MSSQL_GISObjectConsumer");
    // Matched by substring of the product name, so any product name containing that text is
    // accepted.
    if (!connection.getMetaData().getDatabaseProductName().contains("Microsoft SQL"))
      throw new GISObjectException("Invalid connection type passed to MSSQL_GISObject:  Type not Microsoft SQL Server.");
    conn = connection;
  }

  /**
   * Passing true makes close release the shared connection; passing false hands responsibility
   * back to the caller.
   */
  @Override
  public void setEngineOnwer(final boolean mine) {
    connectionOwned = mine;
  }
  
  @Override
  public void close() {
    // A failure while closing is only logged, so close never throws and callers cannot tell it
    // failed.
    if (null != conn && connectionOwned)
      try {
        conn.close();
      } catch (SQLException ex) {
        Logger.getLogger(MsSql.class.getName()).log(Level.SEVERE, null, ex);
      }
  }
  
  /**
   * Planar test with the geometry type, using the raw WKT rather than the reoriented text, since
   * ring order does not affect geometry results. Both shapes must be non-null and valid or an
   * exception is thrown before any query.
   */
  @Override
  public boolean contains(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    boolean ret_val = false;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        // Both sides are repaired with MakeValid so an invalid ring does not make STContains fail
        // on the server.
        String query = "SELECT "
                + "geometry::STGeomFromText('" + gisObject1.toWKT() + "', 4326).MakeValid().STContains(geometry::STGeomFromText('" + gisObject2.toWKT() + "', 4326).MakeValid()) as bContains;";
        ResultSet results = statement.executeQuery(query);
        // With no row the method keeps its default of false.
        if (results.next())
          ret_val = results.getBoolean("bContains");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot test if the first GIS object contains the second: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to test if the first object contains the second using an invalid GIS Object. ");
    return ret_val;
  }

  /**
   * Buffers the shape on the geography type, so with SRID 4326 the radius is in meters; a radius
   * of 100 grows the shape by 100 m on every side. Returns null if the server yields no row.
   */
  @Override
  public GISObject createBuffer(final GISObject gisObject, double radius) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        // The WKT comes from getOpenGISRotation, which costs one extra query but keeps shapes
        // larger than a hemisphere from being buffered inside out.
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', 4326).MakeValid()"
                + ".STBuffer(" + radius
                + ").STAsText() as bufferGeometry;";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String bufferGeometry = results.getString("bufferGeometry");
          // The new object is tied to this engine so later operations on it use the same
          // connection.
          ret_val = GISObjectFactory.createGISObject(bufferGeometry, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a buffer object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create a buffer using an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createBufferFromCentroid(final GISObject gisObject, double radius) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', 4326).MakeValid()"
                + ".EnvelopeCenter().STBuffer(" + radius
                + ").STAsText() as bufferGeometry;";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String bufferGeometry = results.getString("bufferGeometry");
          ret_val = GISObjectFactory.createGISObject(bufferGeometry, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a centroid based buffer object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create a centroid based buffer using an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createClippedIntersection(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STIntersection(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326).MakeValid().ReorientObject())"
                + ".MakeValid().STAsText() as clippedIntersectionObject";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String clippedIntersectionObject = results.getString("clippedIntersectionObject");
          ret_val = GISObjectFactory.createGISObject(clippedIntersectionObject, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a clipped intersection object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create a clipped intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createClippedUnion(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STUnion(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326).MakeValid().ReorientObject())"
                + ".MakeValid().STAsText() as clippedUnionObject";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String clippedUnionObject = results.getString("clippedUnionObject");
          ret_val = GISObjectFactory.createGISObject(clippedUnionObject, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a clipped union object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create a clipped union of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createDifference(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STDifference(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326).MakeValid())"
                + ".MakeValid().STAsText() as differenceObject";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String differenceObject = results.getString("differenceObject");
          ret_val = GISObjectFactory.createGISObject(differenceObject, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a difference object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create an intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createIntersection(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STIntersection(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326))"
                + ".MakeValid().STAsText() as intersectionObject;";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String intersectionObject = results.getString("intersectionObject");
          ret_val = GISObjectFactory.createGISObject(intersectionObject, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create an intersection object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create an intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public GISObject createUnion(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    GISObject ret_val = null;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STUnion(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326))"
                + ".MakeValid().STAsText() as unionObject";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          String unionObject = results.getString("unionObject");
          ret_val = GISObjectFactory.createGISObject(unionObject, this);
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a union object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create an intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public double distanceTo(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    double ret_val = Double.NaN;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid()"
                + ".STDistance(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326).MakeValid())"
                + " as distanceValue;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getDouble("distanceValue");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a union object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create an intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public double[] getCentroid(final GISObject gisObject) throws GISObjectException {
    // Kept at {0.0, 0.0} when no row comes back.
    double[] ret_val = { 0.0, 0.0 };
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        // Uses the object's own SRID instead of the fixed 4326 used elsewhere, and builds the
        // geography twice, once for each coordinate.
        String query = "select ( geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', " + gisObject.getGeometry().getSRID() + ").MakeValid().EnvelopeCenter().Lat) as lat, "
                + "(geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', " + gisObject.getGeometry().getSRID() + ").MakeValid().EnvelopeCenter().Long) as long;";
        ResultSet results = statement.executeQuery(query);
        if (results.next()) {
          ret_val[0] = results.getDouble("lat");
          ret_val[1] = results.getDouble("long");
        }
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot create a union object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to create an intersection of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public double getLength(final GISObject gisObject) throws GISObjectException {
    double ret_val = Double.NaN;
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', " + gisObject.getGeometry().getSRID() + ").MakeValid()"
                + ".STLength() as length;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getDouble("length");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot get the length of that shape: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to get the length of an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public boolean isESRIRotation(final GISObject gisObject) throws GISObjectException {
    boolean ret_val = false;
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + gisObject.toWKT() + "', 4326).MakeValid().EnvelopeAngle() as ESRI_Rotation;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getDouble("ESRI_Rotation") > 90.0;
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot find the rotation order of points in this GIS Object", ex);
      }
    } else
      throw new GISObjectException("Attempting to find the rotation order of points for an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public double getAreaAcres(final GISObject gisObject) throws GISObjectException {
    double ret_val = Double.NaN;
    if ((null != gisObject) && gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        // STArea() returns square meters; divide by square meters per acre
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject) + "', 4326).MakeValid()"
                + ".STArea() / 4046.86 as objectArea;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getDouble("objectArea");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot get an area measurement in acres.", ex);
      }
    } else
      throw new GISObjectException("Attempting to find the area in acres of an invalid GIS Object. ");
    return ret_val;
  }

  // Returns the WKT reoriented when its envelope angle exceeds 90 degrees, otherwise as is
  protected String getOpenGISRotation(final GISObject gisObject) throws GISObjectException {
    // Stays empty if the server returns no row, and that empty text is then spliced into the
    // caller's query.
    String ret_val = "";
    if (gisObject.isValid()) {
      try (Statement statement = conn.createStatement()) {
        // The CASE parses the WKT up to three times in one round trip: once for the angle test and
        // once in the branch that is taken. A square of 1° by 1° has a small envelope angle and
        // comes back only repaired; the same square with its rings reversed covers the rest of the
        // globe, has an angle near 180, and comes back reoriented.
        String query = "SELECT CASE "
                + "WHEN "
                + "geography::STGeomFromText('" + gisObject.toWKT() + "', 4326).MakeValid().EnvelopeAngle() > 90 "
                + "THEN geography::STGeomFromText('" + gisObject.toWKT() + "', 4326).MakeValid().ReorientObject().STAsText() "
                + "ELSE geography::STGeomFromText('" + gisObject.toWKT() + "', 4326).MakeValid().STAsText() "
                + "END as openGISRotation;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getString("openGISRotation");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot correct the rotation order of points in this GIS Object", ex);
      }
    } else
      throw new GISObjectException("Attempting to find the rotation order of points for an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public boolean intersects(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    boolean ret_val = false;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geography::STGeomFromText('" + getOpenGISRotation(gisObject1) + "', 4326).MakeValid().STIntersects(geography::STGeomFromText('" + getOpenGISRotation(gisObject2) + "', 4326)) as bIntersects;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getBoolean("bIntersects");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot test if the first GIS object intersects the second object: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to test if the first GIS object intersects the second using an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public boolean isSQLValidGeometry(String geometryWKT) throws GISObjectException {
    return isSQLValidGeometry(geometryWKT, 4326);
  }

  @Override
  public boolean isSQLValidGeography(String geometryWKT) throws GISObjectException {
    return isSQLValidGeography(geometryWKT, 4326);
  }

  @Override
  public String makeValid(String geometryWKT) throws GISObjectException {
    return makeValid(geometryWKT, 4326);
  }

  @Override
  public String makeValidGeometry(String geometryWKT) throws GISObjectException {
    return makeValidGeometry(geometryWKT, 4326);
  }

  @Override
  public boolean isSQLValidGeometry(String geometryWKT, int SRID) throws GISObjectException {
    boolean ret_val = false;
    if ((null != geometryWKT) && !geometryWKT.isEmpty()) {
      // STGeomFromText fails on the server for malformed WKT, which reaches the caller as
      // GISObjectException from the catch below rather than as false.
      String query = "SELECT "
              + "geometry::STGeomFromText(?, " + SRID + ").STIsValid() as amIValid;";
      try (PreparedStatement statement = conn.prepareStatement(query)) {
        statement.setString(1, geometryWKT);
        ResultSet results = statement.executeQuery();
        if (results.next())
          ret_val = results.getBoolean("amIValid");
        else
          throw new GISObjectException("Cannot find out if that geometry is valid.");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot continue to discover if that geometry is valid: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to test an empty geometry for validity. ");
    return ret_val;
  }

  @Override
  public boolean isSQLValidGeography(String geometryWKT, int SRID) throws GISObjectException {
    boolean ret_val = false;
    if ((null != geometryWKT) && !geometryWKT.isEmpty()) {
      String query = "SELECT "
              + "geography::STGeomFromText(?, " + SRID + ").STIsValid() as amIValid;";
      try (PreparedStatement statement = conn.prepareStatement(query)) {
        statement.setString(1, geometryWKT);
        ResultSet results = statement.executeQuery();
        if (results.next())
          ret_val = results.getBoolean("amIValid");
        else
          throw new GISObjectException("Cannot find out if that geometry is valid.");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot continue to discover if that geometry is valid: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to test an empty geometry for validity. ");
    return ret_val;
  }

  @Override
  public String makeValid(String geometryWKT, final int SRID) throws GISObjectException {
    String ret_val = "";
    if ((null != geometryWKT) && !geometryWKT.isEmpty()) {
      String query = "SELECT "
              + "geography::STGeomFromText(?, " + SRID + ").MakeValid().STAsText() as newGeometry;";
      try (PreparedStatement statement = conn.prepareStatement(query)) {
        statement.setString(1, geometryWKT);
        ResultSet results = statement.executeQuery();
        if (results.next())
          ret_val = results.getString("newGeometry");
        else
          throw new GISObjectException("Cannot make that geometry valid.");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot continue to make that geometry valid: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to make an empty geometry valid. ");
    return ret_val;
  }

  @Override
  public String makeValidGeometry(String geometryWKT, final int SRID) throws GISObjectException {
    String ret_val = "";
    if ((null != geometryWKT) && !geometryWKT.isEmpty()) {
      String query = "SELECT "
              + "geometry::STGeomFromText(?, " + SRID + ").MakeValid().STAsText() as newGeometry;";
      try (PreparedStatement statement = conn.prepareStatement(query)) {
        statement.setString(1, geometryWKT);
        ResultSet results = statement.executeQuery();
        if (results.next())
          ret_val = results.getString("newGeometry");
        else
          throw new GISObjectException("Cannot make that geometry valid.");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot continue to make that geometry valid: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to make an empty geometry valid. ");
    return ret_val;
  }

  @Override
  public GISObject makeValid(GISObject object) throws GISObjectException {
    GISObject ret_val = null;
    if (null != object) {
      // Collections are refused here because their members must be repaired one at a time by the
      // collection overloads.
      if ((object.getType() == GISObject.GISObjectType.geometrycollection) || (object.getType() == GISObject.GISObjectType.featurecollection)) {
        throw new GISObjectException("Called makeValidGeometry with a GeometryCollection or FeatureCollection.  This function does not support this.");
      }
      if (null != object.getGeometry())
        ret_val = GISObjectFactory.createGISObject(makeValid(object.toWKT(), object.getGeometry().getSRID()), this, object.getGeometry().getSRID());
    }
    return ret_val;
  }

  @Override
  public GISObject makeValidGeometry(GISObject object) throws GISObjectException {
    GISObject ret_val = null;
    if (null != object) {
      if ((object.getType() == GISObject.GISObjectType.geometrycollection) || (object.getType() == GISObject.GISObjectType.featurecollection)) {
        throw new GISObjectException("Called makeValidGeometry with a GeometryCollection or FeatureCollection.  This function does not support this.");
      }
      if (null != object.getGeometry())
        ret_val = GISObjectFactory.createGISObject(makeValidGeometry(object.toWKT(), object.getGeometry().getSRID()), this, object.getGeometry().getSRID());
    }
    return ret_val;
  }

  @Override
  public GIS_GeometryCollection makeValid(GeometryCollection gc) throws GISObjectException {
    GIS_GeometryCollection ret_val = null;
    if (null != gc) {
      String newGC = "GEOMETRYCOLLECTION( ";
      // Ends up as the SRID of the last member, or 4326 when the collection is empty, and that
      // value is used for the whole rebuilt collection.
      int SRID = 4326;
      for (int i = 0; i < gc.getNumGeometries(); i++) {
        SRID = gc.getGeometryN(i).getSRID();
        String newGeom = makeValid(gc.getGeometryN(i).toText(), SRID);
        if ((null != newGeom) && !newGeom.isEmpty()) {
          // A comma is added only when something already follows the opening "( ", so members A
          // and B give "GEOMETRYCOLLECTION( A,B)" and an empty input gives "GEOMETRYCOLLECTION(
          // )".
          if (!newGC.endsWith("( ")) {
            newGC += ",";
          }
          newGC += newGeom;
        }
      }
      newGC += ")";
      GISObject tObject = GISObjectFactory.createGISObject(newGC, this, SRID);
      // The rebuilt text must still parse as a collection, or the cast below would fail, so any
      // other type is turned into an exception.
      if (tObject.getType() != GISObject.GISObjectType.geometrycollection) {
        throw new GISObjectException("Corrected GeometryCollection is no longer a GeometryCollection.  Please review your input shape and restructure.");
      }
      ret_val = (GIS_GeometryCollection) tObject;
    }
    return ret_val;
  }

  @Override
  public GIS_GeometryCollection makeValidGeometry(GeometryCollection gc) throws GISObjectException {
    GIS_GeometryCollection ret_val = null;
    if (null != gc) {
      String newGC = "GEOMETRYCOLLECTION( ";
      int SRID = 4326;
      for (int i = 0; i < gc.getNumGeometries(); i++) {
        SRID = gc.getGeometryN(i).getSRID();
        String newGeom = makeValidGeometry(gc.getGeometryN(i).toText(), SRID);
        if ((null != newGeom) && !newGeom.isEmpty()) {
          if (!newGC.endsWith("( ")) {
            newGC += ",";
          }
          newGC += newGeom;
        }
      }
      newGC += ")";
      GISObject tObject = GISObjectFactory.createGISObject(newGC, this, SRID);
      if (tObject.getType() != GISObject.GISObjectType.geometrycollection) {
        throw new GISObjectException("Corrected GeometryCollection is no longer a GeometryCollection.  Please review your input shape and restructure.");
      }
      ret_val = (GIS_GeometryCollection) tObject;
    }
    return ret_val;
  }

  @Override
  public GIS_GeometryCollection makeValid(GIS_GeometryCollection object) throws GISObjectException {
    GIS_GeometryCollection ret_val = null;
    if (null != object) {
      // Accepts only collection objects, unlike makeValid(GISObject), which refuses them.
      if (object.getType() != GISObject.GISObjectType.geometrycollection) {
        throw new GISObjectException("Called makeValidGeometry without a GeometryCollection.  This function requires a GeometryCollection GISObject.");
      }
      // An object without geometry yields null rather than an empty collection.
      if (null != object.getGeometry()) {
        String newGC = "GEOMETRYCOLLECTION( ";
        GeometryCollection gc = (GeometryCollection) object.getGeometry();
        int SRID = object.getGeometry().getSRID();
        for (int i = 0; i < gc.getNumGeometries(); i++) {
          String newGeom = makeValid(gc.getGeometryN(i).toText(), SRID);
          if ((null != newGeom) && !newGeom.isEmpty()) {
            if (!newGC.endsWith("( ")) {
              newGC += ",";
            }
            newGC += newGeom;
          }
        }
        newGC += ")";
        GISObject tObject = GISObjectFactory.createGISObject(newGC, this, SRID);
        if (tObject.getType() != GISObject.GISObjectType.geometrycollection) {
          throw new GISObjectException("Corrected GeometryCollection is no longer a GeometryCollection.  Please review your input shape and restructure.");
        }
        ret_val = (GIS_GeometryCollection) tObject;
      }
    }
    return ret_val;
  }

  @Override
  public GIS_GeometryCollection makeValidGeometry(GIS_GeometryCollection object) throws GISObjectException {
    GIS_GeometryCollection ret_val = null;
    if (null != object) {
      if (object.getType() != GISObject.GISObjectType.geometrycollection) {
        throw new GISObjectException("Called makeValidGeometry without a GeometryCollection.  This function requires a GeometryCollection GISObject.");
      }
      if (null != object.getGeometry()) {
        String newGC = "GEOMETRYCOLLECTION( ";
        GeometryCollection gc = (GeometryCollection) object.getGeometry();
        int SRID = object.getGeometry().getSRID();
        for (int i = 0; i < gc.getNumGeometries(); i++) {
          String newGeom = makeValidGeometry(gc.getGeometryN(i).toText(), SRID);
          if ((null != newGeom) && !newGeom.isEmpty()) {
            if (!newGC.endsWith("( ")) {
              newGC += ",";
            }
            newGC += newGeom;
          }
        }
        newGC += ")";
        GISObject tObject = GISObjectFactory.createGISObject(newGC, this, SRID);
        if (tObject.getType() != GISObject.GISObjectType.geometrycollection) {
          throw new GISObjectException("Corrected GeometryCollection is no longer a GeometryCollection.  Please review your input shape and restructure.");
        }
        ret_val = (GIS_GeometryCollection) tObject;
      }
    }
    return ret_val;
  }

  @Override
  public boolean isSQLValidGeometry(GISObject object) throws GISObjectException {
    if ((null != object) && (null != object.getGeometry())) {
      return isSQLValidGeometry(object.toWKT(), object.getGeometry().getSRID());
    }
    return false;
  }

  @Override
  public boolean isSQLValidGeography(GISObject object) throws GISObjectException {
    if ((null != object) && (null != object.getGeometry())) {
      return isSQLValidGeography(object.toWKT(), object.getGeometry().getSRID());
    }
    return false;
  }

  @Override
  public boolean overlaps(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    boolean ret_val = false;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geometry::STGeomFromText('" + gisObject1.toWKT() + "', 4326).MakeValid().STOverlaps(geometry::STGeomFromText('" + gisObject2.toWKT() + "', 4326)) as bOverlaps;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getBoolean("bOverlaps");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot test if the first GIS object overlaps the second: ", ex);
      }
    } else
      throw new GISObjectException("Attempting to test if the first object overlaps the second using an invalid GIS Object. ");
    return ret_val;
  }

  @Override
  public boolean touches(final GISObject gisObject1, final GISObject gisObject2) throws GISObjectException {
    boolean ret_val = false;
    if ((null != gisObject1) && (null != gisObject2) && gisObject1.isValid() && gisObject2.isValid()) {
      try (Statement statement = conn.createStatement()) {
        String query = "SELECT "
                + "geometry::STGeomFromText('" + gisObject1.toWKT() + "', 4326).MakeValid().STTouches(geometry::STGeomFromText('" + gisObject2.toWKT() + "', 4326)) as bTouches;";
        ResultSet results = statement.executeQuery(query);
        if (results.next())
          ret_val = results.getBoolean("bTouches");
      } catch (SQLException ex) {
        throw new GISObjectException("Cannot test if the first GIS object touches the second: ", ex);
      }
    } else
    throw new GISObjectException("Attempting to test if the first GIS object touches the second using an invalid GIS Object. ");
    return ret_val;
  }
  
}
