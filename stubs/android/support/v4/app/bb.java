// Stand-in for the Android support library (support-v4 TaskStackBuilder, ProGuard name bb): a
// wrapper over the framework android.app.TaskStackBuilder. Not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;

public final class bb {

    private final TaskStackBuilder builder;

    private bb(TaskStackBuilder builder) {
        this.builder = builder;
    }

    /** create */
    public static bb a(Context context) {
        return new bb(TaskStackBuilder.create(context));
    }

    /** addParentStack */
    public bb a(Activity activity) {
        builder.addParentStack(activity);
        return this;
    }

    /** startActivities */
    public void a() {
        builder.startActivities();
    }
}
