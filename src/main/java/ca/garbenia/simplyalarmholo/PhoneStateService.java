/*
 * Reads the device's current screen orientation from the resource configuration, either as the raw
 * Configuration constant or reduced to a landscape true/false answer.
 */
package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.content.res.Configuration;

public class PhoneStateService {

    /**
     * Returns phone orientation
     * @return  int  this value can be compared to
     * ORIENTATION_LANDSCAPE, ORIENTATION_PORTRAIT, etc.
     */
    public static int getOrientation(Context context){
        return context.getResources().getConfiguration().orientation;
    }

    public static boolean orientationIsLanscape(Context context){
        boolean landscape = false;
        // Only ORIENTATION_LANDSCAPE sets the flag, and its case falls into the square case's
        // break; portrait, square, undefined and any other value leave it false.
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                landscape = true;
            case Configuration.ORIENTATION_SQUARE:
                break;
            case Configuration.ORIENTATION_UNDEFINED:
                break;
            default:
                break;
        }
        return landscape;
    }


}
