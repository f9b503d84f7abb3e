/*
 * Tests GISRaster against the small GeoTIFF drawn in the class comment. The tests open it, read
 * pixels by location and by grid cell, map locations to the grid, tell no-data values apart, look
 * up means with an outward search, build histograms and clip. Expected values are read off that
 * grid, with rows counted from the north and columns from the west, and locations are given as
 * latitude then longitude.
 */
package pridanex.raster;

import static org.junit.Assert.*;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.awt.geom.Rectangle2D;
import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.data.DataSourceException;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.junit.Test;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.GISObjectFactory;
import pridanex.raster.interpolation.InterpolationMethodDoubleMean;
import pridanex.raster.interpolation.InterpolationMethodResult;

/**
 * grid.tif: float32, EPSG:4326, 6 columns from longitude 10 to 16 and 5 rows from latitude 25 down
 * to 20, one degree cells, no-data value -9999 (N), read as NaN. Rows from the north:
 * <pre>
 *  1  2  3  4  5  6
 *  7  8  N  N  9 10
 * 11 12  N  N 13 14
 * 15 16 17 18 19 20
 * 21 22 23 24 25  N
 * </pre>
 */
public class GISRasterTest {

    /**
     * This is a relative path, so the tests must run from the project root.
     */
    static final String TIF = "src/test/resources/grid.tif";

    static GISRaster raster() throws Exception {
        return new GISRaster(TIF);
    }

    /** A rectangle from longitude x1 to x2 and latitude y1 to y2. */
    static GISObject box(double x1, double y1, double x2, double y2) throws GISObjectException {
        return GISObjectFactory.createGISObject("POLYGON((" + x1 + " " + y1 + ", " + x2 + " " + y1 + ", " + x2 + " " + y2 + ", " + x1 + " " + y2 + ", " + x1 + " " + y1 + "))", null);
    }

    /**
     * Builds an expected histogram with a count of 1 for each value; a repeated value would still
     * map to 1, so pass only distinct values.
     */
    static HashMap<Double, Integer> histogram(double... values) {
        HashMap<Double, Integer> ret = new HashMap<>();
        for (double value : values) ret.put(value, 1);
        return ret;
    }

    @Test
    public void opensFromPathFileAndUriWithNoData() throws Exception {
        // The path, File and URI constructors read the same file: no-data is -9999, and latitude
        // 23.5 with longitude 11.5 falls in row 1, column 1, which holds 8.
        for (GISRaster r : new GISRaster[]{raster(), new GISRaster(new File(TIF)), new GISRaster(new File(TIF).toURI())}) {
            assertEquals(-9999, r.getNoDataValue(), 0);
            assertEquals(8, r.pixelValue(23.5, 11.5), 0);
        }
    }

    @Test(expected = DataSourceException.class)
    public void refusesAFileThatIsNoGeoTiff() throws Exception {
        new GISRaster("pom.xml");
    }

    @Test
    public void readsPixelsByLocationAndGrid() throws Exception {
        GISRaster r = raster();
        // Latitude 20.5 is row 4 and longitude 14.5 is column 4, which holds 25.
        assertEquals(25, r.pixelValue(20.5, 14.5, 4326), 0);
        // Grid coordinates are column then row: (5, 0) is the north-east cell holding 6, and (6,
        // 0) lies past the last column, so the given default -1 comes back.
        assertEquals(6, r.pixelValue(new GridCoordinates2D(5, 0)), 0);
        assertEquals(-1, r.pixelValue(new GridCoordinates2D(6, 0), -1), 0);
        try {
            r.pixelValue(19.5, 11.5);
            fail("a location south of the raster has no pixel");
        } catch (GISObjectException ex) {
            assertTrue(ex.getMessage().contains("not contained"));
        }
    }

    @Test
    public void convertsLocationsToTheGrid() throws Exception {
        GISRaster r = raster();
        // Latitude 21.5 lies in row 3 and longitude 11.5 in column 1, returned as (1, 3).
        assertEquals(new GridCoordinates2D(1, 3), r.transformToRasterGrid(21.5, 11.5));
        GeometryFactory factory = new GeometryFactory(new PrecisionModel(), 4326);
        assertEquals(new GridCoordinates2D(4, 0), r.transformToRasterGrid(factory.createPoint(new Coordinate(14.9, 24.1))));
        Geometry line = factory.createLineString(new Coordinate[]{new Coordinate(10.5, 24.5), new Coordinate(15.5, 20.5)});
        // The geometry form rewrites the line's own coordinates into grid cells, which the next
        // lines read back.
        r.transformToRasterGrid(line);
        assertEquals(new Coordinate(0, 0), line.getCoordinates()[0]);
        assertEquals(new Coordinate(5, 4), line.getCoordinates()[1]);
        // contains takes latitude first: 25.1 is north of the top edge and 9.9 is west of the left
        // edge.
        assertTrue(r.contains(20.1, 15.9));
        assertFalse(r.contains(25.1, 15.9));
        assertFalse(r.contains(22, 9.9));
    }

    @Test(expected = GISObjectException.class)
    public void refusesAnEpsgCodeThatCannotBeDecoded() throws Exception {
        raster().transformToRasterGrid(21.5, 11.5, 999999);
    }

    @Test
    public void tellsNoDataWithAndWithoutANoDataValue() throws Exception {
        GISRaster r = raster();
        // Row 1, column 2 is no-data, so its pixel value is recognised; -9999.05 also counts as
        // the no-data value, but -9998 does not.
        assertTrue(r.isNoData(r.pixelValue(23.5, 12.5)));
        assertTrue(r.isNoData(-9999.05));
        assertFalse(r.isNoData(-9998));
        assertFalse(r.isNoData(0));
        // With NaN as the clip's no-data value, 0 and NaN count as no-data and -9999 no longer
        // does; with 0 as the value, 0 counts and 1 does not.
        GISRaster none = r.clip(new Rectangle2D.Double(10.5, 22.5, 2, 2), Double.NaN);
        assertTrue(none.isNoData(0));
        assertTrue(none.isNoData(Double.NaN));
        assertFalse(none.isNoData(-9999));
        GISRaster zero = r.clip(new Rectangle2D.Double(10.5, 22.5, 2, 2), 0);
        assertTrue(zero.isNoData(0));
        assertFalse(zero.isNoData(1));
    }

    @Test
    public void interpolatesTheMeanUnderAnObject() throws Exception {
        // The box spans longitudes 10.5 to 11.5 and latitudes 23.5 to 24.5, touching cells 1, 2, 7
        // and 8, so the mean is 18 / 4 = 4.5.
        InterpolationMethodResult result = raster().interpolatedPixelValue(box(10.5, 23.5, 11.5, 24.5), new InterpolationMethodDoubleMean(), true, 3);
        assertEquals(4.5, (Double) result.value, 1e-9);
        assertEquals("Mean", result.methodName);
    }

    @Test
    public void meanMethodUsesItsDefaultWhenEmpty() {
        InterpolationMethodDoubleMean mean = new InterpolationMethodDoubleMean();
        mean.insertValue(2.0);
        mean.insertValue(4.0);
        // The mean of 2 and 4 is 3; after clear there are no values, so the argument -1 is
        // returned.
        assertEquals(3.0, mean.interpolate(-1.0), 0);
        mean.clear();
        assertEquals(-1.0, mean.interpolate(-1.0), 0);
    }

    @Test
    public void searchesOutwardOnlyWhenAskedAndWithinDistance() throws Exception {
        GISRaster r = raster();
        // The box lies in columns 2 and 3 of rows 1 and 2, which are all no-data, so the mean
        // alone finds nothing.
        GISObject inVoid = box(12.2, 22.2, 13.8, 23.8);
        InterpolationMethodResult found = r.interpolatedPixelValue(inVoid, new InterpolationMethodDoubleMean(), true, 2);
        // The outward search returns 2, the value in row 0, column 1, and names itself in
        // methodName.
        assertEquals(2, (Double) found.value, 0);
        assertEquals("Sprial Search", found.methodName);
        // Without the search, or with a distance of 0, the result is the no-data value under the
        // name Mean.
        for (InterpolationMethodResult notFound : new InterpolationMethodResult[]{
                r.interpolatedPixelValue(inVoid, new InterpolationMethodDoubleMean(), false, 2),
                r.interpolatedPixelValue(inVoid, new InterpolationMethodDoubleMean(), true, 0)}) {
            assertEquals(-9999, (Double) notFound.value, 0);
            assertEquals("Mean", notFound.methodName);
        }
        // One value two cells north of the box's cell in a 9x9 raster of no-data over 0..9.
        WritableRaster w = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, 9, 9, 1), null);
        float[] noData = new float[81];
        Arrays.fill(noData, -9999f);
        w.setSamples(0, 0, 9, 9, 0, noData);
        // Column 4, row 2 from the top covers latitudes 6 to 7, while the box below sits in row 4,
        // latitudes 4 to 5.
        w.setSample(4, 2, 0, 42f);
        GISRaster sparse = new GISRaster(w, new ReferencedEnvelope(new Rectangle2D.Double(0, 0, 9, 9), CRS.decode("EPSG:4326")), -9999);
        GISObject inMiddle = box(4.2, 4.2, 4.8, 4.8);
        // Distance 1 stops one row short of the value, and distance 2 reaches it.
        assertEquals(-9999, (Double) sparse.interpolatedPixelValue(inMiddle, new InterpolationMethodDoubleMean(), true, 1).value, 0);
        assertEquals(42, (Double) sparse.interpolatedPixelValue(inMiddle, new InterpolationMethodDoubleMean(), true, 2).value, 0);
    }

    @Test
    public void countsTheValidValues() throws Exception {
        // 30 cells less 5 no-data cells leave 25 distinct values, each counted once.
        HashMap<Double, Integer> all = raster().createRasterHistogram();
        assertEquals(25, all.size());
        assertEquals(Integer.valueOf(1), all.get(25.0));
    }

    @Test
    public void clipsToAnObjectsEnvelope() throws Exception {
        GISRaster r = raster();
        // The box covers columns 0 to 2 and rows 0 to 2; its two no-data cells stay out of the
        // histogram, and the clip keeps the no-data value and the mapping of locations to cells.
        GISRaster clip = r.clip(box(10.5, 21.5, 13.5, 24.5));
        assertEquals(histogram(1, 2, 3, 7, 8, 11, 12), clip.createRasterHistogram());
        assertEquals(-9999, clip.getNoDataValue(), 0);
        assertEquals(8, clip.pixelValue(23.5, 11.5), 0);
        // Longitudes 14.5 to 16 and latitudes 20 to 21.5 cover cells 19, 20 and 25 and one no-data
        // cell.
        assertEquals(histogram(19, 20, 25), r.clip(box(14.5, 20, 16, 21.5)).createRasterHistogram());
    }

    @Test
    public void clipsToARectangle() throws Exception {
        // The 2 by 2 rectangle starting at (10.5, 22.5) yields the four cells 1, 2, 7 and 8.
        GISRaster clip = raster().clip(new Rectangle2D.Double(10.5, 22.5, 2, 2), -9999);
        assertEquals(histogram(1, 2, 7, 8), clip.createRasterHistogram());
        assertEquals(8, clip.pixelValue(23.5, 11.5), 0);
    }
}
