// Stand-in for the Android support library (appcompat-v7 marker interface, ProGuard name b_2).
// Not the real library.
package android.support.v7.app;

public interface b_2 {
}
