/*
 * Stand-in for GeoTools' org.opengis.feature.Property, which no registry here serves.
 */
package org.opengis.feature;

public interface Property {
    Object getValue();
}
