// Stand-in for the Android support library (appcompat-v7 ActionMode, ProGuard name a_2); the app
// uses it as a parameter type only. Not the real library.
package android.support.v7.b;

public class a_2 {
}
