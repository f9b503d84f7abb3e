/*
 * Stand-in for GeoTools' FeatureJSON, which no registry here serves: GeoJSON feature collections
 * read and written with Jettison, their geometries through GeometryJSON.
 */
package org.geotools.geojson.feature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.geotools.feature.FeatureCollection;
import org.geotools.feature.FeatureIterator;
import org.geotools.geojson.geom.GeometryJSON;
import org.opengis.feature.Property;
import org.opengis.feature.simple.SimpleFeature;

import com.vividsolutions.jts.geom.Geometry;

public class FeatureJSON {

    private final GeometryJSON geometryJSON;

    public FeatureJSON(GeometryJSON geometryJSON) {
        this.geometryJSON = geometryJSON;
    }

    /** Writes a collection read by readFeatureCollection as a GeoJSON FeatureCollection to a Writer. */
    public void writeFeatureCollection(FeatureCollection collection, Object output) throws IOException {
        // The output is cast to a Writer only after every feature is built. GeoTools' FeatureJSON
        // also accepts an OutputStream or File here.
        try (FeatureIterator<?> features = collection.features()) {
            JSONArray array = new JSONArray();
            while (features.hasNext()) {
                JSONObject feature = new JSONObject().put("type", "Feature");
                JSONObject properties = new JSONObject();
                // Each feature is cast to JSONFeature, so only collections made by
                // readFeatureCollection below can be written. GeoTools writes any SimpleFeature
                // collection.
                for (Map.Entry<String, Object> attribute : ((JSONFeature) features.next()).attributes.entrySet()) {
                    if ("geometry".equals(attribute.getKey())) {
                        StringWriter geometry = new StringWriter();
                        geometryJSON.write((Geometry) attribute.getValue(), geometry);
                        feature.put("geometry", new JSONObject(geometry.toString()));
                    } else {
                        properties.put(attribute.getKey(), null == attribute.getValue() ? JSONObject.NULL : attribute.getValue());
                    }
                }
                array.put(feature.put("properties", properties));
            }
            ((Writer) output).write(new JSONObject().put("type", "FeatureCollection").put("features", array).toString());
        } catch (JSONException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /**
     * Reads a GeoJSON FeatureCollection from a Reader or text. Each feature's geometry is its
     * "geometry" attribute, its properties are the others, and a JSON null stays a null value.
     */
    public FeatureCollection<SimpleFeature> readFeatureCollection(Object input) throws IOException {
        // Input other than a Reader is taken as its toString text, so a File or InputStream is not
        // opened, unlike GeoTools.
        String text = input instanceof Reader ? new BufferedReader((Reader) input).lines().collect(Collectors.joining("\n")) : input.toString();
        List<SimpleFeature> list = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(text).getJSONArray("features");
            for (int i = 0; i < array.length(); i++) {
                JSONFeature feature = new JSONFeature();
                feature.attributes.put("geometry", geometryJSON.read(array.getJSONObject(i).getJSONObject("geometry")));
                JSONObject properties = array.getJSONObject(i).optJSONObject("properties");
                for (Iterator<?> keys = null == properties ? null : properties.keys(); null != keys && keys.hasNext(); ) {
                    String key = keys.next().toString();
                    feature.attributes.put(key, properties.isNull(key) ? null : properties.get(key));
                }
                list.add(feature);
            }
        } catch (JSONException ex) {
            throw new IOException("Cannot read that GeoJSON feature collection: " + ex.getMessage(), ex);
        }
        return () -> new FeatureIterator<SimpleFeature>() {
            private final Iterator<SimpleFeature> features = list.iterator();
            public boolean hasNext() { return features.hasNext(); }
            public SimpleFeature next() { return features.next(); }
            public void close() { }
        };
    }

    private static class JSONFeature implements SimpleFeature {
        final Map<String, Object> attributes = new LinkedHashMap<>();

        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        public Property getProperty(String name) {
            return attributes.containsKey(name) ? () -> attributes.get(name) : null;
        }
    }
}
