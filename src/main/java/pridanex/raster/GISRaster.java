package pridanex.raster;

import com.vividsolutions.jts.algorithm.locate.IndexedPointInAreaLocator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Location;
import com.vividsolutions.jts.geom.Point;

import pridanex.GISObject;
import pridanex.GISObjectException;
import pridanex.raster.interpolation.InterpolationMethodDouble;
import pridanex.raster.interpolation.InterpolationMethodResult;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;

import org.geotools.coverage.grid.GridCoordinates2D;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.InvalidGridGeometryException;
import org.geotools.data.DataSourceException;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.geometry.DirectPosition2D;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.referencing.CRS;
import org.opengis.geometry.MismatchedDimensionException;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.TransformException;

/**
 * Interface for the GeoTools GeoTiffReader and GridCoverage2D that is intended
 * to provide the simplified read-only access to the regularly spaced raster grid
 * of data used in the automation system.  Below is a list of functionality
 * provided by this object.  GeoTiff was chosen since it is an open standard
 * that is suppported (documented and read/written) by many
 * commercial and open source object systems.<p>
 *
 *    *    Read GeoTiff Raster files<br>
 *    *    obtain pixel values for a given lat/lng<br>
 *    *    convert a lat/lng to the corresponding raster pixel grid coordinates<br>
 *    *    provide the NO Data value to identify voids or spaces in raster data files<br>
 *    *    identify if a point is contained in the raster file bounds<br>
 *    <p>
 *
 * <A HREF="http://geotools.org/tutorial/geotiff/geotiff-display.html">Display Raster Tutorial</A>
 * <A HREF="http://svn.osgeo.org/geotools/tags/rel_2.0.1/wiki/docs/tutorial/geotiff/geotiff-display.html">Older Version of Tutorial</A>
 *
 */
public class GISRaster {

   /**
    * GeoTiff reader to access data
    */
   private final GridCoverage2D grid;
   
   /**
    * The actual raster data of floating point objects
    */
   private final Raster gridData;
   
   /**
    * No data value for that raster file (e.g. missing or unavailable value)
    */
   private double noDataValue = Double.NaN;
   
   /**
    * Constructor to initialize GeoTiff reader with the raster file
    * to open and define the grid coordinates to access pixels in data
    * @param fileTIFF file path to GeoTiff file to read in as raster data
    */
   public GISRaster( String fileTIFF ) throws DataSourceException, IOException {


      GeoTiffReader reader = new GeoTiffReader( new File( fileTIFF ) );
      // The nodata value comes from the file metadata and is read before the coverage itself.
      noDataValue = reader.getMetadata().getNoData();
      // A null parameter array reads the whole coverage with the reader's defaults.
      grid = (GridCoverage2D) reader.read(null);
      // getData copies the full image into one Raster, so later pixel lookups read memory, not the
      // file.
      gridData = grid.getRenderedImage().getData();
      reader.dispose();
   }  
      
   /**
    * Constructor to initialize GeoTiff reader with the raster file
    * to open and define the grid coordinates to access pixels in data
    * @param fileTIFF file to GeoTiff file to read in as raster data
    */
   public GISRaster( File fileTIFF ) throws DataSourceException, IOException {


      GeoTiffReader reader = new GeoTiffReader( fileTIFF );
      // Same steps and order as the String constructor.
      noDataValue = reader.getMetadata().getNoData();
      grid = (GridCoverage2D) reader.read(null);
      gridData = grid.getRenderedImage().getData();
      reader.dispose();
   }  
         
   /**
    * Constructor to initialize GeoTiff reader with the raster file
    * to open and define the grid coordinates to access pixels in data
    * @param fileURI URI to GeoTiff file to read in as raster data
    */
   public GISRaster( URI fileURI ) throws DataSourceException, IOException {


      GeoTiffReader reader = new GeoTiffReader( fileURI );
      // Same steps and order as the String constructor.
      noDataValue = reader.getMetadata().getNoData();
      grid = (GridCoverage2D) reader.read(null);
      gridData = grid.getRenderedImage().getData();
      reader.dispose();
   }

   /**
    * Constructor to copy a given raster into a new pointer / reference
    * @param raster Raster object to copy
    * @param rasterEnvelope Envelope defining the raster area
    * @param noDataValue Value defining no data in the raster
    */
   public GISRaster( Raster raster, ReferencedEnvelope rasterEnvelope, double noDataValue ) {
      GridCoverageFactory gcFactory = new GridCoverageFactory();
      this.noDataValue = noDataValue;
      // The coverage is backed by a new writable raster with the same size, layout and values as
      // the given one, placed over rasterEnvelope.
      WritableRaster copy = raster.createCompatibleWritableRaster(raster.getWidth(), raster.getHeight());
      copy.setRect(-raster.getMinX(), -raster.getMinY(), raster);
      grid = gcFactory.create("raster copy", copy, rasterEnvelope);
      gridData = grid.getRenderedImage().getData();      
   }
   
   
   /**
    * Relative comparison: the two values match when d1/d2 lies within 0.00001 of 1. For example,
    * -9999 against -9999.05 gives a ratio of about 0.999995, so they match; -9999 against -9998
    * gives about 1.0001, so they do not. Equal values always match, so a zero nodata value matches
    * zero, while zero against any other value never does.
    */
   private boolean isBigEqual(double d1, double d2) {
      double d = d1/d2;
      return d1 == d2 || Math.abs(d - 1) < 0.00001; 
   }
   /**
    * Method to return the value used to define no data, missing data, or voids in
    * the tiff file
    * @return Missing or no data value for the tiff file
    */
   public double getNoDataValue() {
      return this.noDataValue;
   }

   /**
    * Method used to return a simple interpolated sample for the requested polygon
    * data.  The method will currently search for all non-zero, non nodata values
    * cells and perform a simple interpolation method on this data using the passed
    * object.  Future versions should add an option to provide more advanced forms
    * of interpolation (bilinear, bicubic, etc.)
    *
    *
    * @param gisObject GIS polygon object with centriod to retrieve pixel values for
    * @param interpolationMethod method used to combine the pixel values found in the object
    * @param searchOutside whether to search outside the object when nothing was found inside
    * @param maxOutsideDistance maximum number of pixels to search outside the object
    * @return interpolated value and the name of the method that produced it
    */
   public InterpolationMethodResult interpolatedPixelValue( GISObject gisObject, InterpolationMethodDouble interpolationMethod, 
           boolean searchOutside, int maxOutsideDistance )
       throws GISObjectException, FactoryException, MismatchedDimensionException, TransformException  {
      InterpolationMethodResult<Double> ret_val = new InterpolationMethodResult<>();
      // The result stays the nodata value when no method is given or nothing valid is found. A
      // null method also leaves methodName null.
      ret_val.value=noDataValue;
      ret_val.methodName = (null != interpolationMethod) ? interpolationMethod.getName() : null;
      double total = 0;
      
      // The grid conversion below overwrites coordinates in place, so it works on the envelope of
      // a clone and the caller's geometry keeps its world coordinates. Because only the envelope
      // is converted, the locator tests grid points against the bounding rectangle, so every cell
      // of that rectangle counts as inside or on the line.
      Geometry boundaryGeometry = (Geometry)(gisObject.getGeometry()).clone();
      boundaryGeometry = boundaryGeometry.getEnvelope();
      //Transform this geometry to the raster grid - for the purpose, it converts
      //everything to the grid.
      //While on the one hand, this speeds up the opeation because now we don't have 
      //to use  GIS calls, on the other hand, it does leave room for error b/c
      //if the raster grid precision is off, our calculations aren't going to be
      //spot-on.
      if ( null != interpolationMethod ) {
         transformToRasterGrid( boundaryGeometry );

         Envelope objectEnvelope = boundaryGeometry.getEnvelopeInternal();
         GridCoordinates2D topLeft = new GridCoordinates2D();
         // The casts truncate toward zero, so fractional grid values are cut off, not rounded.
         topLeft.y = (int)objectEnvelope.getMinY();
         topLeft.x = (int)objectEnvelope.getMinX();
         int width = (int)objectEnvelope.getWidth();
         int height = (int)objectEnvelope.getHeight();
         IndexedPointInAreaLocator pointLocator = new IndexedPointInAreaLocator(boundaryGeometry);
         Coordinate coordinate = new Coordinate();


         GridCoordinates2D testCoordinate = new GridCoordinates2D();
         //Itterate over the raster area.  Could probably use the rasterData, but
         //the object just seems better.
         for (testCoordinate.x=topLeft.x;testCoordinate.x<=topLeft.x+width; testCoordinate.x++) {
             for (testCoordinate.y=topLeft.y;testCoordinate.y<=topLeft.y+height; testCoordinate.y++) {
                // Cells outside the raster come back as noDataValue and are then dropped by
                // isNoData.
                double pixel_value = pixelValue(testCoordinate,noDataValue);
                //If value is not a valid pixel, just continue
               if (isNoData(pixel_value)) continue;//No need to test this point.
                //We need to know if this pixel value is in the polygon or
                //only in the bounding envelope, so test where the grid point
                //falls relative to the object.
                coordinate.x = testCoordinate.x;
                coordinate.y = testCoordinate.y;
                int location = pointLocator.locate(coordinate);

                   //If it is in or on the line, add it to the interpolation
                    if (Location.INTERIOR == location || Location.BOUNDARY == location) {
                      interpolationMethod.insertValue(pixel_value);
                    }
             }
         }
         //Then we interpolate it based on the selected method
         ret_val.value = interpolationMethod.interpolate(noDataValue);
      

         //If we didn't find any data within the polygon and the caller tells us to
         //search outside, we'll do that
         if (searchOutside && this.isNoData(ret_val.value)) {
            // A zero or negative distance skips the outward search and keeps the nodata result.
            if (maxOutsideDistance>0) {
                //This implements a simple spiral search out from the outer loop of 
                //the polygon.  I'd like to be able to use the envelope for this, but
                //Our image has lots of spots where the envelope has NO DATA values and 
                //I can't figure out a good algorithm to just search the non-GIS objects
                //This will come back and bite me with poor efficiency in unregular objects
                //(e.g. snake-like lakes, etc.)
                int spiral[][] = {{1,1},{1,1},{1,-1},{-1,1}};
                // Drops the values gathered in the inside pass. The spiral result is assigned
                // directly and is not interpolated.
                interpolationMethod.clear();//Clear out the old interpolation data
                int startX = topLeft.x;
                int startY = topLeft.y;
                boolean foundIt = false;
                
                //Loop over spiral distances from the object and search those points
                for (int distance=0; distance<=maxOutsideDistance && !foundIt; distance++) {
                    if (distance>0) { startX--; startY--; width+=2; height+=2; }
                    //set up the search envelope
                    int endX[][]={{startX,startX},
                                {startX,width+startX},
                                {width+startX,width+startX},
                                {width+startX,startX}};
                    int endY[][]={{startY,height+startY},
                                {height+startY,height+startY},
                                {height+startY,startY},
                                {startY,startY}};
                    //Walk the compass points (N,E,S,W), basically the bounding envelope of
                    //the polygon, looking for pixels.
                    for (int compass=0;compass<4 && !foundIt;compass++) {
                        for (int x=endX[compass][0]; (spiral[compass][0]<0 ? x>=endX[compass][1]:x<=endX[compass][1])  && !foundIt; x+=spiral[compass][0]) {
                            for (int y=endY[compass][0]; (spiral[compass][1]<0 ? y>=endY[compass][1]:y<=endY[compass][1]) && !foundIt; y+=spiral[compass][1]) {
                                     testCoordinate.x = x;
                                     testCoordinate.y = y; 

                                     double pixel_value = pixelValue(testCoordinate,noDataValue);
                                     //if the value collected is not a pixel value, we don't want it
                                     if (isNoData(pixel_value)) continue;
                                     
                                     coordinate.x = testCoordinate.x;
                                     coordinate.y = testCoordinate.y;
                                     int location = pointLocator.locate(coordinate);
                                     // Only pixels the locator puts outside the area are taken.
                                     // The first valid one ends every loop through foundIt and
                                     // replaces the method name.
                                     if (Location.EXTERIOR == location) {
                                        //The first valid pixel outside the object is taken as the result
                                        ret_val.value = pixel_value;
                                        ret_val.methodName="Sprial Search";
                                        foundIt=true;
                                     }
                            }
                        }
                    }
                }
            }
         }
      }
      return ret_val;      
   }
   
   /**
    * Basic histogram generation for this raster, return Hash mapping the arrangement of
    * values
    * @return Hash containing a mapping of raster values to the number of pixels with that value
    */
   public HashMap<Double,Integer> createRasterHistogram() throws GISObjectException {
      HashMap<Double,Integer> values = new HashMap<>();

      GridCoordinates2D testCoordinate = new GridCoordinates2D();
      // The bounds may start away from zero, as with a clipped child. The loops stay inside them,
      // so pixelValue never throws here.
      Rectangle bounds = gridData.getBounds();
      //Itterate over the raster area. Using both the bounds and the data probably
      //a bit overkill
      for (int i=bounds.x;i<bounds.x+bounds.width; i++) {
          for (int j=bounds.y;j<bounds.y+bounds.height; j++) {
              testCoordinate.x = i;
              testCoordinate.y = j;
             double pixel = pixelValue(testCoordinate);
             //If value is not a valid pixel, just continue
            if (isNoData(pixel)) continue;
            // Counts are keyed on the exact double value: a value of 1.5 seen three times maps to
            // 3.
            int count=1;
            if (values.containsKey(pixel)) {
                count = values.get(pixel)+1;
            }
            values.put(pixel, count);
          }
      }
      
      return values;
   }
   
   /**
    * Method used to clip the object to a specific GISObject area.  
    * 
    * There are no tests to determine whether the GISObject is contained in the GISRaster. Any clipping efforts 
    * that exceed the bounds of the GISRaster should result in a return with all NoData values.
    * 
    * @param gisObject  GISObject to clip the geometry to
    * @return GISRaster of the raster grid covering the envelope of the GISObject
    */
   public GISRaster clip(GISObject gisObject)
           throws GISObjectException
   {
      //Convert the corners of the object envelope to raster grid coordinates
      Envelope objectEnvelope = gisObject.getGeometry().getBoundary().getEnvelopeInternal();
      GridCoordinates2D topLeft = transformToRasterGrid(objectEnvelope.getMinY(), objectEnvelope.getMinX(),gisObject.getGeometry().getSRID());
      GridCoordinates2D bottomRight = transformToRasterGrid(objectEnvelope.getMaxY(),objectEnvelope.getMaxX(),gisObject.getGeometry().getSRID());
      // Math.abs makes the order of the two corners irrelevant, since a larger latitude can map to
      // a smaller row. For example, rows 40 and 25 give a height of 15.
      int width=Math.abs(bottomRight.x-topLeft.x), height = Math.abs(bottomRight.y-topLeft.y);
      
      //If it is the exact abscissa or ordinate, give it a width or height of 1
      if (width==0) width=1;
      if (height==0) height=1;
      // The child uses the parent's coordinates as its own origin, so grid coordinates computed
      // against this raster stay valid in the child.
      int minX=Math.min(topLeft.x,bottomRight.x), minY=Math.min(topLeft.y,bottomRight.y);
      Raster newRaster=gridData.createChild(minX,minY,width,height,minX,minY,null);

      // The envelope is the world area of the child's cells.
      ReferencedEnvelope rEnvelope = new ReferencedEnvelope(this.grid.getGridGeometry().gridToWorld(new GridEnvelope2D(newRaster.getBounds())), this.grid.getCoordinateReferenceSystem2D()); 
      GISRaster ret_val = new GISRaster(newRaster,rEnvelope,this.getNoDataValue());
      return ret_val;    
   }
   
   
   /**
    * Method used to clip the object to a specific boundary area.  
    * 
    * There are no tests to determine whether the Bounding Rectangle is contained in the GISRaster. Any clipping efforts 
    * that exceed the bounds of the GISRaster should result in a return with all NoData values.

    * @param bounds  Rectangle defining the area of the desired clip
    * @param noDataValue Specified value for no data in the clipped object
    * @return GISRaster of the raster grid, defined by the bounds, and with an 
    *         open plane of specified value as the underlying GridCoverage
    */
   public GISRaster clip( Rectangle2D.Double bounds, double noDataValue )
           throws GISObjectException {

      //Transform the values for the bounds from master coordinate system to 
      //the grid coordinate system
      GridCoordinates2D topLeft = transformToRasterGrid(bounds.getY(),bounds.getX());
      GridCoordinates2D bottomRight = transformToRasterGrid(bounds.getMaxY(),bounds.getMaxX());

      int width=Math.abs(bottomRight.x-topLeft.x);
      int height = Math.abs(bottomRight.y-topLeft.y);
      int minX=Math.min(topLeft.x,bottomRight.x), minY=Math.min(topLeft.y,bottomRight.y);
      
      //Create the new raster from the original raster
      Raster newRaster=gridData.createChild(minX,minY,width,height,minX,minY,null);
      
      // The envelope is the world area of the child's cells.
      ReferencedEnvelope rEnvelope = new ReferencedEnvelope(this.grid.getGridGeometry().gridToWorld(new GridEnvelope2D(newRaster.getBounds())), this.grid.getCoordinateReferenceSystem2D()); 
      GISRaster ret_val = new GISRaster(newRaster,rEnvelope,noDataValue);
      return ret_val;
      
   }
   
   /**
    * Determines if a given lat/lng coordinates are contained within the bounds
    * of the TIFF file
    * @param latitude in decimal degrees
    * @param longitude in decimal degrees
    * @return TRUE if that lat/lng represents a pixel in the TIFF file, FALSE otherwise
    */
   public boolean contains( double latitude, double longitude )
           throws GISObjectException {
      return contains( transformToRasterGrid(latitude,longitude) );
   }
   /**
    * Method to test if grid coordinate location is contained within the image
    * @param posGrid location coordinates in the image raster
    * @return TRUE if filled, FALSE if not
    */
   public boolean contains( GridCoordinates2D posGrid ) {
      // These bounds are in pixel units, with x as the column and y as the row.
      return gridData.getBounds().contains( posGrid.x, posGrid.y );
   }
   
   /**
    * Method used to indicate if the value provided represents a no data value 
    * from the raster.  This may be impacted by how the raster file handles
    * floating point NaN
    * @param value Value to check for NO DATA response
    * @return TRUE if value describes no data, FALSE otherwise
    */
   public boolean isNoData( double value ) {
       boolean ret_val;
       //Without a nodata value, NaN and zero are treated as no data
       if (Double.isNaN(this.noDataValue)) {
           ret_val = Double.isNaN(value) || (value == 0d);
       } else {
           //We assume that null / Double.NaN is a nodata
           ret_val = true;
           // Once a nodata value is set, a NaN value is always reported as no data, and any other
           // value goes through the relative comparison.
           if (!Double.isNaN(value)) {
               ret_val = this.isBigEqual(this.noDataValue, value);
           }
       } 
       return ret_val;
   }
   /**
    * Extracts the raw pixel value from a given raw grid coordinates
    * @param posGrid raw grid coordinates in the image  for the pixel to be extracted
    * @return pixel value for that grid location
    * @throws GISObjectException when the specified grid coordinates are not contained within that raster image
    */
   public double pixelValue( GridCoordinates2D posGrid )
          throws GISObjectException {
      double pixel[] = new double[1];
      double result[]={0,0};

      // Out-of-bounds lookups throw here and never reach getPixel.
      if (gridData.getBounds().contains( posGrid.x, posGrid.y ))
          result = gridData.getPixel( posGrid.x, posGrid.y, pixel );

      else
         throw new GISObjectException( "Latitude and Longitude specified are not contained within the bounds of that TIFF file." );

      // Only the first sample of the pixel is returned.
      return result[0];
   }
   
   /**
    * Extracts the raw pixel value from a given raw grid coordinates, falling
    * back to a default value when the coordinates are outside the raster
    * @param posGrid raw grid coordinates in the image for the pixel to be extracted
    * @param defaultValue value returned when the coordinates are outside the raster
    * @return pixel value for that grid location, or the default value
    */
   public double pixelValue( GridCoordinates2D posGrid, double defaultValue ) {
       double ret_val;
       try {
           ret_val = pixelValue(posGrid);
       } catch (GISObjectException ex) {
           // An out-of-bounds lookup yields defaultValue instead of an exception.
           ret_val = defaultValue;                   
       }
       return ret_val;
   }
         /**
    * Extracts the pixel value from a given lat/lng coordinates
    * @param latitude in decimal degrees
    * @param longitude in decimal degrees
    * @param srid of the coordinates
    * @return pixel value for that lat/lng
    * @throws GISObjectException when the specified lat/lng is not contained within that raster image
    */
   public double pixelValue( double latitude, double longitude, int srid )
           throws GISObjectException {

      return pixelValue( transformToRasterGrid(latitude,longitude,srid) );
   }
   
   /**
    * Extracts the pixel value from a given lat/lng coordinates, assuming
    * all lat/lngs will come in with EPSG 4326 spatial reference system (SRID)
    * @param latitude in decimal degrees
    * @param longitude in decimal degrees
    * @return pixel value for that lat/lng
    * @throws GISObjectException when the specified lat/lng is not contained within that raster image
    */
   public double pixelValue( double latitude, double longitude )
           throws GISObjectException {
      return pixelValue( transformToRasterGrid(latitude,longitude) );
   }

   /**
   * Transforms a given lat/lng to the equivalent raster grid in the image using the
    * default Spatial Reference ID (EPSG) of 4326 aka WGS 1984.
   * @param latitude in decimal degrees
   * @param longitude in decimal degrees
   * @return GridCoordinates2D object specifying the raster coorindates for the given lat/lng
   */
   public GridCoordinates2D transformToRasterGrid( double latitude, double longitude ) 
          throws GISObjectException 
   {
      //EPSG 4326 aka WGS84 Lat/Lng System
      return transformToRasterGrid( latitude, longitude, 4326 );
   }



   /**
   * Transforms a given lat/lng to the equivalent raster grid in the image using the
    * specified Spatial Reference ID (EPSG)
   * @param centroid JTS Point with coordinates and the defined SRID for conversion to raster grid coordinates
   * @return GridCoordinates2D object specifying the raster coorindates for the given lat/lng
   * @throws pridanex.GISObjectException thown when there is a problem decoding the CRS or with transforming the coordinates
   */
   public GridCoordinates2D transformToRasterGrid( Point centroid )
          throws GISObjectException {
      // Transform the target location into grid space
      Coordinate coordinate;

      coordinate = centroid.getCoordinate();
      // In JTS x is longitude and y is latitude, so they are passed in latitude, longitude order.
      GridCoordinates2D ret_val = transformToRasterGrid( coordinate.y, coordinate.x, centroid.getSRID() );
      return ret_val;
   }

   /**
    * Method to convert a given polygon to the raster coordinate system.
    * DO NOT CHAIN THIS METHOD it converts by side effects not computed values
    * @param geometry geometry to convert to the raster grid coordinate system by side effect
    * @throws GISObjectException thrown when there is a problem decoding the CRS or with transforming the coordinates
    */
   public void transformToRasterGrid( Geometry geometry ) 
          throws GISObjectException
   {
         // Every coordinate is converted with the one SRID of the geometry.
         int SRID = geometry.getSRID();
         Coordinate[] coordinates = geometry.getCoordinates();
         for ( int i = 0; i < coordinates.length ; i++ ) {
            // Transform the target location into grid space
            GridCoordinates2D newCoordinate = transformToRasterGrid( coordinates[i].y, coordinates[i].x, SRID );
            coordinates[i].x = newCoordinate.x;
            coordinates[i].y = newCoordinate.y;
         }
   }

   /**
   * Transforms a given lat/lng to the equivalent raster grid in the image
   * @param latitude in decimal degrees
   * @param longitude in decimal degrees
   * @param srid of the coordinates
   * @return GridCoordinates2D object specifying the raster coorindates for the given lat/lng
   * @throws pridanex.GISObjectException thown when there is a problem decoding the CRS or with transforming the coordinates
   */
   public GridCoordinates2D transformToRasterGrid( double latitude, double longitude, int srid ) 
          throws GISObjectException
   {
      GridCoordinates2D ret_val = null;
      try {

          /**
           * If prepraring to develop this raster class for something other than
           * latitude / longitude data sources then something more elegant for this
           * process will be required.
           *
           * Perhaps this would be done in the constructor, either with a local
           * variable assignment or creation of an Object to read data inputs
           * and compute the proper coordinates for that data source.  Currently,
           * its just decoding the SRID specified in the geometry which is intended
           * to  identify the appropriate coordinate reference system to be used
           * in projecting the coordinates.
           */

          //SRID / EPSG is the coordinate reference system (CRS) for the lat/lng
          //provided.  We must tell the GeoTools API in order for it to convert
          //that coordinate to the proper raster grid coordinate.  In general,
          //we should assume our raster data is using EPSG4326 if nothing else
          //is specified since all our single point locations within the
          //automation use this CRS for descriting location data.
         CoordinateReferenceSystem src = CRS.decode( "EPSG:" + srid );

          //The grid geometry converts from world coordinates to raster coordinates.
         GridGeometry2D gg = grid.getGridGeometry();
         //The world position <=> raster coordinates
         DirectPosition2D posWorld = new DirectPosition2D( src, latitude, longitude );

         //Transform the world coordinates to the raster grid coordinates
         ret_val = gg.worldToGrid( posWorld );
      } catch ( FactoryException ex ) {
         throw new GISObjectException( "Cannot create transformtaion factory: " + ex.getMessage() );
      } catch ( InvalidGridGeometryException ex ) {
         throw new GISObjectException( "Cannot convert the raster image to a grid geometry: " + ex.getMessage() );
      } catch ( TransformException ex ) {
       	throw new GISObjectException( "Cannot transform that latitude and longitude" +
             " to the raster image CRS or cooridinates: " + ex.getMessage() );
      }
      return ret_val;
   }
   
}
