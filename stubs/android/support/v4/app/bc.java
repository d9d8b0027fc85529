// Stand-in for the Android support library (support-v4 TaskStackBuilder.SupportParentable,
// ProGuard name bc). Not the real library.
package android.support.v4.app;

import android.content.Intent;

public interface bc {

    /** getSupportParentActivityIntent */
    Intent a();
}
