/*
 * Reads a GeoTIFF and prints the pixel at a latitude and longitude, the mean under a polygon, and
 * a sorted histogram of the raster clipped to the polygon. It then gives the same polygon a
 * database engine and prints its area, centroid and a 100 metre buffer. The raster steps need no
 * engine, so the polygon is created without one.
 */
package pridanex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.TreeMap;

import pridanex.db.MsSql;
import pridanex.raster.GISRaster;
import pridanex.raster.interpolation.InterpolationMethodDoubleMean;
import pridanex.raster.interpolation.InterpolationMethodResult;

/**
 * Example, not a test: samples a GeoTIFF at a location and under a polygon, then measures the
 * polygon on SQL Server. Arguments: GeoTIFF path, latitude, longitude, polygon WKT.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        try {
            GISRaster raster = new GISRaster(args[0]);
            double latitude = Double.parseDouble(args[1]), longitude = Double.parseDouble(args[2]);
            System.out.println("Pixel value at " + latitude + ", " + longitude + ": " + raster.pixelValue(latitude, longitude));
            GISObject polygon = GISObjectFactory.createGISObject(args[3], null);
            // True lets the lookup search outward when every cell under the polygon is no-data,
            // and 10 caps the search distance.
            InterpolationMethodResult result = raster.interpolatedPixelValue(polygon, new InterpolationMethodDoubleMean(), true, 10);
            System.out.println("Value under the polygon: " + result.value + " (" + result.methodName + ")");
            System.out.println("Histogram of the clip (value=count): " + new TreeMap<>(raster.clip(polygon).createRasterHistogram()));
            // The try block closes the connection, because an engine built on it does not own it
            // unless setEngineOnwer(true) is called.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlserver://localhost")) {
                polygon.setGISEngine(new MsSql(connection));
                System.out.println("Area in acres: " + polygon.areaInAcres());
                double[] centroid = polygon.getCentroid();
                System.out.println("Centroid (latitude, longitude): " + centroid[0] + ", " + centroid[1]);
                System.out.println("100 m buffer: " + polygon.buffer(100).toWKT());
            }
        } catch (GISObjectException ex) {
            // Only operation failures get this short message and exit status 1; any other
            // exception leaves main with its stack trace.
            System.err.println(ex.getMessage());
            System.exit(1);
        }
    }
}
