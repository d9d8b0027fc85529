// Stand-in for the Android support library (support-v4 NavUtils, ProGuard name ad): forwards to
// the framework Activity's own up-navigation. Not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public final class ad {

    private ad() {
    }

    /** getParentActivityIntent */
    public static Intent a(Activity activity) {
        return activity.getParentActivityIntent();
    }

    /** shouldUpRecreateTask */
    public static boolean a(Activity activity, Intent targetIntent) {
        return activity.shouldUpRecreateTask(targetIntent);
    }

    /** navigateUpTo */
    public static void b(Activity activity, Intent upIntent) {
        activity.navigateUpTo(upIntent);
    }
}
