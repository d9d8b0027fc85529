// Stand-in for the Android support library (support-v4 FragmentManager): a thin wrapper over the
// framework android.app.FragmentManager, with the members the app calls. Not the real library.
package android.support.v4.app;

public class FragmentManager {

    private final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public boolean isStateSaved() {
        return manager.isStateSaved();
    }
}
