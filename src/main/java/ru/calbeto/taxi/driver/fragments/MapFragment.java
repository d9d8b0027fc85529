/*
 * Map screen for an order, built on osmdroid, that shows order, client and driver markers as three
 * location overlays and keeps them current from several feeds. GPS fixes from GpsTracker recentre
 * the map. Position reports from the route tracker pass through CenterOnLocationTask and
 * UpdateMarkersTask to move the driver marker. Command messages move the client marker. refreshMap
 * starts these feeds and a periodic MapRefreshCallback, and disconnectTracking stops them.
 * setTitle and setClientLocation are read in onCreateView, so they must be called before it.
 */
package ru.calbeto.taxi.driver.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import ru.calbeto.gps.CoordinateUtils;
import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.gps.LocationUpdateListener;
import ru.calbeto.gps.tracking.MapEventListener;
import ru.calbeto.gps.tracking.PositionData;
import ru.calbeto.gps.tracking.RouteTracker;
import ru.calbeto.event.ScheduledTask;
import ru.calbeto.event.TaskScheduler;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.PositionEvent;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.util.ErrorLog;

public class MapFragment extends BaseCommandFragment implements MapEventListener, LocationUpdateListener {
	/**
	 * onCreateView clears this flag, and UpdateMarkersTask fits all markers while it is false and
	 * then sets it. The three flags below record which markers have been seen, so a marker that
	 * appears for the first time triggers another fit.
	 */
	boolean initialFitDone = false;
	boolean driverPointSet = false;
	boolean clientPointSet = false;
	boolean orderPointSet = false;
	Handler handler;
	MapView mapView;
	/**
	 * This field is static, so the last driver point outlives the fragment instance; onCreateView
	 * falls back to it when GpsTracker has no fix.
	 */
	static GeoPoint currentPoint;
	/**
	 * Holds a MapFragmentListener weakly; closeMap notifies it only while get() still returns it.
	 */
	WeakReference listenerRef;
	private org.osmdroid.api.IMapController mapController;
	RouteTracker routeTracker;
	/**
	 * Order point given to setClientLocation; onCreateView reads it once to place the order
	 * marker.
	 */
	double clientLatitude;
	double clientLongitude;
	/**
	 * A positive value makes MapRefreshCallback send a request with this id each cycle.
	 */
	int clientId;
	private String title;
	/**
	 * The one scheduler task this fragment currently has registered, or null.
	 */
	private ScheduledTask updateListener;
	org.osmdroid.views.overlay.SimpleLocationOverlay driverOverlay;
	org.osmdroid.views.overlay.SimpleLocationOverlay orderOverlay;
	org.osmdroid.views.overlay.SimpleLocationOverlay clientOverlay;

	private void registerUpdateListener() {
		// The previous task is unregistered first, so repeated refreshMap calls leave only one
		// callback running.
		TaskScheduler.getInstance().unregister(updateListener);
		updateListener = new MapRefreshCallback(this);
		TaskScheduler.getInstance().register(updateListener, true);
	}

	public void stopTracking() {
		disconnectTracking();
	}

	final void closeMap() {
		try {
			// Acts only while the host is still reachable: it notifies the host, stops the route
			// tracker and unregisters the refresh task, and logs any failure.
			if (listenerRef != null && listenerRef.get() != null) {
				((MapFragmentListener) listenerRef.get()).onMapHidden(this);
				if (routeTracker != null) {
					routeTracker.stop();
				}
				TaskScheduler.getInstance().unregister(updateListener);
			}
		} catch (Exception e) {
			ErrorLog.log("Обзор карты", e);
		}
	}

	final void fitAllOverlays() {
		try {
			// zoomToPoints skips markers that have no location and returns null for them; this
			// zoom is the delayed one.
			zoomToPoints(new GeoPoint[]{orderOverlay.getMyLocation(), driverOverlay.getMyLocation(), clientOverlay.getMyLocation()}, true);
		} catch (Exception e) {
			ErrorLog.log("Обзор карты", e);
		}
	}

	final void centerOnDriver() {
		try {
			// Exceptions from the controller are logged, not thrown.
			this.mapController.setCenter(driverOverlay.getMyLocation());
		} catch (Exception e) {
			ErrorLog.log("Позиционирование на карте", e);
		}
	}

	void zoomToPoints(final GeoPoint[] geoPoints, final boolean smoothly) {
		if (geoPoints != null && geoPoints.length > 0) {
			// Min starts at the largest double and max at its negative, so the first non-null
			// point sets all four bounds.
			double minLatitude = Double.MAX_VALUE;
			double maxLatitude = -Double.MAX_VALUE;
			double minLongitude = Double.MAX_VALUE;
			double maxLongitude = -Double.MAX_VALUE;

			for (GeoPoint geoPoint : geoPoints) {

				if (geoPoint != null) {

					if (minLatitude > geoPoint.getLatitude()) {
						minLatitude = geoPoint.getLatitude();
					}
					if (minLongitude > geoPoint.getLongitude()) {
						minLongitude = geoPoint.getLongitude();
					}
					if (maxLatitude < geoPoint.getLatitude()) {
						maxLatitude = geoPoint.getLatitude();
					}
					if (maxLongitude < geoPoint.getLongitude()) {
						maxLongitude = geoPoint.getLongitude();
					}
				}
			}

			// If every point was null, the sentinels remain and no zoom happens.
			if (!NumberUtils.isEqual(maxLatitude, -Double.MAX_VALUE) && !NumberUtils.isEqual(maxLongitude, -Double.MAX_VALUE) && !NumberUtils.isEqual(minLatitude, Double.MAX_VALUE) && !NumberUtils.isEqual(minLongitude, Double.MAX_VALUE)) {
				// The box is padded by about 0.0001 degrees on each side, so a single point still
				// gives a non-empty box. Example: points (55.75, 37.61) and (55.76, 37.62) give
				// latitudes 55.7499 to 55.7601 and longitudes 37.6099 to 37.6201.
				final BoundingBoxE6 boundingBoxE6 = new BoundingBoxE6(minLatitude - 0.0001f, minLongitude - 0.0001f, maxLatitude + 0.0001f, maxLongitude + 0.0001f);

				if (smoothly) {
					// A smooth zoom waits one second on the handler before ZoomToBoundsTask fits
					// the box; the handler exists only after onCreateView.
					handler.postDelayed(new ZoomToBoundsTask(this, boundingBoxE6), 1000);
				} else {
					this.mapView.zoomToBoundingBox(boundingBoxE6);
				}
			}
		}
	}

	@Override
	protected void initialize() {
	}

	@Override
	public void onLocationUpdate(double latitude, double longitude, double accuracy, long time, int source) {
		// Every GPS fix recentres the map, but only after onCreateView has created the controller.
		if (mapController != null) {
			mapController.setCenter(new GeoPoint(latitude, longitude));
		}
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	@Override
	public void onPositionReceived(final PositionData positionData) {
		if (positionData != null) {
			// CenterOnLocationTask runs on the UI thread, whichever thread delivered the report.
			getActivity().runOnUiThread(new CenterOnLocationTask(this, positionData));
		}
	}

	public final void setListener(final MapFragmentListener activity) {
		this.listenerRef = new WeakReference(activity);
	}

	@Override
	public boolean handleCommand(Message2 message) {
		switch (message.code) {
			// Only this code is handled here; every message, handled or not, is then passed to the
			// base class.
			case 42:
				PositionEvent position = (PositionEvent) message.payload;

				// An empty position removes the client marker.
				if (CoordinateUtils.isEmpty(position.latitude, position.longitude)) {
					clientOverlay.setLocation((GeoPoint) null);
				} else {
					final GeoPoint orderPoint = orderOverlay.getMyLocation();

					if (orderPoint != null) {
						final double km = GeoMath.distance(orderPoint.getLatitude(), orderPoint.getLongitude(), position.latitude, position.longitude);

						// The client marker is hidden while the client is within 0.015 of the
						// order point (the distance is held as km). For example, 0.010 hides it
						// and 0.020 shows it.
						if (km > 0.015d) {
							clientOverlay.setLocation(new GeoPoint(position.latitude, position.longitude));
						} else {
							clientOverlay.setLocation((GeoPoint) null);
						}
					} else {
						// With no order point, the client marker is always shown.
						clientOverlay.setLocation(new GeoPoint(position.latitude, position.longitude));
					}
				}
		}

		return super.handleCommand(message);
	}

	public void setClientId(int id) {
		clientId = id;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming restarts the route tracker and GPS listener that onStop removed; only
		// refreshMap registers the refresh task again.
		if (routeTracker != null) {
			routeTracker.start();
		}
		GpsTracker.addListener(this);
	}

	@Override
	public void onStop() {
		disconnectTracking();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Stops all feeds before the views go away, then drops the host listener and detaches the
		// map view.
		disconnectTracking();

		if (listenerRef != null) {
			listenerRef = null;
		}

		if (mapView != null) {
			mapView.onDetach();
		}

		super.onDestroyView();
	}

	void disconnectTracking() {
		// Undoes the three feeds that refreshMap starts; both stopTracking and onStop end up here.
		TaskScheduler.getInstance().unregister(updateListener);
		GpsTracker.removeListener(this);

		if (routeTracker != null) {
			routeTracker.stop();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_map_to_client_route, container, false);
		// The handler is bound to the thread that runs onCreateView, and postLocationUpdate and
		// the smooth zoom post to it.
		handler = new Handler();
		Activity activity = getActivity();
		// A device id is generated once and stored in preferences under "UUID", so every later
		// view reuses it.
		String uuid = preferences.getString("UUID", null);

		if (uuid == null) {
			uuid = generateUuid();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("UUID", uuid);
			editor.apply();
		}

		// The route tracker exists only when the server config has custom text, which is why every
		// other use checks it for null.
		if (!FormatUtils.isEmpty(ServerConfig.getInstance().customText)) {
			routeTracker = new RouteTracker(activity, this, uuid, ServerConfig.getInstance().customText);
		}

		view.findViewById(R.id.autolocate).setOnClickListener(new AutoLocateClickListener(this));
		view.findViewById(R.id.overview).setOnClickListener(new OverviewClickListener(this));
		view.findViewById(R.id.btn_hide_map).setOnClickListener(new HideMapClickListener(this));
		((TextView) view.findViewById(R.id.titletext)).setText(title);
		// Tiles are 256 pixels, and the map starts at zoom level 15.
		mapView = new MapView(activity, 256);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapController = mapView.getController();
		mapController.setZoom(15);
		((FrameLayout) view.findViewById(R.id.mapContent)).addView(mapView);

		// Overlays are added in the order order, client, driver, and each has its own icon
		// provider.
		orderOverlay = new org.osmdroid.views.overlay.SimpleLocationOverlay(activity, new OrderLocationIconProvider(this));
		mapView.getOverlayManager().add(orderOverlay);

		clientOverlay = new org.osmdroid.views.overlay.SimpleLocationOverlay(activity, new ClientLocationIconProvider(this));
		mapView.getOverlayManager().add(clientOverlay);

		driverOverlay = new org.osmdroid.views.overlay.SimpleLocationOverlay(activity, new DriverLocationIconProvider(this));
		mapView.getOverlayManager().add(driverOverlay);

		double lat = GpsTracker.getLastLatitude();
		double lng = GpsTracker.getLastLongitude();

		boolean hasDriverPoint = false;

		// The driver marker comes from the last GpsTracker fix if there is one, otherwise from the
		// static point kept from an earlier instance.
		if (!GeoMath.isEmpty(lat, lng)) {
			// Первичное получение от GpsTracker.
			driverOverlay.setLocation(new GeoPoint(lat, lng));
			hasDriverPoint = true;
		} else {
			if (currentPoint != null && !GeoMath.isEmpty(currentPoint.getLatitude(), currentPoint.getLongitude())) {
				driverOverlay.setLocation(new GeoPoint(currentPoint));
				hasDriverPoint = true;
			}
		}

		boolean hasOrderPoint = false;

		// The order marker comes from the coordinates given to setClientLocation.
		if (!GeoMath.isEmpty(clientLatitude, clientLongitude)) {
			orderOverlay.setLocation(new GeoPoint(clientLatitude, clientLongitude));
			hasOrderPoint = true;
		}

		// With both points, fit both after a one-second delay; with one point, centre on it; with
		// neither, keep the default view.
		if ((hasOrderPoint) && (hasDriverPoint)) {
			zoomToPoints(new GeoPoint[]{driverOverlay.getMyLocation(), orderOverlay.getMyLocation()}, true);
		} else if (hasOrderPoint) {
			mapController.setCenter(orderOverlay.getMyLocation());
		} else if (hasDriverPoint) {
			mapController.setCenter(driverOverlay.getMyLocation());
		}

		// Reset so that the first position report fits every marker known by then.
		initialFitDone = false;
		return view;
	}

	void postLocationUpdate(final double lat, final double lng) {
		// Выполняем в потоке интерфейса, если
		// вызвали из фонового.
		handler.post(new UpdateMarkersTask(this, lat, lng));
	}

	public void setClientLocation(double latitude, double longitude) {
		this.clientLatitude = latitude;
		this.clientLongitude = longitude;
	}

	public void refreshMap() {
		// Starts the three feeds that disconnectTracking and closeMap stop.
		if (routeTracker != null) {
			routeTracker.start();
		}
		GpsTracker.addListener(this);

		registerUpdateListener();
	}

	String generateUuid() {
		// A random UUID of 36 characters loses its four hyphens and becomes 32 hex digits; for
		// example, 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
		StringBuilder uuid = new StringBuilder(UUID.randomUUID().toString());
		int next = uuid.indexOf("-");

		// indexOf returns -1 once no hyphen remains, which ends the loop; a UUID string never
		// starts with a hyphen, so the > 0 test never stops the loop early.
		while (next > 0) {
			uuid.deleteCharAt(next);
			next = uuid.indexOf("-");
		}

		return uuid.toString();
	}
}
