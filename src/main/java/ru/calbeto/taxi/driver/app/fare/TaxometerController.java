/*
 * Meters a taxi fare from elapsed time, travelled distance and waiting time, split by tariff zone.
 * The scheduler calls execute every periodMs while started, and GPS fixes arrive through
 * onLocationUpdate. The active Reading in display accumulates time or metres; closed readings move
 * to history, and switchZone or finish fold them into the FareSegment entries kept in zones.
 * sumByMode adds up history, display and the current zone's saved totals. recalculate prices the
 * current zone live, adds every other zone's own fare, rounds by the tariff and notifies the
 * listener. applySettings must run first, because it builds the zone table and currentZone.
 */
package ru.calbeto.taxi.driver.app.fare;

import android.content.Context;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.gps.CoordinateUtils;
import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.gps.LocationUpdateListener;
import ru.calbeto.event.ScheduledTask;
import ru.calbeto.event.TaskScheduler;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.app.order.TariffZone;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.ui.gauge.LocationReading;
import ru.calbeto.taxi.driver.ui.gauge.BaseFareReading;
import ru.calbeto.taxi.driver.ui.gauge.Reading;
import ru.calbeto.taxi.driver.ui.gauge.IdleReading;
import ru.calbeto.taxi.driver.ui.gauge.StaticReading;
import ru.calbeto.taxi.driver.ui.gauge.DurationReading;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.util.ZoneUtils;

/**
 * Taximeter: tracks the time, distance and waiting modes per tariff zone and calculates the fare.
 * Reading modes: 1 - time, 2 - distance, 3 - waiting, 4 and 5 - fixed readings.
 */
public class TaxometerController
		implements ScheduledTask, LocationUpdateListener {

	/** True while the meter is suspended into waiting mode */
	public boolean frozen;

	/** Mode to restore after suspension */
	public byte pendingMode;

	/** Location samples collected while in time mode */
	Vector segments;

	/** Tariff zones sorted by area */
	Vector zoneMatches;

	/** Current zone */
	FareSegment currentZone;

	/**
	 * Set by start and cleared by stop or finish; isActive and isDone both read it, so while it is
	 * false recalculate, updateMode and location handling do nothing.
	 */
	boolean started;

	/**
	 * Tariff supplying zone schedules, pay type, delays and the rateA/rateB/rateC rounding;
	 * replaced by applySettings or setSettings.
	 */
	Tariff settings;

	/** Time point for tracking fixed modes */
	public long modeStartTime;

	/** Last recorded position */
	public Double lastLat;
	public Double lastLon;

	/**
	 * With a null or empty id, onLocationUpdate ignores positions, and suspend, restoreMode and
	 * finish leave the readings untouched.
	 */
	public String orderId;

	/**
	 * updateMode closes a mode-5 reading once the adjusted clock has passed this time.
	 */
	public long tariffStartTime;

	/**
	 * Returned by getPeriod as the scheduling interval in milliseconds.
	 */
	final int periodMs = 5000;

	/** Zones by lower-case name */
	Dictionary zones = new Hashtable();

	/** Finished readings of the current zone */
	public Vector history = null;

	/**
	 * Reading currently accumulating; its getType is the current mode. finish sets it to null.
	 */
	public Reading display = null;

	/**
	 * Times when speed first dropped below slowSpeed in distance mode, or rose above fastSpeed in
	 * time mode; 0 means no timer is running.
	 */
	public long slowSince = 0L;
	public long fastSince = 0L;

	/**
	 * Last fare rounded by recalculate, without timeFare, extraFare or the minimum.
	 */
	public double fare = 0.0;

	/**
	 * Floor applied by getFareWithTime and getFareWithExtra.
	 */
	double minimumFare = 0.0;

	double timeFare = 0.0;

	double extraFare = 0.0;

	/** Timestamp of the last recorded position */
	public long lastLocationTime = 0L;

	/**
	 * Values last reported to the listener; -1 marks nothing reported yet, so recalculate can
	 * notify only on change.
	 */
	double lastFare = -1.0;
	byte lastMode = -1;
	double lastZoneAmount1 = -1.0;
	double lastZoneAmount2 = -1.0;
	double lastZoneAmount3 = -1.0;

	/**
	 * addSegment keeps samples only while this is true; the time-to-distance switch in updateMode
	 * clears it once it uses the samples.
	 */
	boolean recording = false;

	/**
	 * Orders zoneMatches; zoneNameAt returns the first containing zone in that order.
	 */
	PointComparator zoneComparator = new PointComparator(this);

	/**
	 * Receives onLocation, onStateChanged, onIdleChanged, onFinished and onTrip.
	 */
	FareListener listener;

	/**
	 * Averaged speed from GeoMath, refreshed on each location update and zeroed by resetTrip;
	 * updateMode compares it with the schedule's slowSpeed and fastSpeed.
	 */
	public double speed;

	/** Was there a valid new position */
	public boolean locationChanged;

	/**
	 * Builds the zone table through applySettings, then picks the first reading with the default
	 * zone's rates and steps. It is not started until start is called.
	 */
	public TaxometerController(FareListener callback, Tariff tariff) {
		this.listener = callback;
		this.history = new Vector();
		this.speed = 0.0;
		this.locationChanged = false;

		applySettings(tariff);
		// Right after applySettings, currentZone is the default zone stored under the empty key.
		TariffSchedule tariffZonePrice = this.currentZone.schedule;
		// A payType other than 0 or 1 always starts in time mode; else a positive autoSwitchDelay
		// starts in distance mode, and payType 0 without a GPS fix starts in time mode.
		if (tariff.payType != 0 && tariff.payType != 1) {
			this.display = new DurationReading(tariffZonePrice.timeRate(), tariffZonePrice.timeStep);
		} else if (tariff.autoSwitchDelay > 0) {
			this.display = new LocationReading(tariffZonePrice.distanceRate(), tariffZonePrice.distanceStep);
		} else if (tariff.payType != 1 && !GpsTracker.getInstance().hasFix()) {
			this.display = new DurationReading(tariffZonePrice.timeRate(), tariffZonePrice.timeStep);
		} else {
			this.display = new LocationReading(tariffZonePrice.distanceRate(), tariffZonePrice.distanceStep);
		}

		this.display.ready = locationChanged;
		this.display.text = this.getSpeedText();
		// Start and end are equal, so the reading begins with zero elapsed time.
		this.display.startTime = this.display.endTime = ServerConfig.getInstance().getAdjustedTime();

		startSegments();
	}

	/**
	 * Same sum as getTotalDistance, rounded with rateB. Other zones are stepped from their saved
	 * metres; the current zone comes from getDistanceKm, which includes the live reading.
	 */
	private double calcDistance() {
		double retval = 0.0;

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();

			if (fs != this.currentZone) {
				retval += this.applyStep((fs.distanceMeters / 1000.0), fs.schedule.distanceStep,
						fs.schedule.distanceFree);
			}
		}
		retval += getDistanceKm();

		retval = NumberUtils.round(retval,
				settings.rateB.doubleValue(), settings.rateBType);
		return retval;
	}

	/**
	 * Each other zone's stepped minutes are turned into seconds and added to getTotalTime, which
	 * is already in seconds. The total is converted back to minutes and rounded with rateA; e.g.
	 * 90000 ms in another zone gives 1.5 minutes before stepping.
	 */
	private double calcTime() {
		double retval = 0.0;

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();

			if (fs != this.currentZone) {
				retval += this.applyStep((fs.driveMillis / 60000.0), fs.schedule.timeStep,
						fs.schedule.timeFree) * 60.0;
			}
		}
		retval += getTotalTime();
		retval = NumberUtils.round((retval / 60.0),
				settings.rateA.doubleValue(), settings.rateAType);
		return retval;
	}

	/**
	 * Same as calcTime for waiting: the free part is 0, the step is idleStep, and the current zone
	 * comes from getWaitingSeconds.
	 */
	private double calcSlowTime() {
		double retval = 0.0;

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();

			if (fs != this.currentZone) {
				retval += this.applyStep((fs.idleMillis / 60000.0), fs.schedule.idleStep,
						0) * 60.0;
			}
		}
		retval += getWaitingSeconds();
		retval = NumberUtils.round((retval / 60.0),
				settings.rateA.doubleValue(), settings.rateAType);
		return retval;
	}

	/** Saves the totals of the current zone and continues in the given zone with the same mode */
	private void switchZone(String zoneName) {
		// Closing the reading first makes its elapsed time count up to now in the totals saved
		// below.
		this.display.endTime = ServerConfig.getInstance().getAdjustedTime();
		// sumByMode already includes the zone's earlier saved totals, so this assignment replaces
		// the totals rather than adding to them. It must run before history is cleared, or the
		// closed readings would be lost.
		this.currentZone.distanceMeters = this.sumByMode((byte) 2);
		this.currentZone.driveMillis = this.sumByMode((byte) 1);
		this.currentZone.idleMillis = this.sumByMode((byte) 3);
		this.zones.put(this.currentZone.label.toLowerCase(), this.currentZone);
		// The zone name from zoneNameAt is looked up lower-cased, matching how applySettings and
		// addZone key the table.
		this.currentZone = (FareSegment) this.zones.get(zoneName.toLowerCase());

		// The cleared readings now live in the old zone's saved totals.
		this.history.clear();

		TariffSchedule tariffZonePrice = currentZone.schedule;
		// The new reading keeps the same mode but takes the new zone's rates; readings of mode 4
		// or 5 are kept as they are.
		switch (display.getType()) {
			case 1:
				this.display = new DurationReading(tariffZonePrice.timeRate(),
						tariffZonePrice.timeStep);
				this.display.startTime = this.display.endTime = ServerConfig.getInstance()
						.getAdjustedTime();
				break;
			case 2: {
				final LocationReading distanceReading = new LocationReading(tariffZonePrice.distanceRate(),
						tariffZonePrice.distanceStep);
				// Carrying over the last position makes the next distance delta start where the
				// old zone left off.
				distanceReading.latitude = this.lastLat;
				distanceReading.longitude = this.lastLon;
				this.display = distanceReading;
				break;
			}
			case 3:
				this.display = new IdleReading(tariffZonePrice.waitRate(),
						tariffZonePrice.idleStep);
				this.display.startTime = this.display.endTime = ServerConfig.getInstance()
						.getAdjustedTime();
				break;
			default:
				break;
		}
		this.display.ready = locationChanged;
		this.display.text = this.getSpeedText();
	}

	public void clearHistory() {
		history.clear();
	}

	public byte getMode() {
		return display.getType();
	}

	/**
	 * Copies every zone entry. The current zone's fields hold only what switchZone or finish last
	 * folded in, not the live reading.
	 */
	public FareResult getSnapshot() {
		Vector ds = new Vector();

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			ds.add(en.nextElement());
		}

		return new FareResult(ds, getState());
	}

	/**
	 * Totals are zeroed, but the zone entries stay in the table; the meter goes on in a new default
	 * zone, stored under the empty key as applySettings does.
	 */
	public void reset() {
		// Totals are zeroed in place, so getSnapshot and describe still list these zones.
		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();
			fs.distanceMeters = 0.0;
			fs.driveMillis = 0.0;
			fs.idleMillis = 0.0;
		}
		this.history.clear();
		this.currentZone = new FareSegment("", 0.0, 0.0, 0.0,
				settings.findTariff(""));
		this.zones.put("", this.currentZone);
	}

	/** True if any named zone has been travelled */
	public boolean hasActiveZones() {
		boolean retval = false;

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();
			if (!isDefaultZone(fs) && fs.hasMovement()) {
				retval = true;
				break;
			}
		}

		return retval;
	}

	public double getFare() {
		return this.fare;
	}

	/** Sum of the history, the current reading and the saved zone total for the mode */
	public final double sumByMode(byte mode) {
		// Units follow the mode: milliseconds for 1 and 3, metres for 2; modes 4 and 5 get only
		// history and display. E.g. time readings of 60000 and 30000 ms in history, 15000 ms live
		// and driveMillis 120000 give 225000.
		double retval = 0.0;

		if (this.history != null) {
			for (int i = 0; i < history.size(); i++) {
				if (((Reading) history.elementAt(i)).getType() == mode) {
					retval += Long.valueOf(((Reading) history.elementAt(i))
							.getElapsed()).doubleValue();
				}
			}
		}

		if ((display != null) && (display.getType() == mode)) {
			retval += Long.valueOf(display.getElapsed()).doubleValue();
		}

		switch (mode) {
			case 1:
				retval += currentZone.driveMillis;
				break;
			case 2:
				retval += currentZone.distanceMeters;
				break;
			case 3:
				retval += currentZone.idleMillis;
				break;
			default:
				break;
		}

		return retval;
	}

	/** Rounds the amount above the free part to the step according to the tariff's rounding mode */
	public final double applyStep(double amount, int stepSize, int free) {
		// Amounts at or below free are returned unchanged. E.g. amount 2.3, step 1, free 0 leaves
		// a remainder of 0.3: TYPE_SIMPLE rounds up to 3, TYPE_NONE drops it to 2, TYPE_COMPLEX
		// keeps 2.3, and any other mode truncates to 2 in the final integer division.
		if (amount > free) {
			double over = amount - free;
			double remainder = over - Double.valueOf(over / stepSize).intValue() * stepSize;
			if (settings.mode == Tariff.TYPE_SIMPLE) {
				if (remainder > 0.0) {
					over = over - remainder + stepSize;
				}
			} else if (settings.mode == Tariff.TYPE_NONE && remainder > 0.0) {
				over -= remainder;
			}
			double step = stepSize;
			amount = free
					+ (settings.mode != Tariff.TYPE_COMPLEX ? Double.valueOf(over / stepSize).intValue() : over / stepSize)
					* step;
		}

		return amount;
	}

	/**
	 * Integer division truncates: 2999 ms gives 1 second less than 3000 ms does.
	 */
	final long secondsBetween(long t1, long t2) {
		return (t1 - t2) / 1000L;
	}

	/**
	 * Builds one line per zone that has movement: zone name, fare with decimals taken from rateC,
	 * currency sign and totals. The lines are then rejoined with "; ".
	 */
	public String describe(Context ctx) {
		StringBuilder retval = new StringBuilder();

		final String exchg = ctx.getString(R.string.currency_char);
		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			FareSegment fs = (FareSegment) en.nextElement();

			final String fare = FormatUtils.formatNumber(fs.calculateFare(settings),
					NumberUtils.getDecimals(settings.rateC.doubleValue()));
			final String description = fs.formatDescription(ctx,
					settings.rateA.doubleValue(), settings.rateAType,
					settings.rateB.doubleValue(), settings.rateBType);

			if (fs.hasMovement()) {
				// A zone without a route name is shown under the localized default-zone name.
				String zoneName = this.isDefaultZone(fs)
						? ctx.getString(R.string.default_tariff_zone_name)
						: settings.getRouteName(fs.label);
				retval.append(String.format("%s: %s%s (%s)\n",
						zoneName,
						fare,
						exchg,
						description));
			}
		}

		return FormatUtils.joinStrings(FormatUtils.splitString(retval.toString(), "\n", true), "; ", true);
	}

	/** Name of the smallest zone containing the location, or empty */
	String zoneNameAt(GeoPoint2 location) {
		// The sorted cache is built once and reused until applySettings sets it back to null. Only
		// zones whose route has points are included, keyed by polygon area.
		if (zoneMatches == null) {
			zoneMatches = new Vector();

			for (Enumeration en = this.zones.elements();
				 en.hasMoreElements(); ) {
				final FareSegment fs = (FareSegment) en.nextElement();
				final RoutePoint ma = new RoutePoint(this);
				ma.route = settings.findRoute(fs.label);

				if (ma.route != null && ma.route.points != null) {
					ma.sortKey = ZoneUtils.getArea(ma.route.points);
					zoneMatches.add(ma);
				}
			}

			Collections.sort(zoneMatches, zoneComparator);
		}

		for (Enumeration en = zoneMatches.elements();
			 en.hasMoreElements(); ) {
			final RoutePoint ma = (RoutePoint) en.nextElement();
			if (ZoneUtils.contains(ma.route.points, location)) {
				// The first containing zone in the sorted list wins, and its tag is
				// returned; zones with no route or no points never match. An empty result maps
				// to the default zone key.
				return ma.route.tag;
			}
		}

		return "";
	}

	public TariffSchedule getZone(String name) {
		// Looks the zone up by its lower-cased name, the form used as the table key.
		return ((FareSegment) zones.get(name.toLowerCase())).schedule;
	}

	public final void setMinimumFare(double minimumFare) {
		this.minimumFare = minimumFare;
	}

	@Override
	public void onLocationUpdate(double lat, double lon, double speed,
						   long millis, int alt) {
		// Every fix refreshes the averaged speed and, while started, adds it as a sample to the
		// live reading.
		this.speed = GeoMath.getAverageSpeed();

		if (this.isActive()) {
			this.display.addSample(this.speed);
		}

		// A position is processed only during an order, only if it is valid, and only if it
		// differs from the last stored one.
		if (!FormatUtils.isEmpty(this.orderId) && !GeoMath.isInvalid(lat, lon)) {
			if ((this.lastLat == null) || (this.lastLon == null)
					|| !NumberUtils.isEqual(lat, lastLat.doubleValue())
					|| !NumberUtils.isEqual(lon, lastLon.doubleValue())) {
				this.updateLocation(lat, lon);
			}
		}
	}

	/** Inserts a finished waiting reading of the given duration at the start of the history */
	public final void addToHistory(int waitSeconds) {
		// Nothing is added without a tariff or for zero seconds. E.g. 90 gives a waiting reading
		// spanning 90000 ms ending now, which raises sumByMode(3) by that amount.
		if (settings != null && waitSeconds != 0) {
			if (history == null) {
				history = new Vector();
			}
			final TariffSchedule zonePrices = currentZone.schedule;
			final IdleReading lostSpeedReading = new IdleReading(zonePrices.waitRate(), zonePrices.idleStep);
			lostSpeedReading.endTime = ServerConfig.getInstance().getAdjustedTime();
			lostSpeedReading.startTime = lostSpeedReading.endTime - waitSeconds * 1000L;
			history.insertElementAt(lostSpeedReading, 0);
		}
	}

	/** Collects location samples while recording; cleared when the movement does not grow */
	void addSegment(long time, double lat, double lon) {
		// Each sample extends the chain with an interval from the previous end point. When the
		// last interval's average speed is not below the new one, the chain restarts, so it keeps
		// only a run of rising speeds. E.g. speeds 5, 8, 6 leave only the interval with speed 6.
		if (recording && !GeoMath.isInvalid(lat, lon)) {
			if (segments == null) {
				segments = new Vector();
			}

			if (segments.size() == 0) {
				segments.add(new FareInterval(this, time, time, lat, lon, lat, lon));
			} else {
				final FareInterval fi = (FareInterval) segments.lastElement();
				final FareInterval segmentNew = new FareInterval(this, fi.endTime, time, fi.endLat, fi.endLon, lat, lon);

				if (fi.averageSpeed() >= segmentNew.averageSpeed()) {
					segments.clear();
				}

				segments.add(segmentNew);
			}
		} else if (segments != null) {
			segments.clear();
		}
	}

	/** Records a new position, adds the travelled distance and switches the zone if needed */
	final void updateLocation(Double lat, Double lon) {
		// An empty position marks the meter as having no valid location; nothing else changes.
		if (CoordinateUtils.isEmpty(lat, lon)) {
			locationChanged = false;
		} else {
			locationChanged = true;

			// Debug log of the gap that the check below tests.
			GpsTracker.log("\u0412 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440 \u043f\u0440\u0438\u0448\u043b\u0438 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f: "
					+ secondsBetween(ServerConfig.getInstance().getAdjustedTime(), lastLocationTime) + " ? " + 2.0);

			// Positions less than 3 whole seconds after the last accepted one are dropped
			// entirely, because of truncation: 2999 ms gives 2, which is not above 2.0. lastLat
			// and lastLon keep their old values.
			if (secondsBetween(ServerConfig.getInstance().getAdjustedTime(), lastLocationTime) > 2.0) {
				lastLocationTime = ServerConfig.getInstance().getAdjustedTime();

				this.lastLat = lat;
				this.lastLon = lon;

				if (this.isActive()) {
					GpsTracker.log("\u0412 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0435 \u043e\u0442\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u0435\u043c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f");
					if (this.display.getType() == 2) {
						GpsTracker.log("\u0412 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0435 \u043e\u0442\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u0435\u043c \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u043f\u043e \u0440\u0430\u0441\u0441\u0442\u043e\u044f\u043d\u0438\u044e");
						final LocationReading mr = (LocationReading) this.display;
						final Double prevLat = mr.latitude;
						final Double prevLon = mr.longitude;
						if (!CoordinateUtils.isEmpty(prevLat, prevLon)) {
							final double deltaMeters = GeoMath.distance(lat.doubleValue(), lon.doubleValue(),
									prevLat.doubleValue(), prevLon.doubleValue());

							// ignore jitter below the minimal distance
							if (deltaMeters >= GeoMath.minDistance) {
								this.display.source = deltaMeters + this.display.source;
							}
						}
						// The reference point moves even when the jump was below minDistance, so
						// jitter never adds up to distance.
						mr.setCoords(lat, lon);
					} else if (this.display.getType() == 1) {
						// In time mode, positions feed the sample chain used later when switching
						// to distance mode.
						addSegment(ServerConfig.getInstance().getAdjustedTime(), lat.doubleValue(), lon.doubleValue());
					}

					// Each accepted position is checked against the zones; the table switches when
					// the label differs, ignoring case.
					String zone = zoneNameAt(new GeoPoint2(this.lastLat.doubleValue(), this.lastLon.doubleValue()));

					if (!zone.equalsIgnoreCase(currentZone.label)) {
						switchZone(zone);
					}

					listener.onLocation(currentZone.label, lat.doubleValue(), lon.doubleValue());
				}
			}
		}
	}

	public void addZone(String name, int distance, int time, int idleTime) {
		// Replaces any entry with the same lower-cased name; the given numbers become the zone's
		// starting totals.
		this.zones.put(name.toLowerCase(), new FareSegment(name, distance,
				time, idleTime, settings.findTariff(name)));
	}

	public void startOrder(String orderId, Tariff tariff) {
		// Clears the readings and rebuilds the zone table, so totals from an earlier order are
		// dropped.
		this.orderId = orderId;
		history.removeAllElements();

		applySettings(tariff);
		TariffSchedule tariffZonePrice = this.currentZone.schedule;
		if (settings.payType != 0 && settings.payType != 1) {
			this.display = new DurationReading(tariffZonePrice.timeRate(),
					tariffZonePrice.timeStep);
		} else {
			// Starts the autoSwitchDelay countdown that updateMode checks against modeStartTime.
			this.modeStartTime = ServerConfig.getInstance().getAdjustedTime();
			if (settings.autoSwitchDelay > 0) {
				this.display = new LocationReading(tariffZonePrice.distanceRate(),
						tariffZonePrice.distanceStep);
			} else if (settings.payType != 1 && !GpsTracker.getInstance().hasFix()) {
				this.display = new DurationReading(tariffZonePrice.timeRate(),
						tariffZonePrice.timeStep);
			} else {
				this.display = new LocationReading(tariffZonePrice.distanceRate(),
						tariffZonePrice.distanceStep);
			}
		}

		this.display.ready = locationChanged;
		this.display.text = this.getSpeedText();
	}

	public void setZone(String zoneName, Reading reading) {
		// Restores a saved zone and reading without touching history or totals.
		this.currentZone = (FareSegment) this.zones.get(zoneName.toLowerCase());
		this.display = reading;
	}

	void applySettings(Tariff tariff) {
		// Each call discards the zone table and all totals, and puts the default zone under the
		// empty key.
		this.settings = tariff;
		this.currentZone = new FareSegment("", 0.0, 0.0, 0.0,
				tariff.findTariff(""));

		this.zones = new Hashtable();
		this.zones.put("", this.currentZone);
		// Forces zoneNameAt to rebuild its sorted cache from the new tariff's routes.
		this.zoneMatches = null;

		if (tariff.zones != null) {
			for (Enumeration en = tariff.zones.elements();
				 en.hasMoreElements(); ) {
				final TariffZone route = (TariffZone) en.nextElement();
				if (!FormatUtils.isEmpty(route.name)) {
					// Names that differ only in case collapse into one entry; the last one wins.
					zones.put(route.name.toLowerCase(),
							new FareSegment(route.name, 0.0, 0.0, 0.0, tariff.findTariff(route.name)));
				}
			}
		}
	}

	/** Zones without a route name are the default zone */
	boolean isDefaultZone(FareSegment fs) {
		return FormatUtils.isEmpty(settings.getRouteName(fs.label));
	}

	@Override
	public void execute() {
		// Exceptions are logged here and do not propagate from the scheduled tick.
		try {
			if (AppConfig.isDebug()) {
				Logger.logInfo("TIC TaxometerTimerCalc");
			}
			recalculate();
		} catch (Exception e) {
			ErrorLog.log("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u0435\u0440\u0435\u0441\u0447\u0451\u0442\u0435 \u0442\u0430\u043a\u0441\u043e\u043c\u0435\u0442\u0440\u0430", e);
		}
	}

	public void setMode(byte pending) {
		// Only sets the mode that restoreMode returns to; onTrip also reports it.
		this.pendingMode = pending;
	}

	public final void setExtraFare(double extraFare) {
		this.extraFare = extraFare;
	}

	public final void setSettings(Tariff settings) {
		// The zone entries and their schedules stay as the last applySettings built them; only
		// rounding, pay type and delays change at once.
		this.settings = settings;
		this.recalculate();
	}

	public final void setTimeFare(double timeFare) {
		this.timeFare = timeFare;
	}

	@Override
	public boolean isDone() {
		// Reports done once stop or finish has cleared started.
		return !started;
	}

	@Override
	public int getPeriod() {
		return periodMs;
	}

	public void start() {
		if (AppConfig.isDebug()) {
			Logger.logInfo("TaxometerController: start()");
		}

		started = true;
		GpsTracker.addListener(this);
		TaskScheduler.getInstance().register(this, true);
	}

	public void stop() {
		if (AppConfig.isDebug()) {
			Logger.logInfo("TaxometerController: stop()");
		}

		// The task stays registered; isDone now reports true.
		GpsTracker.removeListener(this);
		this.started = false;
	}

	/** Recalculates the fare and notifies the listener when anything shown has changed */
	public void recalculate() {
		// The reading's end time is moved to now first, so its elapsed time is current. The
		// current zone is priced live through calc*Fare, and every other zone is priced from its
		// saved totals.
		if (isActive()) {
			display.endTime = ServerConfig.getInstance().getAdjustedTime();
			double fareA = calcTimeFare() + calcWaitFare() + calcDistanceFare();

			for (Enumeration zoneList = zones.elements();
				 zoneList.hasMoreElements(); ) {
				final FareSegment fs = (FareSegment) zoneList.nextElement();

				if (fs != currentZone) {
					fareA += fs.calculateFare(settings);
				}
			}

			fare = NumberUtils.round(fareA,
					settings.rateC.doubleValue(),
					settings.rateCType);

			// updateMode runs after the fare is computed, so a mode switch shows up in the state
			// reported below on this same tick.
			updateMode();

			boolean notify = false;

			if (!NumberUtils.isEqual(this.lastFare, this.fare)) {
				this.lastFare = this.fare;
				notify = true;
			}

			if (this.lastMode != display.getType()) {
				this.lastMode = display.getType();
				listener.onStateChanged(display.getType());
				notify = true;
			}

			if (!NumberUtils.isEqual(this.lastZoneAmount1, this.sumByMode((byte) 1))) {
				this.lastZoneAmount1 = this.sumByMode((byte) 1);
				notify = true;
			}
			if (!NumberUtils.isEqual(this.lastZoneAmount2, this.sumByMode((byte) 2))) {
				this.lastZoneAmount2 = this.sumByMode((byte) 2);
				notify = true;
			}
			if (!NumberUtils.isEqual(this.lastZoneAmount3, this.sumByMode((byte) 3))) {
				this.lastZoneAmount3 = this.sumByMode((byte) 3);
				// The idle total in milliseconds is truncated to int for the listener.
				listener.onIdleChanged((int) sumByMode((byte) 3));
				notify = true;
			}

			if (notify) {
				listener.onFinished();

				// One onFinished and one onTrip per tick at most, and only if fare, mode or any
				// mode total changed.
				listener.onTrip(
						this.orderId,
						this.currentZone.label,
						this.sumByMode((byte) 2),
						(int) this.sumByMode((byte) 1),
						(int) this.sumByMode((byte) 3),
						ServerConfig.getInstance().getAdjustedTime(),
						display == null ? 100 : (int) display.getType(),
						this.pendingMode,
						display == null ? 0L : display.startTime);
			}
		}
	}

	public final double getWaitingSeconds() {
		// Idle milliseconds become minutes, are stepped with no free part, and are turned back
		// into seconds. E.g. 150000 ms is 2.5 minutes; with idleStep 1 under TYPE_SIMPLE that
		// becomes 3, or 180 seconds.
		final TariffSchedule zonePrices = currentZone.schedule;
		return applyStep((sumByMode((byte) 3) / 60000.0),
				zonePrices.idleStep, 0) * 60.0;
	}

	public double calcWaitFare() {
		double retval = 0.0;
		final double waitSeconds = getWaitingSeconds();
		if (waitSeconds > 0.0) {
			TariffSchedule zonePrices = currentZone.schedule;
			final double rate = zonePrices.waitRate();
			// Waiting minutes are rounded with rateA, then charged waitRate per idleStep. E.g. if
			// the rounding leaves 3 minutes, a rate of 10 and a step of 1 give 30.
			retval = NumberUtils.round(waitSeconds / 60.0,
					settings.rateA.doubleValue(), settings.rateAType)
					* rate / zonePrices.idleStep;
		}
		return retval;
	}

	public double calcDistanceFare() {
		TariffSchedule zonePrices = currentZone.schedule;
		// Passes the kilometres beyond the zone's free distance, along with the rate, step and
		// rateB rounding.
		return FareCalculator.calculateSegmentFare(
				settings,
				(sumByMode((byte) 2) / 1000.0)
						- zonePrices.distanceFree,
				zonePrices.distanceRate(),
				zonePrices.distanceStep,
				zonePrices.distanceFree,
				settings.rateB.doubleValue(), settings.rateBType);
	}

	public double calcTimeFare() {
		TariffSchedule zonePrices = currentZone.schedule;
		// Passes the minutes beyond the zone's free time, along with the rate, step and rateA
		// rounding.
		return FareCalculator.calculateSegmentFare(
				settings,
				(sumByMode((byte) 1) / 60000.0)
						- zonePrices.timeFree,
				zonePrices.timeRate(),
				zonePrices.timeStep,
				zonePrices.timeFree,
				settings.rateA.doubleValue(), settings.rateAType);
	}

	public final double getFareWithTime() {
		// E.g. fare 80 plus timeFare 10 against a minimum of 100 returns 100.
		return fare + timeFare < minimumFare ? minimumFare : fare + timeFare;
	}

	public final double getFareWithExtra() {
		return fare + timeFare + extraFare < minimumFare ? minimumFare : fare + timeFare + extraFare;
	}

	public final double getDistanceKm() {
		final TariffSchedule zonePrices = currentZone.schedule;
		// Stepped kilometres of the current zone, including its live distance reading.
		return applyStep(sumByMode((byte) 2) / 1000.0, zonePrices.distanceStep,
				zonePrices.distanceFree);
	}

	public final double getTotalDistance() {
		// Unrounded counterpart of calcDistance.
		double retval = 0.0;

		for (Enumeration en = this.zones.elements();
			 en.hasMoreElements(); ) {
			final FareSegment fs = (FareSegment) en.nextElement();

			if (fs != this.currentZone) {
				retval += this.applyStep((fs.distanceMeters / 1000.0), fs.schedule.distanceStep,
						fs.schedule.distanceFree);
			}
		}
		retval += getDistanceKm();
		return retval;
	}

	public final double getTotalTime() {
		final TariffSchedule zonePrices = currentZone.schedule;
		// Stepped minutes of the current zone's driving time, converted to seconds.
		return applyStep(sumByMode((byte) 1) / 60000.0, zonePrices.timeStep, zonePrices.timeFree) * 60.0;
	}

	/** Switches between time and distance readings by speed, delays and GPS loss */
	final void updateMode() {
		// Runs on every recalculate tick while started.
		if (isActive()) {
			final TariffSchedule zonePrices = currentZone.schedule;
			final long now = ServerConfig.getInstance().getAdjustedTime();

			// A mode-5 reading ends once tariffStartTime is past, and metering continues in time
			// or distance mode according to payType.
			if (this.tariffStartTime < now && display.getType() == 5) {
				display.endTime = now;
				history.addElement(display);

				if (settings.payType != 0 && settings.payType != 1) {
					display = new DurationReading(zonePrices.timeRate(), zonePrices.timeStep);
					startSegments();
				} else {
					modeStartTime = now;
					display = new LocationReading(zonePrices.distanceRate(), zonePrices.distanceStep);
				}
				display.ready = locationChanged;
				display.text = this.getSpeedText();
			} else if (settings.payType == 0
					&& (settings.autoSwitchDelay <= 0 || (now - modeStartTime) / 1000L >= settings.autoSwitchDelay)) {
				// Once the delay has passed, a time reading that is not yet recording starts its
				// sample chain.
				if (settings.autoSwitchDelay > 0 && display != null && display.getType() == 1 && !recording) {
					startSegments();
				}

				// Each timer starts when speed crosses its threshold and resets when speed goes
				// back, so a switch needs the condition to hold for the full delay.
				if (this.display.getType() == 2) {
					if (this.speed < zonePrices.slowSpeed) {
						if (this.slowSince == 0L) {
							this.slowSince = now;
						}
						this.fastSince = 0L;
					} else {
						this.slowSince = 0L;
					}
				} else if (this.display.getType() == 1) {
					if (this.speed > zonePrices.fastSpeed) {
						if (this.fastSince == 0L) {
							this.fastSince = now;
						}
						this.slowSince = 0L;
					} else {
						this.fastSince = 0L;
					}
				}

				// no position for too long while driving: fall back to time mode
				if (this.display.getType() == 2
						&& this.lastLocationTime > 0L
						&& this.secondsBetween(now, this.lastLocationTime) > settings.gpsLossDelay) {
					// The loss check needs lastLocationTime above 0; setting it to 0 below turns
					// the check off until a new position is accepted.
					locationChanged = false;
					display.endTime = now;
					history.addElement(display);

					display = new DurationReading(zonePrices.timeRate(), zonePrices.timeStep);
					startSegments();
					display.ready = locationChanged;
					// Zeroes speed and clears GeoMath and the tracker's last location.
					resetTrip();
					display.text = this.getSpeedText();
					this.lastLocationTime = 0L;
				} else {
					switch (display.getType()) {
						case 1:
							// Fast for fastDelay seconds in time mode switches to distance mode.
							if (fastSince != 0L
									&& secondsBetween(now, fastSince) >= zonePrices.fastDelay) {
								display.endTime = now;

								// the movement collected before the switch becomes a distance reading
								if (segments != null && segments.size() > 0) {
									recording = false;
									// The time reading ends at the latest of: fastDelay before
									// now, its own start, and the first sample. E.g. now 100 s,
									// fastDelay 10, start 20 s and first sample 95 s end it at 95
									// s; the accelerating run is charged as distance instead.
									display.endTime = Math.max(now - zonePrices.fastDelay * 1000,
											Math.max(display.startTime, ((FareInterval) segments.firstElement()).startTime));
									double distance = 0.0;

									for (int i = 0; i < segments.size(); i++) {
										distance += ((FareInterval) segments.elementAt(i)).distance();
									}

									final LocationReading segmentDisplay = new LocationReading(zonePrices.distanceRate(),
											zonePrices.distanceStep);
									segmentDisplay.source = distance;
									history.addElement(segmentDisplay);
									segments.clear();
								}

								history.addElement(display);

								display = new LocationReading(zonePrices.distanceRate(), zonePrices.distanceStep);
								((LocationReading) display).setCoords(lastLat, lastLon);
								display.ready = locationChanged;
								display.text = this.getSpeedText();
							}
							break;

						case 2:
							// Slow for slowDelay seconds in distance mode switches back to time
							// mode and restarts sample collection.
							if (slowSince != 0L
									&& secondsBetween(now, slowSince) >= zonePrices.slowDelay) {
								history.addElement(display);

								display = new DurationReading(zonePrices.timeRate(), zonePrices.timeStep);
								startSegments();
								display.ready = locationChanged;
								display.text = this.getSpeedText();
							}
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public void resetTrip() {
		// Clears GeoMath's speed data and the tracker's last location, so averaging starts over.
		GeoMath.reset();
		GpsTracker.getInstance().resetLastLocation();
		this.speed = 0.0;
	}

	final boolean isActive() {
		return started;
	}

	/** Leaves the waiting mode and restores the mode saved by suspend() */
	public void restoreMode() {
		// Does nothing unless suspend has frozen the meter.
		if (this.frozen) {
			try {
				if (!FormatUtils.isEmpty(this.orderId) && this.display != null) {
					display.endTime = ServerConfig.getInstance().getAdjustedTime();
					history.addElement(display);

					final TariffSchedule zonePrices = currentZone.schedule;

					switch (pendingMode) {
						case 1:
							display = new DurationReading(zonePrices.timeRate(), zonePrices.timeStep);
							break;
						case 2:
							display = new LocationReading(zonePrices.distanceRate(), zonePrices.distanceStep);
							// The distance runs on from where the car waited.
							((LocationReading) display).setCoords(lastLat, lastLon);
							break;
						case 4:
							display = new BaseFareReading(settings.baseFare);
							break;
						case 5:
							display = new StaticReading(settings.tariffId);
							break;
						default:
							break;
					}

					display.ready = locationChanged;
					display.text = this.getSpeedText();
				}
			} finally {
				// frozen is cleared even when there is no order or the switch throws.
				frozen = false;
			}
		}
	}

	/** Switches into waiting mode, remembering the current mode */
	public final void suspend() {
		// Does nothing while already frozen.
		if (!this.frozen) {
			try {
				// When already in waiting mode or without an order, only frozen is set, and
				// pendingMode stays as it was.
				if (!FormatUtils.isEmpty(this.orderId) && (this.display != null)
						&& (display.getType() != 3)) {
					final TariffSchedule zonePrices = currentZone.schedule;
					this.pendingMode = display.getType();

					display.endTime = ServerConfig.getInstance().getAdjustedTime();
					history.addElement(display);

					display = new IdleReading(zonePrices.waitRate(), zonePrices.idleStep);
					display.ready = locationChanged;
					display.text = this.getSpeedText();
				}
			} finally {
				this.frozen = true;
			}
		}
	}

	public TariffInfo getState() {
		// Collects zone name, live reading, schedule, both fare variants, and the rounded totals
		// across all zones into one state object.
		return new TariffInfo(settings.getRouteName(currentZone.label),
				display, settings.payType,
				currentZone.schedule, getTotalDistance(),
				getFareWithExtra(), getFareWithTime(),
				calcDistance(), calcTime(), calcSlowTime(),
				settings.rateC);
	}

	public void finish() {
		// Stopping first keeps recalculate and location updates from touching the readings while
		// they are folded.
		stop();
		if (!FormatUtils.isEmpty(this.orderId) && (this.display != null)) {
			display.endTime = ServerConfig.getInstance().getAdjustedTime();
			history.addElement(display);

			// With display null, sumByMode counts only history and the zone's saved totals, so the
			// closed reading is counted exactly once.
			display = null;

			this.currentZone.distanceMeters = this.sumByMode((byte) 2);
			this.currentZone.driveMillis = this.sumByMode((byte) 1);
			this.currentZone.idleMillis = this.sumByMode((byte) 3);

			// Cleared only after folding, because the totals above still read history.
			history.clear();
		}
	}

	public String getSpeedText() {
		// Speed formatted with two decimals for the readings' text.
		return FormatUtils.formatNumber(speed, 2);
	}

	/** Starts collecting location samples for the time mode */
	void startSegments() {
		// A new vector drops any samples from the previous time reading.
		recording = true;
		segments = new Vector();
	}

	public void stopSegments() {
		// Stops collection and drops the collected samples.
		recording = false;
		segments = new Vector();
	}
}
