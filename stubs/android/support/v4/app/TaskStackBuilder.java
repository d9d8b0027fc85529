// Stand-in for the Android support library (support-v4 TaskStackBuilder): a wrapper over the
// framework android.app.TaskStackBuilder. Not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {

    /** An activity that names its parent's intent itself. */
    public interface SupportParentable {

        Intent getSupportParentActivityIntent();
    }

    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(android.app.TaskStackBuilder builder) {
        this.builder = builder;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(android.app.TaskStackBuilder.create(context));
    }

    /**
     * Ignores SupportParentable, which the support library asks first; here the framework finds
     * the parent alone.
     */
    public TaskStackBuilder addParentStack(Activity activity) {
        builder.addParentStack(activity);
        return this;
    }

    public void startActivities() {
        builder.startActivities();
    }
}
