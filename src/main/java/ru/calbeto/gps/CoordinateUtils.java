/*
 * Static helpers only. parseCoordinates turns free text into Doubles in a caller's vector.
 * showRoute picks an installed app by asking hasNavigator twice and then hasMapApp, builds a
 * matching intent and hands it to the IntentLauncher. isInstalled is the package check that both
 * hasNavigator branches rely on.
 */
package ru.calbeto.gps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.taxi.driver.ui.IntentLauncher;

/**
 * Coordinate text and navigation: parses "lat,lon" text and starts a navigator or map app with a
 * route by intent.
 */
public final class CoordinateUtils {

    /**
     * Each package name serves twice: to check that the app is installed, and to pin the intent to
     * that app with setPackage.
     */
    static final String NAVIGATOR_PACKAGE = "ru.yandex.yandexnavi";
    static final String MAPS_PACKAGE = "ru.yandex.yandexmaps";

    /** Null or 0, 0. */
    public static boolean isEmpty(Double lat, Double lon) {
        return lat == null || lon == null || GeoMath.isEmpty(lat.doubleValue(), lon.doubleValue());
    }

    /**
     * Reads numbers separated by commas, semicolons or blanks, latitude first, and adds them to
     * coords as Doubles. Fewer than two numbers or a bad number add nothing and return false.
     */
    public static boolean parseCoordinates(Context context, MessageListener listener, String text, Vector coords) {
        // Numbers go to a scratch vector first, so coords is left untouched when parsing fails or
        // finds too few numbers.
        Vector parsed = new Vector();
        try {
            // trim stops a leading blank from making an empty first part; "55.7; 37.6" splits into
            // two parts. An empty text still yields one empty part, which Double.valueOf rejects,
            // so the method returns false and sends the debug message. A null text ends the same
            // way through the caught exception.
            String[] parts = text.trim().split("[,;\\s]+");
            for (String part : parts) {
                parsed.add(Double.valueOf(part));
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onDebug("Не удалось разобрать координаты: " + text);
            }
            return false;
        }
        // One number is not a point. Three or more are all added, since only the lower bound is
        // checked.
        if (parsed.size() < 2) {
            return false;
        }
        coords.addAll(parsed);
        return true;
    }

    /**
     * Whether a navigator (with navigator) or the maps app (with maps) that takes a route is
     * installed.
     */
    public static boolean hasNavigator(Context context, boolean navigator, boolean maps) {
        return (navigator && isInstalled(context, NAVIGATOR_PACKAGE)) || (maps && isInstalled(context, MAPS_PACKAGE));
    }

    /** Whether any app shows a "geo:" point. */
    public static boolean hasMapApp(Context context) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")).resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens a route from one point to the other in the navigator, else in the maps app, else shows
     * the target in any map app. With none installed the listener gets a warning.
     */
    public static void showRoute(Context context, MessageListener listener, IntentLauncher launcher,
                                 double fromLat, double fromLon, double toLat, double toLon, String caption) {
        Intent intent;
        // The navigator is tried first; it gets the route as four double extras on its own action.
        if (hasNavigator(context, true, false)) {
            intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
            intent.setPackage(NAVIGATOR_PACKAGE);
            intent.putExtra("lat_from", fromLat);
            intent.putExtra("lon_from", fromLon);
            intent.putExtra("lat_to", toLat);
            intent.putExtra("lon_to", toLon);
        } else if (hasNavigator(context, false, true)) {
            // The route text is the start point and the target joined by a tilde, with rtt=auto.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yandexmaps://maps.yandex.ru/?rtext="
                    + fromLat + "," + fromLon + "~" + toLat + "," + toLon + "&rtt=auto"));
            intent.setPackage(MAPS_PACKAGE);
        } else if (hasMapApp(context)) {
            // The generic fallback shows only the target, labelled by the URI-encoded caption; the
            // start point is dropped.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + toLat + "," + toLon
                    + "?q=" + toLat + "," + toLon + "(" + Uri.encode(caption) + ")"));
        } else {
            if (listener != null) {
                listener.onWarning2("Не найдено приложение для построения маршрута");
            }
            return;
        }
        // This flag lets the activity start from a context that is not itself an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcher.startActivity(intent, caption);
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent; flags 0 ask
            // for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
