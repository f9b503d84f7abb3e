/*
 * Stand-in for GeoTools' GeometryJSON, which no registry here serves: GeoJSON geometry text for JTS
 * geometries, parsed with Jettison.
 */
package org.geotools.geojson.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class GeometryJSON {

    private final int decimals;
    private final GeometryFactory factory = new GeometryFactory();

    /** @param decimals the most decimals that a written coordinate keeps */
    public GeometryJSON(int decimals) {
        this.decimals = decimals;
    }

    /** Writes the geometry as GeoJSON to a Writer. */
    public void write(Geometry geometry, Object output) throws IOException {
        ((Writer) output).write(toJSON(geometry));
    }

    /** Reads a GeoJSON geometry given as JSON text or a JSONObject; the result has SRID 0. */
    public Geometry read(Object input) throws IOException {
        try {
            // Any input is turned into text with toString. A JSONObject works because its toString
            // is its JSON, but a Reader, stream or File is not read as GeoTools' GeometryJSON
            // reads them. The write method likewise accepts only a Writer.
            return parse(new JSONObject(input.toString()));
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException("Cannot read that GeoJSON geometry: " + ex.getMessage(), ex);
        }
    }

    private String toJSON(Geometry geometry) {
        String type = geometry instanceof LineString ? "LineString" : geometry.getGeometryType();
        if ("GeometryCollection".equals(type)) {
            StringBuilder members = new StringBuilder();
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                members.append(i > 0 ? "," : "").append(toJSON(geometry.getGeometryN(i)));
            }
            return "{\"type\":\"GeometryCollection\",\"geometries\":[" + members + "]}";
        }
        return "{\"type\":\"" + type + "\",\"coordinates\":" + coordinates(geometry) + "}";
    }

    private String coordinates(Geometry geometry) {
        if (geometry instanceof Point) {
            Coordinate c = geometry.getCoordinate();
            // Only x and y are written; GeoTools also writes a third ordinate when the coordinate
            // has one.
            return "[" + number(c.x) + "," + number(c.y) + "]";
        }
        StringBuilder text = new StringBuilder("[");
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            text.append(coordinates(polygon.getExteriorRing()));
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                text.append(",").append(coordinates(polygon.getInteriorRingN(i)));
            }
        } else if (geometry instanceof LineString) {
            for (int i = 0; i < geometry.getNumPoints(); i++) {
                text.append(i > 0 ? "," : "").append(coordinates(((LineString) geometry).getPointN(i)));
            }
        } else {
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                text.append(i > 0 ? "," : "").append(coordinates(geometry.getGeometryN(i)));
            }
        }
        return text.append("]").toString();
    }

    private String number(double value) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private Geometry parse(JSONObject json) throws JSONException {
        String type = json.getString("type");
        if ("GeometryCollection".equals(type)) {
            JSONArray members = json.getJSONArray("geometries");
            Geometry[] geometries = new Geometry[members.length()];
            for (int i = 0; i < geometries.length; i++) geometries[i] = parse(members.getJSONObject(i));
            return factory.createGeometryCollection(geometries);
        }
        JSONArray c = json.getJSONArray("coordinates");
        switch (type) {
            case "Point": return factory.createPoint(coordinate(c));
            case "LineString": return factory.createLineString(coordinates(c));
            case "Polygon": return polygon(c);
            case "MultiPoint": return factory.createMultiPoint(coordinates(c));
            case "MultiLineString": {
                LineString[] lines = new LineString[c.length()];
                for (int i = 0; i < lines.length; i++) lines[i] = factory.createLineString(coordinates(c.getJSONArray(i)));
                return factory.createMultiLineString(lines);
            }
            case "MultiPolygon": {
                Polygon[] polygons = new Polygon[c.length()];
                for (int i = 0; i < polygons.length; i++) polygons[i] = polygon(c.getJSONArray(i));
                return factory.createMultiPolygon(polygons);
            }
            default: throw new JSONException("Unknown GeoJSON geometry type " + type);
        }
    }

    private Polygon polygon(JSONArray rings) throws JSONException {
        LinearRing[] holes = new LinearRing[rings.length() - 1];
        for (int i = 0; i < holes.length; i++) holes[i] = factory.createLinearRing(coordinates(rings.getJSONArray(i + 1)));
        return factory.createPolygon(factory.createLinearRing(coordinates(rings.getJSONArray(0))), holes);
    }

    private Coordinate[] coordinates(JSONArray positions) throws JSONException {
        Coordinate[] ret = new Coordinate[positions.length()];
        for (int i = 0; i < ret.length; i++) ret[i] = coordinate(positions.getJSONArray(i));
        return ret;
    }

    private Coordinate coordinate(JSONArray position) throws JSONException {
        // Only the first two ordinates are read, so a z value in the GeoJSON is dropped, whereas
        // GeoTools keeps it.
        return new Coordinate(position.getDouble(0), position.getDouble(1));
    }
}
