// Stand-in for the Android support library (support-v4 ActivityCompat): forwards to the
// framework Activity. Not the real library.
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }
}
