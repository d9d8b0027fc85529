/*
 * Keeps the progress of one order as a journal of seven ordered steps, each a time plus set, sent
 * and saved flags, except step 7, which carries a tariff snapshot built from the cost fields. The
 * setters record a step and make it pending. sendPending then uses nextStep to walk the pending
 * steps and sendEvents to batch them into one OrderMessage. markReceived marks confirmed steps
 * saved and forces the next send. The whole state is written by saveToDatabase to a single journal
 * row plus a margins table, and the constructor reloads it through loadFromDatabase. init creates
 * the shared instance, and CheckAndSendThread runs sendNow away from the calling thread.
 */
package ru.calbeto.taxi.driver.app.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Enumeration;
import java.util.Vector;

import lombok.SneakyThrows;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.message.OrderMessage;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FileStorage;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;

public class OrderJournal
{
	/**
	 * Assigned only by init, so getInstance returns null until init has run.
	 */
	static OrderJournal instance;

	/**
	 * Static monitor shared by every instance; sendPending holds it while it checks and sends.
	 */
	static Object lock = new Object();

	Context context;

	SQLiteDatabase database;

	OrderDatabaseHelper location;

	public static OrderJournal getInstance()
	{
		return instance;
	}

	/**
	 * The context argument is not read; this returns the same instance as the no-argument form.
	 */
	public static OrderJournal getInstance(Context context)
	{
		return getInstance();
	}

	/**
	 * Replaces any earlier instance, and the new one reads its state from the database at once, so
	 * the journal tables must already exist.
	 */
	public static void init(Context context, SQLiteDatabase database, OrderDatabaseHelper location)
	{
		instance = new OrderJournal(context, database, location);
	}

	private OrderJournal(Context context, SQLiteDatabase database, OrderDatabaseHelper location)
	{
		this.context = context;
		this.database = database;
		this.location = location;
		loadFromDatabase();
	}

	/**
	 * Empty after reset; sendEvents builds and sends nothing while it is empty.
	 */
	String orderId;

	long tookOrder;

	boolean setTookOrder;

	boolean sentTookOrder;

	boolean savedTookOrder;

	long hasLeft;

	boolean setHasLeft;

	boolean sentHasLeft;

	boolean savedHasLeft;

	long waitingClient;

	boolean setWaitingClient;

	boolean sentWaitingClient;

	boolean savedWaitingClient;

	/**
	 * Position captured by startWaitingClient and sent only with step 3; it stays 0.0 after reset
	 * if no valid fix was available.
	 */
	double lat;

	double lon;

	long withClient;

	boolean setWithClient;

	boolean sentWithClient;

	boolean savedWithClient;

	long notPaid;

	boolean setNotPaid;

	boolean sentNotPaid;

	boolean savedNotPaid;

	long orderCompletedTime;

	boolean setOrderCompleted;

	boolean sentOrderCompleted;

	boolean savedOrderCompleted;

	/**
	 * Flags for step 7, the completion details. The cost setters clear its sent and saved flags,
	 * but only setCompleteInfo sets it.
	 */
	boolean setCompliteInfo;

	boolean sentCompliteInfo;

	boolean savedCompliteInfo;

	/**
	 * Holds ValueEntry items, not TariffItem. It is null after reset but an empty Vector after
	 * setManualMargins(null).
	 */
	Vector manualMargins;

	double totalCost;

	double waitCost;

	int waitFreeMinutes;

	int waitMinutes;

	boolean isTaxometer;

	double taxometerCost;

	int paymentWaitMinutes;

	boolean extraFlag;

	double taxometerTime;

	double taxometerDistance;

	double taxometerIdle;

	int timeMinutes;

	double costFromServer;

	boolean driverSetCostManual;

	double driverManualCost;

	double winTripDiscount;

	String tariffZonesCalculation;

	boolean hasTariffZonesCalculation;

	/**
	 * Clears every step flag and figure, and also lastCheckTime so the next unforced sendPending
	 * is not throttled; closed and extraFlag are left as they are.
	 */
	public void reset()
	{
		orderId = "";
		tookOrder = 0;
		setTookOrder = false;
		sentTookOrder = false;
		savedTookOrder = false;
		hasLeft = 0;
		setHasLeft = false;
		sentHasLeft = false;
		savedHasLeft = false;
		waitingClient = 0;
		setWaitingClient = false;
		sentWaitingClient = false;
		savedWaitingClient = false;
		lat = 0.0;
		lon = 0.0;
		withClient = 0;
		setWithClient = false;
		sentWithClient = false;
		savedWithClient = false;
		notPaid = 0;
		setNotPaid = false;
		sentNotPaid = false;
		savedNotPaid = false;
		orderCompletedTime = 0;
		setOrderCompleted = false;
		sentOrderCompleted = false;
		savedOrderCompleted = false;
		setCompliteInfo = false;
		sentCompliteInfo = false;
		savedCompliteInfo = false;
		manualMargins = null;
		totalCost = 0.0;
		waitCost = 0.0;
		waitFreeMinutes = 0;
		waitMinutes = 0;
		paymentWaitMinutes = 0;
		timeMinutes = 0;
		isTaxometer = false;
		taxometerCost = 0.0;
		taxometerTime = 0.0;
		taxometerDistance = 0.0;
		taxometerIdle = 0.0;
		tariffZonesCalculation = "";
		hasTariffZonesCalculation = false;
		costFromServer = 0.0;
		driverManualCost = 0.0;
		driverSetCostManual = false;
		winTripDiscount = 0.0;
		lastCheckTime = 0;
	}

	public final void setOrderId(String id)
	{
		// The comparison handles null. Moving from order A to B wipes the journal, while setting A
		// again keeps its pending steps. reset() empties orderId, so the new id is stored
		// afterwards.
		if (orderId == null ? id != null : !orderId.equals(id))
			reset();
		orderId = id;
	}

	public final String getOrderId()
	{
		return orderId;
	}

	/**
	 * Each step setter follows the same pattern: store the time, mark the step set, and clear sent
	 * and saved. nextStep then treats the step as pending again, even if it was confirmed before.
	 */
	public final void setTookOrderTime(long time)
	{
		tookOrder = time;
		setTookOrder = true;
		sentTookOrder = false;
		savedTookOrder = false;
	}

	public final long getTookOrder()
	{
		return tookOrder;
	}

	public final void setHasLeftTime(long time)
	{
		hasLeft = time;
		setHasLeft = true;
		sentHasLeft = false;
		savedHasLeft = false;
	}

	public final long getHasLeft()
	{
		return hasLeft;
	}

	public final void startWaitingClient(Context context, long time)
	{
		waitingClient = time;
		setWaitingClient = true;
		sentWaitingClient = false;
		savedWaitingClient = false;
		// Coordinates are taken only with a GPS fix and only when both values pass
		// NumberUtils.isInvalid; otherwise lat and lon keep what they held.
		if (GpsTracker.getInstance().hasFix())
		{
			Vector lp = GpsTracker.getInstance().getCurrentPosition();
			if ((lp != null) && (!NumberUtils.isInvalid(((Double)lp.get(0)).doubleValue())) && (!NumberUtils.isInvalid(((Double)lp.get(1)).doubleValue())))
			{
				lat = ((Double)lp.get(0)).doubleValue();
				lon = ((Double)lp.get(1)).doubleValue();
			}
		}
	}

	public final long getWaitingClient()
	{
		return waitingClient;
	}

	public final void setWithClientTime(long time)
	{
		withClient = time;
		setWithClient = true;
		sentWithClient = false;
		savedWithClient = false;
	}

	public final long getWithClient()
	{
		return withClient;
	}

	public final void setNotPaid(long time)
	{
		notPaid = time;
		setNotPaid = true;
		sentNotPaid = false;
		savedNotPaid = false;
	}

	public final long getNotPaid()
	{
		return notPaid;
	}

	public final void setOrderCompleted(long time)
	{
		orderCompletedTime = time;
		setOrderCompleted = true;
		sentOrderCompleted = false;
		savedOrderCompleted = false;
		// Only this step setter writes to the database straight away, so the completion is stored
		// before any send is attempted.
		saveToDatabase();
	}

	public final long getOrderCompleted()
	{
		return orderCompletedTime;
	}

	/**
	 * Makes step 7 pending again after a tariff figure changes, as long as setCompliteInfo is
	 * still true.
	 */
	void resetCompleteFlags()
	{
		sentCompliteInfo = false;
		savedCompliteInfo = false;
	}

	public final void setManualMargins(Vector items)
	{
		// A fresh Vector is built on each call. Each TariffItem becomes a ValueEntry from its
		// number, code, amount and units in that order, and loadFromDatabase rebuilds entries in
		// the same positions.
		manualMargins = new Vector();
		if (items != null)
		{
			Enumeration mms = items.elements();
			while (mms.hasMoreElements())
			{
				TariffItem ti = (TariffItem)mms.nextElement();
				manualMargins.add(new ValueEntry(ti.number, ti.code, ti.getAmount(), ti.units));
			}
		}
		resetCompleteFlags();
	}

	public final void setTotalCost(double aTotalCost)
	{
		totalCost = aTotalCost;
		resetCompleteFlags();
	}

	public final void setWaitCost(double aWaitCost)
	{
		waitCost = aWaitCost;
		resetCompleteFlags();
	}

	public final void setWaitFreeMinutes(int aWaitFreeMinutes)
	{
		waitFreeMinutes = aWaitFreeMinutes;
		resetCompleteFlags();
	}

	public final void setWaitMinutes(int aWaitMinutes)
	{
		waitMinutes = aWaitMinutes;
		resetCompleteFlags();
	}

	public final void setTaxometer(boolean aIsTaxometer)
	{
		isTaxometer = aIsTaxometer;
		resetCompleteFlags();
	}

	public final void setTaxometerCost(double aTaxometerCost)
	{
		taxometerCost = aTaxometerCost;
		resetCompleteFlags();
	}

	public final void setPaymentWaitMinutes(int aPaymentWaitMinutes)
	{
		paymentWaitMinutes = aPaymentWaitMinutes;
		resetCompleteFlags();
	}

	public final void setTaxometerTime(double aTaxometerTime)
	{
		taxometerTime = aTaxometerTime;
		resetCompleteFlags();
	}

	public final void setTaxometerDistance(double aTaxometerDistance)
	{
		taxometerDistance = aTaxometerDistance;
		resetCompleteFlags();
	}

	public final void setTaxometerIdle(double aTaxometerIdle)
	{
		taxometerIdle = aTaxometerIdle;
		resetCompleteFlags();
	}

	public final void setTimeMinutes(int aTimeMinutes)
	{
		timeMinutes = aTimeMinutes;
		resetCompleteFlags();
	}

	public final void setCostFromServer(double aCostFromServer)
	{
		costFromServer = aCostFromServer;
		resetCompleteFlags();
	}

	/**
	 * Unlike the cost setters above, this setter and the three below do not clear step 7's sent
	 * and saved flags, so a change here alone does not queue it again.
	 */
	public void setTariffZonesCalculation(String aTariffZonesCalculation)
	{
		tariffZonesCalculation = aTariffZonesCalculation;
		hasTariffZonesCalculation = true;
	}

	public final void setDriverManualCost(double aDriverManualCost)
	{
		driverManualCost = aDriverManualCost;
	}

	public final void setWinTripDiscount(double aWinTripDiscount)
	{
		winTripDiscount = aWinTripDiscount;
	}

	public final void setDriverSetCostManual(boolean aDriverSetCostManual)
	{
		driverSetCostManual = aDriverSetCostManual;
	}

	public final boolean isDriverSetCostManual()
	{
		return driverSetCostManual;
	}

	public final double getDriverManualCost()
	{
		return driverManualCost;
	}

	public TariffResult buildSnapshot()
	{
		// Arguments are positional and must stay in the order the TariffResult constructor
		// expects.
		return new TariffResult(manualMargins, totalCost, waitCost, waitFreeMinutes, waitMinutes, isTaxometer, taxometerCost, costFromServer, taxometerTime, taxometerDistance, taxometerIdle, paymentWaitMinutes,	timeMinutes, extraFlag, driverSetCostManual, driverManualCost, winTripDiscount, tariffZonesCalculation, hasTariffZonesCalculation);
	}

	/**
	 * Set once the finished order has been saved, so a second finishing save is skipped. It is not
	 * stored in the database.
	 */
	boolean closed;

	public final boolean isClosed()
	{
		return closed;
	}

	public final void setClosed(boolean aClosed)
	{
		closed = aClosed;
	}

	public final boolean isCompleteInfoSet()
	{
		return setCompliteInfo;
	}

	/**
	 * Passing false also clears sent and saved, so step 7 is no longer pending; passing true
	 * queues it.
	 */
	public final void setCompleteInfo(boolean value)
	{
		setCompliteInfo = value;
		sentCompliteInfo = false;
		savedCompliteInfo = false;
	}

	/**
	 * Static, so the time of the last successful send survives init creating a new instance.
	 */
	static long lastSentTime = 0;

	/**
	 * Read once without the lock as a quick exit and again inside it, where the decision is made.
	 */
	boolean syncing = false;

	/**
	 * Adjusted server time of the last unforced check; it limits sendPending to one unforced run
	 * per second.
	 */
	long lastCheckTime = 0;

	/**
	 * The first pending step, or 0 when nothing is waiting.
	 */
	public byte getStep()
	{
		return nextStep((byte)0);
	}

	// Returns the first step after the given one that is set but neither sent nor saved, or 0.
	public byte nextStep(byte current)
	{
		// Steps are checked in ascending order, and current itself is excluded. Example: with
		// steps 1 and 2 saved and steps 3 and 5 set but unsent, getStep() gives 3, nextStep(3)
		// gives 5 and nextStep(5) gives 0, which ends the loop in sendEvents.
		if ((setTookOrder) && (!sentTookOrder) && (!savedTookOrder) && (current < 1))
			return (byte)1;
		if ((setHasLeft) && (!sentHasLeft) && (!savedHasLeft) && (current < 2))
			return (byte)2;
		if ((setWaitingClient) && (!sentWaitingClient) && (!savedWaitingClient) && (current < 3))
			return (byte)3;
		if ((setWithClient) && (!sentWithClient) && (!savedWithClient) && (current < 4))
			return (byte)4;
		if ((setNotPaid) && (!sentNotPaid) && (!savedNotPaid) && (current < 5))
			return (byte)5;
		if ((setOrderCompleted) && (!sentOrderCompleted) && (!savedOrderCompleted) && (current < 6))
			return (byte)6;
		if ((setCompliteInfo) && (!sentCompliteInfo) && (!savedCompliteInfo) && (current < 7))
			return (byte)7;
		return (byte)0;
	}

	public void startCheckThread()
	{
		// A new thread is started on each call; the lock and the one-second throttle in
		// sendPending limit how often overlapping threads actually send.
		CheckAndSendThread cast = new CheckAndSendThread(this);
		cast.start();
	}

	public void sendNow()
	{
		// Unforced, so it does nothing when the last check was less than a second ago.
		sendPending(false);
	}

	public boolean isSendOverdue()
	{
		// True when more than 30 seconds have passed since the last send. Example: now 45000 and
		// lastSentTime 10000 give 35000, so true; abs also catches a clock that moved backwards.
		return Math.abs(ServerConfig.getInstance().getAdjustedTime() - lastSentTime) > 30000;
	}

	public void sendPending(boolean force)
	{
		if (syncing)
			return;
		synchronized (lock)
		{
			if (syncing)
				return;
			try
			{
				syncing = true;
				// Forced calls, such as the one from markReceived, skip the throttle so the next
				// pending steps go out straight after a confirmation.
				if (!force)
				{
					long now = ServerConfig.getInstance().getAdjustedTime();
					// Example: with lastCheckTime 5000 and now 5600 the gap is 600 ms, so this
					// returns and lastCheckTime stays 5000.
					if (Math.abs(now - lastCheckTime) < 1000)
						return;
					lastCheckTime = now;
				}
				byte step = getStep();
				if (step != 0)
				{
					try
					{
						sendEvents(step);
						// Updated only after sendEvents returns normally; a failed send leaves the
						// previous time, so isSendOverdue keeps reporting an overdue send.
						lastSentTime = ServerConfig.getInstance().getAdjustedTime();
					}
					catch (Exception eee)
					{
						// The step number is inserted into a stored message template before
						// logging.
						ErrorLog.log(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short)178), String.valueOf(step)), eee);
					}
				}
			}
			finally
			{
				// Cleared in finally so that an early return or an exception does not block every
				// later send.
				syncing = false;
			}
		}
	}

	/**
	 * Lets the checked Exception from the default branch escape without a throws clause;
	 * sendPending catches it.
	 */
	@SneakyThrows
	public final void sendEvents(byte step)
	{
		{
			// With no order id nothing is built or sent, and the pending steps stay pending.
			if (!FormatUtils.isEmpty(orderId))
			{
				OrderMessage om = new OrderMessage();
				// Collects every pending step from the starting one upward into a single message.
				// Step 3 adds the stored coordinates and step 7 adds the tariff snapshot.
				while (step != 0)
				{
					switch (step)
					{
						case 1:
							om.addRecord(orderId, (byte)1, getTookOrder());
							break;
						case 2:
							om.addRecord(orderId, (byte)2, getHasLeft());
							break;
						case 3:
							om.addRecordWithCoords(orderId, (byte)3, getWaitingClient(), this.lat, this.lon);
							break;
						case 4:
							om.addRecord(orderId, (byte)4, getWithClient());
							break;
						case 5:
							om.addRecord(orderId, (byte)5, getNotPaid());
							break;
						case 6:
							om.addRecord(orderId, (byte)6, getOrderCompleted());
							break;
						case 7:
							om.addRecordWithDetails(orderId, (byte)7, this.buildSnapshot());
							break;
						default:
							// Reached only when the starting step is outside 1 to 7, since
							// nextStep returns only those values or 0.
							throw new Exception(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short)177), String.valueOf(step)));
					}
					step = nextStep(step);
				}
				// No flags change here; a step stops being pending only when markReceived sets its
				// saved flag.
				ServiceBus.getInstance().send(om);
			}
		}
	}

	public void markReceived(byte stepReceived)
	{
		try
		{
			boolean completeInfoReceived = false;
			// a confirmed step also marks every earlier step as saved
			switch (stepReceived)
			{
				// Step 1 confirms only itself, through the assignment after the switch.
				case 1:
					break;
				// The cases fall through, so confirming step N marks N and every lower step saved.
				// Example: 4 sets saved for 4, 3 and 2, and then savedTookOrder below.
				case 7:
					savedCompliteInfo = true;
					// Clearing the set flag as well keeps step 7 from being pending again until
					// setCompleteInfo(true) is called.
					setCompliteInfo = false;
					completeInfoReceived = true;
				case 6:
					savedOrderCompleted = true;
				case 5:
					savedNotPaid = true;
				case 4:
					savedWithClient = true;
				case 3:
					savedWaitingClient = true;
				case 2:
					savedHasLeft = true;
					break;
				default:
					// An unknown step number is logged by the catch below, and savedTookOrder and
					// the file stay untouched.
					throw new Exception(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short)177), String.valueOf(stepReceived)));
			}
			savedTookOrder = true;
			if (completeInfoReceived)
				FileStorage.clearFile(context, "order");
			// Forced, so the remaining steps are sent at once instead of waiting out the
			// one-second throttle.
			sendPending(true);
		}
		catch (Exception eee)
		{
			ErrorLog.log("RecivedJournalData", eee);
		}
	}

	public void loadFromDatabase()
	{
		// Reset first, so an empty table leaves a cleared journal with an empty order id.
		reset();
		Cursor c = database.query("table_order_journal", null, null, null, null, null, null);
		try
		{
			// Only the first row is read; saveToDatabase writes at most one.
			if ((c != null) && (c.moveToFirst()))
			{
				orderId = c.getString(c.getColumnIndex("id_order"));
				tookOrder = c.getLong(c.getColumnIndex("took_order"));
				// Booleans are stored as integers, and only 1 counts as true.
				setTookOrder = c.getInt(c.getColumnIndex("set_took_order")) == 1;
				sentTookOrder = c.getInt(c.getColumnIndex("sent_took_order")) == 1;
				savedTookOrder = c.getInt(c.getColumnIndex("saved_took_order")) == 1;
				hasLeft = c.getLong(c.getColumnIndex("has_left"));
				setHasLeft = c.getInt(c.getColumnIndex("set_has_left")) == 1;
				sentHasLeft = c.getInt(c.getColumnIndex("sent_has_left")) == 1;
				savedHasLeft = c.getInt(c.getColumnIndex("saved_has_left")) == 1;
				waitingClient = c.getLong(c.getColumnIndex("waiting_client"));
				setWaitingClient = c.getInt(c.getColumnIndex("set_waiting_client")) == 1;
				sentWaitingClient = c.getInt(c.getColumnIndex("sent_waiting_client")) == 1;
				savedWaitingClient = c.getInt(c.getColumnIndex("saved_waiting_client")) == 1;
				withClient = c.getLong(c.getColumnIndex("with_client"));
				setWithClient = c.getInt(c.getColumnIndex("set_with_client")) == 1;
				sentWithClient = c.getInt(c.getColumnIndex("sent_with_client")) == 1;
				savedWithClient = c.getInt(c.getColumnIndex("saved_with_client")) == 1;
				notPaid = c.getLong(c.getColumnIndex("not_paid"));
				setNotPaid = c.getInt(c.getColumnIndex("set_not_paid")) == 1;
				sentNotPaid = c.getInt(c.getColumnIndex("sent_not_paid")) == 1;
				savedNotPaid = c.getInt(c.getColumnIndex("saved_not_paid")) == 1;
				orderCompletedTime = c.getLong(c.getColumnIndex("order_comlited"));
				setOrderCompleted = c.getInt(c.getColumnIndex("set_order_complited")) == 1;
				sentOrderCompleted = c.getInt(c.getColumnIndex("sent_order_complited")) == 1;
				savedOrderCompleted = c.getInt(c.getColumnIndex("saved_order_complited")) == 1;
				setCompliteInfo = c.getInt(c.getColumnIndex("set_complite_info")) == 1;
				sentCompliteInfo = c.getInt(c.getColumnIndex("sent_complite_info")) == 1;
				savedCompliteInfo = c.getInt(c.getColumnIndex("saved_complite_info")) == 1;
				totalCost = c.getDouble(c.getColumnIndex("total_cost"));
				waitCost = c.getDouble(c.getColumnIndex("wait_cost"));
				waitFreeMinutes = c.getInt(c.getColumnIndex("wait_free_minutes"));
				waitMinutes = c.getInt(c.getColumnIndex("wait_minutes"));
				isTaxometer = c.getInt(c.getColumnIndex("is_taxometer")) == 1;
				taxometerCost = c.getDouble(c.getColumnIndex("taxometer_cost"));
				taxometerTime = c.getDouble(c.getColumnIndex("taxometer_time"));
				taxometerDistance = c.getDouble(c.getColumnIndex("taxometer_distance"));
				taxometerIdle = c.getDouble(c.getColumnIndex("taxometer_idle"));
				// This column name must match the one in saveToDatabase character for character,
				// including its escaped first letter.
				costFromServer = c.getDouble(c.getColumnIndex("\u0441ost_from_server"));
				paymentWaitMinutes = c.getInt(c.getColumnIndex("payment_wait_minutes"));
				timeMinutes = c.getInt(c.getColumnIndex("time_minutes"));
				driverSetCostManual = c.getInt(c.getColumnIndex("driver_set_cost_manual")) == 1;
				driverManualCost = c.getDouble(c.getColumnIndex("driver_manual_cost"));
				winTripDiscount = c.getDouble(c.getColumnIndex("win_tripDiscount"));
				lat = c.getDouble(c.getColumnIndex("lat"));
				lon = c.getDouble(c.getColumnIndex("lon"));
				hasTariffZonesCalculation = c.getInt(c.getColumnIndex("has_tariff_zones_calculation")) == 1;
				tariffZonesCalculation = c.getString(c.getColumnIndex("tariff_zones_calculation"));
				// margins
				Cursor cm = database.query("table_order_journal_manual_added_margins", null, "id_order=?", new String[] {orderId}, null, null, null);
				if (cm == null)
					cm.close();
				else
				{
					try
					{
						if (cm.moveToFirst())
						{
							manualMargins = new Vector();
							final int idxId = cm.getColumnIndex("id_margin");
							final int idxBaseValue = cm.getColumnIndex("base_value");
							final int idxValue = cm.getColumnIndex("value");
							do
							{
								final int id = cm.getInt(idxId);
								final double baseValue = cm.getDouble(idxBaseValue);
								final double value = cm.getDouble(idxValue);
								if (manualMargins == null)
									manualMargins = new Vector();
								// Arguments keep the same positions as in setManualMargins: the
								// amount was saved as base_value and the units as value. The code is
								// not stored, so it comes back null.
								manualMargins.addElement(new ValueEntry(id, null, baseValue, value));
							}
							while (cm.moveToNext());
						}
					}
					finally
					{
						cm.close();
					}
				}
			}
		}
		finally
		{
			c.close();
		}
	}

	public void saveToDatabase()
	{
		try
		{
			// Both tables are emptied on every call, so they hold at most one journal. When no
			// step is pending, nothing is written and the tables stay empty.
			database.delete("table_order_journal", null, null);
			database.delete("table_order_journal_manual_added_margins", null, null);
			if (getStep() != 0)
			{
				ContentValues cv = new ContentValues();
				// The journal row and its margins are inserted in one transaction, which is
				// committed only if setTransactionSuccessful is reached.
				database.beginTransaction();
				try
				{
					// orders
					cv.put("id_order", orderId);
					cv.put("took_order", tookOrder);
					cv.put("set_took_order", (setTookOrder ? 1 : 0));
					cv.put("sent_took_order", (sentTookOrder ? 1 : 0));
					cv.put("saved_took_order", (savedTookOrder ? 1 : 0));
					cv.put("has_left", hasLeft);
					cv.put("set_has_left", (setHasLeft ? 1 : 0));
					cv.put("sent_has_left", (sentHasLeft ? 1 : 0));
					cv.put("saved_has_left", (savedHasLeft ? 1 : 0));
					cv.put("waiting_client", waitingClient);
					cv.put("set_waiting_client", (setWaitingClient ? 1 : 0));
					cv.put("sent_waiting_client", (sentWaitingClient ? 1 : 0));
					cv.put("saved_waiting_client", (savedWaitingClient ? 1 : 0));
					cv.put("with_client", withClient);
					cv.put("set_with_client", (setWithClient ? 1 : 0));
					cv.put("sent_with_client", (sentWithClient ? 1 : 0));
					cv.put("saved_with_client", (savedWithClient ? 1 : 0));
					cv.put("not_paid", notPaid);
					cv.put("set_not_paid", (setNotPaid ? 1 : 0));
					cv.put("sent_not_paid", (sentNotPaid ? 1 : 0));
					cv.put("saved_not_paid", (savedNotPaid ? 1 : 0));
					cv.put("order_comlited", orderCompletedTime);
					cv.put("set_order_complited", (setOrderCompleted ? 1 : 0));
					cv.put("sent_order_complited", (sentOrderCompleted ? 1 : 0));
					cv.put("saved_order_complited", (savedOrderCompleted ? 1 : 0));
					cv.put("set_complite_info", (setCompliteInfo ? 1 : 0));
					cv.put("sent_complite_info", (sentCompliteInfo ? 1 : 0));
					cv.put("saved_complite_info", (savedCompliteInfo ? 1 : 0));
					cv.put("total_cost", totalCost);
					cv.put("wait_cost", waitCost);
					cv.put("wait_free_minutes", waitFreeMinutes);
					cv.put("wait_minutes", waitMinutes);
					cv.put("is_taxometer", (isTaxometer ? 1 : 0));
					cv.put("taxometer_cost", taxometerCost);
					cv.put("taxometer_time", taxometerTime);
					cv.put("taxometer_distance", taxometerDistance);
					cv.put("taxometer_idle", taxometerIdle);
					cv.put("\u0441ost_from_server", costFromServer);
					cv.put("payment_wait_minutes", paymentWaitMinutes);
					cv.put("time_minutes", timeMinutes);
					cv.put("driver_set_cost_manual", (driverSetCostManual ? 1 : 0));
					cv.put("driver_manual_cost", driverManualCost);
					cv.put("win_tripDiscount", winTripDiscount);
					cv.put("lat", lat);
					cv.put("lon", lon);
					cv.put("tariff_zones_calculation", tariffZonesCalculation);
					cv.put("has_tariff_zones_calculation", (hasTariffZonesCalculation ? 1 : 0));
					database.insert("table_order_journal", null, cv);
					// margins
					if (manualMargins != null)
					{
						Enumeration margins = manualMargins.elements();
						while (margins.hasMoreElements())
						{
							cv.clear();
							cv.put("id_order", orderId);
							final ValueEntry m = (ValueEntry)margins.nextElement();
							// Id, amount and value go into id_margin, base_value and value, the
							// columns loadFromDatabase reads back.
							cv.put("id_margin", m.getId());
							cv.put("base_value", m.getAmount());
							cv.put("value", m.getValue());
							database.insert("table_order_journal_manual_added_margins", null, cv);
						}
					}
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();
				}
				if (AppConfig.isDebug())
					Logger.logDebugIfEnabled("DB (order journal)");
			}
		}
		catch (Exception eee)
		{
			// Failures, including those from the deletes, are logged and not rethrown, so callers
			// such as setOrderCompleted carry on.
			ErrorLog.log(ResourceStore.getString(context, (short)176), eee);
		}
	}
}
