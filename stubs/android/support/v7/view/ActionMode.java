// Stand-in for the Android support library (appcompat-v7 ActionMode); the app uses it as a
// parameter type only. Not the real library.
package android.support.v7.view;

/**
 * No members at all, unlike the library's abstract ActionMode with its finish, menu and title
 * methods.
 */
public class ActionMode {
}
