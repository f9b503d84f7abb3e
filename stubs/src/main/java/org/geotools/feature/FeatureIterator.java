/*
 * Stand-in for GeoTools' FeatureIterator, which no registry here serves.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureIterator<F extends Feature> extends AutoCloseable {
    boolean hasNext();

    F next();

    @Override
    void close();
}
