/*
 * Stand-in for SQL Server's geometry and geography instances. geometry is planar, JTS directly.
 * geography is longitude/latitude on a sphere: it measures and buffers in metres in a local
 * equirectangular projection centred on the envelope centre, and a polygon whose exterior ring
 * runs clockwise is flagged as covering the rest of the globe.
 */
package sqlserver;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.Polygonal;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.polygonize.Polygonizer;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashSet;

class Spatial {

    static final double RADIUS = 6371008.8;

    private final Geometry geometry;
    private final boolean geography;
    /** A geography whose region is everything outside geometry. */
    private final boolean flagged;

    /**
     * Any SRID is taken here, while SQL Server rejects a geography whose SRID is not one of its
     * spatial reference systems.
     */
    Spatial(String wkt, int srid, boolean geography) throws SQLException {
        try {
            geometry = new WKTReader(new GeometryFactory(new PrecisionModel(), srid)).read(wkt);
        } catch (ParseException ex) {
            throw new SQLException("Cannot read the well known text: " + ex.getMessage(), ex);
        }
        this.geography = geography;
        for (Coordinate c : geometry.getCoordinates()) {
            if (geography && Math.abs(c.y) > 90) throw new SQLException("Latitude values must be between -90 and 90 degrees.");
        }
        boolean clockwise = false;
        for (int i = 0; i < geometry.getNumGeometries(); i++) {
            if (geometry.getGeometryN(i) instanceof Polygon) {
                clockwise = !CGAlgorithms.isCCW(((Polygon) geometry.getGeometryN(i)).getExteriorRing().getCoordinates());
                break;
            }
        }
        flagged = geography && clockwise;
    }

    private Spatial(Geometry geometry, boolean geography, boolean flagged) {
        this.geometry = geometry;
        this.geography = geography;
        this.flagged = flagged;
    }

    Object call(String method, Object argument) throws SQLException {
        // SRIDs are never compared here, whereas SQL Server gives NULL from a method whose two
        // instances have different SRIDs.
        Spatial other = argument instanceof Spatial ? (Spatial) argument : null;
        switch (method) {
            case "MakeValid": return geometry.isValid() ? this : new Spatial(geometry instanceof Polygonal ? repair(geometry) : geometry.buffer(0), geography, flagged);
            case "STIsValid": return geometry.isValid() && (!geography || Arrays.stream(geometry.getCoordinates()).allMatch(c -> Math.abs(c.x) <= 180));
            case "STAsText": return (geography ? orient(geometry, !flagged) : geometry).toText();
            case "STContains": return flat(geometry).contains(flat(other.geometry));
            case "STOverlaps": return flat(geometry).overlaps(flat(other.geometry));
            case "STTouches": return flat(geometry).touches(flat(other.geometry));
            case "STIntersects": return flat(geometry).intersects(flat(other.geometry));
            case "STIntersection": return intersection(other);
            case "STUnion": return reoriented().intersection(other.reoriented()).reoriented();
            case "STDifference": return intersection(other.reoriented());
            case "STBuffer": {
                double distance = ((Number) argument).doubleValue();
                if (!geography) return new Spatial(geometry.buffer(distance), false, false);
                Coordinate centre = geometry.getEnvelopeInternal().centre();
                return new Spatial(project(project(geometry, centre, false).buffer(flagged ? -distance : distance), centre, true), true, flagged);
            }
            case "STDistance": {
                if (!geography) return geometry.distance(other.geometry);
                Envelope both = new Envelope(geometry.getEnvelopeInternal());
                both.expandToInclude(other.geometry.getEnvelopeInternal());
                return project(geometry, both.centre(), false).distance(project(other.geometry, both.centre(), false));
            }
            case "STLength": return geography ? project(geometry, geometry.getEnvelopeInternal().centre(), false).getLength() : geometry.getLength();
            case "STArea": {
                if (!geography) return geometry.getArea();
                double area = project(geometry, geometry.getEnvelopeInternal().centre(), false).getArea();
                return flagged ? 4 * Math.PI * RADIUS * RADIUS - area : area;
            }
            case "EnvelopeCenter": {
                double[] v = centre();
                return new Spatial(geometry.getFactory().createPoint(new Coordinate(Math.toDegrees(Math.atan2(v[1], v[0])), Math.toDegrees(Math.asin(v[2])))), true, false);
            }
            case "EnvelopeAngle": {
                double[] v = centre();
                double angle = 0;
                for (Coordinate c : geometry.getCoordinates()) {
                    double[] u = unit(c);
                    angle = Math.max(angle, Math.toDegrees(Math.acos(Math.min(1, v[0] * u[0] + v[1] * u[1] + v[2] * u[2]))));
                }
                return flagged ? 180.0 : angle;
            }
            case "ReorientObject": return new Spatial(geometry, geography, !flagged);
            // Lat and Long of a non-point fail here with a cast error, which Query turns into an
            // SQLException; SQL Server returns NULL for them.
            case "Lat": return ((Point) geometry).getY();
            case "Long": return ((Point) geometry).getX();
            default: throw new SQLException("Could not find method '" + method + "' for type '" + (geography ? "geography" : "geometry") + "'.");
        }
    }

    /** Overlay of two regions, either of which may be the complement of its geometry. */
    private Spatial intersection(Spatial other) {
        Geometry a = flat(geometry), b = flat(other.geometry);
        if (!flagged && !other.flagged) return new Spatial(a.intersection(b), geography, false);
        if (!flagged) return new Spatial(a.difference(b), geography, false);
        if (!other.flagged) return new Spatial(b.difference(a), geography, false);
        return new Spatial(a.union(b), geography, true);
    }

    /** Each polygon as the faces of its shell less those of its holes, every lobe kept, joined by union. */
    private static Geometry repair(Geometry polygonal) {
        Geometry[] parts = new Geometry[polygonal.getNumGeometries()];
        for (int i = 0; i < parts.length; i++) {
            Polygon polygon = (Polygon) polygonal.getGeometryN(i);
            parts[i] = faces(polygon.getExteriorRing());
            for (int j = 0; j < polygon.getNumInteriorRing(); j++) parts[i] = parts[i].difference(faces(polygon.getInteriorRingN(j)));
        }
        return polygonal.getFactory().createGeometryCollection(parts).union();
    }

    /** The faces that a ring encloses, noded where it crosses itself. */
    private static Geometry faces(LineString ring) {
        Polygonizer polygonizer = new Polygonizer();
        polygonizer.add(ring.getFactory().createLineString(ring.getCoordinates()).union());
        return ring.getFactory().buildGeometry(polygonizer.getPolygons()).union();
    }

    /** The complement; for geometry, only a step inside STUnion and STDifference. */
    private Spatial reoriented() {
        return new Spatial(geometry, geography, !flagged);
    }

    private static Geometry flat(Geometry geometry) {
        return "GeometryCollection".equals(geometry.getGeometryType()) ? geometry.union() : geometry;
    }

    /** Normalised mean of the unit vectors of the distinct vertices. */
    private double[] centre() {
        double[] sum = new double[3];
        for (Coordinate c : new LinkedHashSet<>(Arrays.asList(geometry.getCoordinates()))) {
            double[] u = unit(c);
            for (int i = 0; i < 3; i++) sum[i] += u[i];
        }
        double length = Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
        return new double[]{sum[0] / length, sum[1] / length, sum[2] / length};
    }

    private static double[] unit(Coordinate c) {
        double lon = Math.toRadians(c.x), lat = Math.toRadians(c.y);
        return new double[]{Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
    }

    /** Degrees to metres around centre, or back when inverse. */
    private static Geometry project(Geometry geometry, Coordinate centre, boolean inverse) {
        Geometry ret = (Geometry) geometry.clone();
        double y = Math.toRadians(RADIUS), x = y * Math.cos(Math.toRadians(centre.y));
        ret.apply((CoordinateFilter) c -> {
            c.x = inverse ? centre.x + c.x / x : (c.x - centre.x) * x;
            c.y = inverse ? centre.y + c.y / y : (c.y - centre.y) * y;
        });
        ret.geometryChanged();
        return ret;
    }

    /** Exterior rings counter-clockwise and holes clockwise when ccw, the reverse when not. */
    private static Geometry orient(Geometry geometry, boolean ccw) {
        GeometryFactory factory = geometry.getFactory();
        if (geometry instanceof Polygon) {
            Polygon polygon = (Polygon) geometry;
            LinearRing[] holes = new LinearRing[polygon.getNumInteriorRing()];
            for (int i = 0; i < holes.length; i++) holes[i] = ring(polygon.getInteriorRingN(i), !ccw);
            return factory.createPolygon(ring(polygon.getExteriorRing(), ccw), holes);
        }
        if (geometry instanceof MultiPolygon || "GeometryCollection".equals(geometry.getGeometryType())) {
            Geometry[] parts = new Geometry[geometry.getNumGeometries()];
            for (int i = 0; i < parts.length; i++) parts[i] = orient(geometry.getGeometryN(i), ccw);
            return geometry instanceof MultiPolygon ? factory.createMultiPolygon(Arrays.copyOf(parts, parts.length, Polygon[].class)) : factory.createGeometryCollection(parts);
        }
        return geometry;
    }

    private static LinearRing ring(LineString ring, boolean ccw) {
        return (LinearRing) (CGAlgorithms.isCCW(ring.getCoordinates()) == ccw ? ring : ring.reverse());
    }
}
