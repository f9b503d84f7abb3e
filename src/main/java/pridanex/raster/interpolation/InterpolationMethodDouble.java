/*
 * Collects Double samples in a list that subclasses read in interpolate, and clear empties it so
 * the instance can be reused.
 */
package pridanex.raster.interpolation;

import java.util.ArrayList;

public abstract class InterpolationMethodDouble implements InterpolationMethod<Double> {
    protected ArrayList <Double> values = new ArrayList<>();
    
    @Override
    public void insertValue(final Double value) {
        this.values.add(value);
    }
    

    @Override
    public void clear() {
        this.values.clear();
    }

}
