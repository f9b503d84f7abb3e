/*
 * Stand-in for GeoTools' GeoTiffReader, which no registry here serves: Apache SIS reads the file.
 */
package org.geotools.gce.geotiff;

import java.io.IOException;

import org.apache.sis.coverage.grid.GridCoverage;
import org.apache.sis.storage.Aggregate;
import org.apache.sis.storage.DataStore;
import org.apache.sis.storage.DataStoreException;
import org.apache.sis.storage.DataStores;
import org.apache.sis.storage.GridCoverageResource;
import org.apache.sis.storage.RasterLoadingStrategy;
import org.apache.sis.storage.Resource;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.data.DataSourceException;
import org.opengis.parameter.GeneralParameterValue;

public class GeoTiffReader {

    private final GridCoverage coverage;

    /** Reads the first image of a GeoTIFF given as a File or a URI. */
    public GeoTiffReader(Object input) throws DataSourceException {
        try (DataStore store = DataStores.open(input)) {
            GridCoverageResource image = null;
            for (Resource component : ((Aggregate) store).components()) {
                if (null == image && component instanceof GridCoverageResource) image = (GridCoverageResource) component;
            }
            if (null == image) throw new DataStoreException("No image in " + input);
            image.setLoadingStrategy(RasterLoadingStrategy.AT_READ_TIME);
            coverage = image.read(null);
        } catch (DataStoreException | ClassCastException ex) {
            throw new DataSourceException("Cannot read the GeoTIFF " + input + ": " + ex.getMessage(), ex);
        }
    }

    /** The whole image; the parameters are ignored. */
    public GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException {
        return new GridCoverage2D(coverage);
    }

    /** The store is closed once the image is read, so nothing is left to release. */
    public void dispose() {
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    /** Stand-in for GeoTools' GeoTiffIIOMetadataDecoder: the file's GDAL_NODATA value. */
    public class Metadata {
        public double getNoData() {
            return coverage.getSampleDimensions().get(0).getBackground().map(Number::doubleValue).orElse(Double.NaN);
        }
    }
}
