/*
 * Stand-in for GeoTools' org.opengis.feature.Feature, which no registry here serves.
 */
package org.opengis.feature;

public interface Feature {
    /** The named property, or null when the feature has none of that name. */
    Property getProperty(String name);
}
