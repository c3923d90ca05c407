/*
 * A non-instantiable holder for a single static conversion from density-independent pixels to
 * pixels, using the activity's display metrics.
 */
package ui.keyboard.visibility.event.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DensityHelper {

    private DensityHelper() {
    }

    /**
     * Converts dp to pixels with the activity's display density.
     */
    public static float convertDpToPixel(Activity activity, float dp) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, 16 dp at a density of 2.0 gives 32.0 px. The float result is not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
}
