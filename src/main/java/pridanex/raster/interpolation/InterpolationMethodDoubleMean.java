/*
 * Interpolates by the arithmetic mean of the samples collected in the base class, or returns the
 * caller's default when none were inserted.
 */
package pridanex.raster.interpolation;

public class InterpolationMethodDoubleMean extends InterpolationMethodDouble {
    static String NAME = "Mean";    
    
    @Override
    public Double interpolate(final Double defaultValue) {
        double ret_val = defaultValue;
        
        double sum = 0.0;
        double count = 0.0;
        
        for (final Double value: this.values) {
            sum += value;
            count += 1.0;
        }
        
        // Samples 2, 4 and 9 give a sum of 15 and a count of 3, so 15 / 3 = 5.0.
        if ( 0.0 < count ) {
            ret_val = sum / count;
        }
        
        return ret_val;
    }

    @Override
    public String getName() {
        return InterpolationMethodDoubleMean.NAME;
    }
    
}
