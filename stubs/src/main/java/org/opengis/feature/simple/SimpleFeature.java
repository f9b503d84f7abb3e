/*
 * Stand-in for GeoTools' org.opengis.feature.simple.SimpleFeature, which no registry here serves.
 */
package org.opengis.feature.simple;

import org.opengis.feature.Feature;

public interface SimpleFeature extends Feature {
    Object getAttribute(String name);
}
