/*
 * Stand-in for GeoTools' FeatureCollection, which no registry here serves.
 */
package org.geotools.feature;

import org.opengis.feature.Feature;

public interface FeatureCollection<F extends Feature> {
    FeatureIterator<F> features();
}
