package pridanex;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import pridanex.db.GISEngine;
import pridanex.vector.GIS_Geometry;
import pridanex.vector.GIS_GeometryCollection;

/**
 * Creates GIS objects from WKT text or JTS geometries.
 */
public class GISObjectFactory {

    /**
     * Number of decimals that the GIS objects keep: their precision model scale is 10 to this power.
     */
    public static int defaultPrecision = 15;

    /**
     * Creates a GIS object from WKT text in SRID 4326.
     *
     * @param wkt well known text of the geometry
     * @param engine engine for the new object, or null
     * @return the new GISObject
     * @throws GISObjectException when the text does not parse
     */
    public static GISObject createGISObject(String wkt, GISEngine engine) throws GISObjectException {
        return createGISObject(wkt, engine, 4326);
    }

    /**
     * Creates a GIS object from WKT text in the given SRID, which the object keeps.
     *
     * @param wkt well known text of the geometry
     * @param engine engine for the new object, or null
     * @param srid spatial reference id of the coordinates
     * @return the new GISObject
     * @throws GISObjectException when the text does not parse
     */
    public static GISObject createGISObject(String wkt, GISEngine engine, int srid) throws GISObjectException {
        GISObject ret_val;
        try {
            ret_val = createGISObject(new WKTReader(new GeometryFactory(new PrecisionModel(), srid)).read(wkt), engine);
        } catch (ParseException | IllegalArgumentException ex) {
            throw new GISObjectException("Cannot read that well known text as a geometry: " + ex.getMessage(), ex);
        }
        ret_val.getGeometry().setSRID(srid);
        return ret_val;
    }

    /**
     * Wraps a JTS geometry: a GeometryCollection as a GIS_GeometryCollection, any other type as a
     * GIS_Geometry.
     *
     * @param geometry JTS geometry to wrap
     * @param engine engine for the new object, or null
     * @return the new GISObject
     * @throws GISObjectException declared for the callers that create objects in one flow
     */
    public static GISObject createGISObject(Geometry geometry, GISEngine engine) throws GISObjectException {
        GISObject ret_val;
        if (null != geometry && geometry.getGeometryType().equals("GeometryCollection")) {
            ret_val = new GIS_GeometryCollection(geometry, engine);
        } else {
            ret_val = new GIS_Geometry(geometry, engine);
        }
        return ret_val;
    }

}
