/*
 * Runs one taxi order at a time through its stages, kept in state as 1 took, 2 left, 3 waiting, 4
 * with client and 6 payment, and builds a screen for each stage. It also works out the fare and
 * writes the meter totals to SQLite. Button presses reach handleAction, which walks the
 * transitions table into changeState. changeState shows the next screen, stamps and saves the
 * OrderJournal and publishes an order event. Server pushes arrive through onOrderUpdate,
 * onStateCommand and onArrivalTime. Dialogs report back through onDialogClosed, and the meter
 * reports through the FareListener callbacks. The fare comes from calculateCost, which combines
 * the fixed price or meter total with late-wait, idle, services, rebate, discounts, the minimum
 * price and rounding. initialize must run first: it creates the shared instance and sets the
 * context, listener and screen host that nearly every method uses.
 */
package ru.calbeto.taxi.driver.app.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import ru.calbeto.event.MessageListener;
import ru.calbeto.event.Stoppable;
import ru.calbeto.event.TaskScheduler;
import ru.calbeto.gps.CoordinateUtils;
import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.CodeFilter;
import ru.calbeto.taxi.driver.app.fare.FareListener;
import ru.calbeto.taxi.driver.app.fare.TariffInfo;
import ru.calbeto.taxi.driver.app.fare.TariffSchedule;
import ru.calbeto.taxi.driver.app.fare.TaxometerController;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.state.AppState;
import ru.calbeto.taxi.driver.state.OrderState;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.FareBreakdown;
import ru.calbeto.taxi.driver.ui.FilterView;
import ru.calbeto.taxi.driver.ui.FormSection;
import ru.calbeto.taxi.driver.ui.ItemListOwner;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.ListItem;
import ru.calbeto.taxi.driver.ui.NumericSetting;
import ru.calbeto.taxi.driver.ui.OrderItem;
import ru.calbeto.taxi.driver.ui.ReceiptBuilder;
import ru.calbeto.taxi.driver.ui.TimerRecord;
import ru.calbeto.taxi.driver.ui.gauge.DurationReading;
import ru.calbeto.taxi.driver.ui.gauge.BaseFareReading;
import ru.calbeto.taxi.driver.ui.gauge.LocationReading;
import ru.calbeto.taxi.driver.ui.gauge.Reading;
import ru.calbeto.taxi.driver.ui.gauge.StaticReading;
import ru.calbeto.taxi.driver.ui.gauge.IdleReading;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.util.TimeScale;
import ru.calbeto.taxi.driver.util.UnsignedBytes;

/**
 * Менеджер таксометра: ведёт заказ по этапам (принят, выехал, ожидание, с клиентом, оплата),
 * считает стоимость поездки и хранит данные таксометра в SQLite.
 */
public final class TaxometerManager implements Stoppable, ItemListOwner, FareListener {
   /**
    * Set on the first setOrderTime call and shared by all instances, so the zone offset is read
    * only once per process.
    */
   static boolean offsetInitialized;
   /**
    * Raw zone offset in milliseconds from TimeZone.getRawOffset, so daylight saving is not
    * included; it is subtracted from order and arrival times before they are compared with the
    * adjusted clock.
    */
   static int timeZoneOffset;
   /**
    * The single manager created by initialize; getInstance returns null until then.
    */
   static TaxometerManager instance;
   /**
    * Services that came with the order. It stays null until the first addOrderService call, so
    * every reader checks for null first.
    */
   Vector orderServices;
   Tariff taxometerTariff;
   TariffRule orderDiscount;
   String onWayNote;
   String rideNote;
   String waitNote;
   JournalChecker refreshTask;
   /**
    * Fare for paid late waiting, set by chargeLateWait; it is part of the base in calculateCost
    * unless a fixed price is used.
    */
   double lateCost;
   /**
    * Paid late-wait minutes, possibly fractional. It is set either from the server
    * (setPaidWaitMinutes) or from the lateness measured in chargeLateWait.
    */
   double paidWaitMinutes;
   FilterView taxometerView;
   boolean lateCharged;
   /**
    * Meter fare including extras, read from the controller state; when the controller has active
    * zones, saveOrder replaces it with taxometerTotal.
    */
   double taxometerCost;
   /**
    * Meter fare from controller.getFare; calculateCost adds it to the base when no fixed price is
    * used.
    */
   double taxometerTotal;
   /**
    * Amount of the order discount from the last calculateCost call; the payment screen shows it
    * separately from the base.
    */
   double orderDiscountAmount;
   FormSection priceDialog;
   BaseItem currentScreen;
   ItemListView lateDialog;
   String minutesLabel;
   BaseItem rideScreen;
   boolean prepaid;
   boolean hasDiscount;
   String discountName;
   byte discountType;
   double discountValue;
   boolean discountApplied;
   int discountId;
   boolean paymentRequest;
   int paymentMode;
   String paymentCommand;
   public int freeWaitMinutes;
   OrderItem idleDialog;
   public boolean hasRebate;
   public byte rebateType;
   public double rebateValue;
   public String rebateName;
   public double deliveryLat;
   public double deliveryLon;
   public boolean hasDeliveryCoords;
   public double pickupLat;
   public double pickupLon;
   public boolean hasPickupCoords;
   /**
    * Free plus paid late-wait minutes, recorded in the journal by saveOrder.
    */
   long totalLateMinutes;
   /**
    * Free late-wait minutes covered by the grace period, as worked out in chargeLateWait.
    */
   long freeLateMinutes;
   /**
    * Time the plain ride screen was shown; it is 0 when nothing is being timed, and onDialogClosed
    * turns the interval into untrackedMinutes.
    */
   long rideScreenShownAt;
   /**
    * Whole minutes spent on the non-meter ride screen, summed over every time it was shown;
    * saveOrder writes them as the trip time.
    */
   int untrackedMinutes;
   BaseItem waitingScreen;
   BaseItem lateScreen;
   /**
    * The deadline the late-wait timers count toward. A value of 0 means no deadline, and then
    * chargeLateWait charges nothing.
    */
   long arrivalDeadline;
   BaseItem onWayScreen;
   BaseItem tookScreen;
   ItemListView paymentScreen;
   OrderItem addServiceDialog;
   OrderItem removeServiceDialog;
   String stopMessage;
   OrderItem stopDialog;
   TaxometerManager lastInstance;
   /**
    * Services added by the driver on the payment screen; created on the first addition and emptied
    * by saveOrder after they are written to the journal.
    */
   Vector addedServices;
   /**
    * Index into services of the metered item whose value dialog is open; onDialogClosed uses it to
    * copy that item.
    */
   int selectedServiceIndex;
   FormSection serviceValueDialog;
   boolean allowManualPrice;
   double minManualPrice;
   AppView screens;
   int mapMode;
   Context context;
   MessageListener listener;
   byte roundingMode;
   double roundingStep;
   public String dispatcherPhone;
   String orderId;
   String orderInfo;
   String clientName;
   String orderRoute;
   long orderTime;
   /**
    * Free waiting after the deadline, in milliseconds; setLateGraceMinutes converts from minutes.
    */
   long lateGraceMillis;
   FareCalculator waitTariff;
   FareCalculator idleTariff;
   double fixedPrice;
   double minPrice;
   double fullPrice;
   private final byte MODE_NONE;
   private final byte MODE_ONE;
   private final byte MODE_TWO;
   // код действия, текущий этап, новый этап
   byte[][] transitions;
   /**
    * True while a payment request is waiting to be settled; changeState keeps it only when already
    * on the payment stage with a payment request.
    */
   public boolean finishPending;
   /**
    * Maps an action id to its ButtonAction, that is, whether the action needs a connection,
    * whether it is reported to the server, and which message code to run when offline.
    */
   Hashtable buttonActions;
   Vector services;
   /**
    * Command or message texts keyed by a Byte code; handleAction looks one up when a server action
    * happens offline.
    */
   Hashtable messages;
   boolean pendingLoad;
   boolean forceLeft;
   boolean linkedPayment;
   /**
    * Current stage. It is 0 when no order is active; showTookScreen, showOnWayScreen,
    * showWaitingScreen, showLateScreen, showRideScreen and showPaymentScreen set it to 1, 2, 3, 3,
    * 4 and 6.
    */
   public byte state;
   /**
    * Meter choice for the ride: 0 means not decided yet, 1 means a plain ride screen without the
    * meter, and 2 means the meter view. resolveTaxometerMode fills it in.
    */
   byte taxometerMode;
   long rideStartTime;
   boolean arrivedNotified;
   double discountAmount;
   boolean orderTimePassed;
   /**
    * Idle time in milliseconds. Both the constructor and reset start it at 1 rather than 0, and
    * the idle dialog's timer starts from idleMillis + 1.
    */
   int idleMillis;
   long idleDialogOpenedAt;
   double idleCost;
   boolean countFromOrderTime;
   boolean useFixedPrice;
   boolean hasFreeWait;
   final int PHASE_TOOK;
   final int PHASE_LEFT;
   final int PHASE_WAIT;
   boolean pendingRoute;
   boolean pendingStop;
   boolean pendingCall;
   boolean pendingSync;
   OrderDatabaseHelper dbHelper;
   SQLiteDatabase db;

   /**
    * Sets the defaults for a fresh order and opens the writable database. If opening fails, the
    * SQLiteException is only logged, construction still finishes and db stays unset.
    */
   TaxometerManager(Context context) {
      MODE_NONE = 0;
      MODE_ONE = 1;
      MODE_TWO = 2;
      // Each row is matched against both the pressed action and the current stage, so the same
      // action can lead on from different stages. For example, action 17 moves both stage 2 and
      // stage 3 to stage 4, while action 17 in stage 1 matches no row.
      transitions = new byte[][] { { 13, 1, 2 }, // принят -> выехал
            { 16, 2, 3 }, // выехал -> ожидание
            { 17, 2, 4 }, // выехал -> с клиентом
            { 17, 3, 4 }, // ожидание -> с клиентом
            { 18, 4, 6 } // с клиентом -> завершён
      };
      finishPending = false;
      buttonActions = new Hashtable();
      services = new Vector();
      messages = new Hashtable();
      pendingLoad = false;
      forceLeft = false;
      linkedPayment = false;
      state = 0;
      taxometerMode = 0;
      rideStartTime = 0L;
      arrivedNotified = false;
      discountAmount = 0.0;
      orderTimePassed = false;
      idleMillis = 1;
      idleDialogOpenedAt = 0L;
      idleCost = 0.0;
      countFromOrderTime = false;
      useFixedPrice = false;
      hasFreeWait = false;
      PHASE_TOOK = 1;
      PHASE_LEFT = 2;
      PHASE_WAIT = 3;
      pendingRoute = false;
      pendingStop = false;
      pendingCall = false;
      pendingSync = false;
      try {
         dbHelper = new OrderDatabaseHelper(context);
         db = dbHelper.getWritableDatabase();
      } catch (SQLiteException e) {
         Logger.logError("Ошибка при открытии базы таксометра", e);
      }
   }

   /**
    * The manager's database and helper are shared with OrderJournal, so the journal and the meter
    * tables live in one database. context, listener and screens are set here and not in the
    * constructor, so nothing else may be called before this.
    */
   public static void initialize(Context context, MessageListener listener, AppView screens) {
      instance = new TaxometerManager(context);
      instance.context = context;
      instance.listener = listener;
      instance.screens = screens;
      OrderJournal.init(instance.context, instance.db, instance.dbHelper);
   }

   /**
    * Closes the database through stop and logs any exception. The static reference is kept, so
    * getInstance still returns the stopped manager afterwards.
    */
   public static void releaseInstance() {
      try {
         if (instance != null) {
            instance.stop();
         }
      } catch (Exception e) {
         ErrorLog.log("deInit", e);
      }
   }

   public static final synchronized TaxometerManager getInstance() {
      return instance;
   }

   /**
    * Shows the idle (paid stop) dialog. A timer row is started from the idle time already counted,
    * so the time keeps adding up each time the dialog is opened. The closing time is added back to
    * idleMillis in onDialogClosed, using idleDialogOpenedAt.
    */
   BaseItem showIdleDialog() {
      StringBuffer summaryText = new StringBuffer();
      // The summary reads as a base price for the first threshold minutes, if there is one,
      // followed by the step price per stepLength minutes; prices are cut to whole numbers by
      // intValue.
      if (idleTariff != null) {
         if (!NumberUtils.isZero(idleTariff.basePrice)) {
            summaryText.append(Double.valueOf(idleTariff.basePrice).intValue()).append(" ")
                  .append(ResourceStore.getString(context, (short) 60)).append(' ')
                  .append(ResourceStore.getString(context, (short) 125)).append(' ').append(idleTariff.threshold)
                  .append(ResourceStore.getString(context, (short) 80)).append(" ")
                  .append(ResourceStore.getString(context, (short) 67)).append(" ");
         }
         summaryText.append(Double.valueOf(idleTariff.stepPrice).intValue()).append(" ")
               .append(ResourceStore.getString(context, (short) 60)).append(' ').append('/').append(' ')
               .append(idleTariff.stepLength).append(" ").append(ResourceStore.getString(context, (short) 80));
      } else {
         summaryText.append(ResourceStore.getString(context, (short) 126));
      }
      Vector items = new Vector();
      TimeScale ts;
      // The timer's rounding comes from the wait tariff, with its minute step turned into
      // milliseconds: a roundStep of 0.5 gives 0.5 × 60 × 1000 = 30000 ms.
      if (waitTariff != null) {
         ts = new TimeScale(waitTariff.roundStep * 60.0 * 1000.0, waitTariff.roundMode);
      } else {
         ts = null;
      }
      TimerRecord row = new TimerRecord((byte) 1,
            waitTariff != null ? ResourceStore.getString(context, (short) 127)
                  : ResourceStore.getString(context, (short) 74), idleMillis + 1, summaryText.toString(), (byte) 0,
            (byte) 0, (byte) 1);
      if (ts != null) {
         row.setTimeScale(ts);
      }
      items.addElement(row);
      new Hashtable().put(new Byte((byte) 7), ResourceStore.getString(context, (short) 128));
      // The dialog can't be dismissed by going back, and its owner is this manager, so closing it
      // goes through onDialogClosed, which adds up the idle time and cost.
      idleDialog = new OrderItem(ResourceStore.getString(context, (short) 74), null, items, null,
            CodeFilter.filterIds(new int[] { 7 }),
            CodeFilter.filterIds(new int[] { 255, 253, 251, 23, 250, 37, 157, 21, 26 }));
      idleDialog.cancelable = false;
      idleDialog.setOwner(this);
      idleDialogOpenedAt = ServerConfig.getInstance().getAdjustedTime();
      screens.showDialog(idleDialog);
      return idleDialog;
   }

   public final boolean isPrepaid() {
      return prepaid;
   }

   boolean isNavigationAvailable() {
      return CoordinateUtils.hasNavigator(context, true, true) || CoordinateUtils.hasMapApp(context);
   }

   public void saveJournal() {
      OrderJournal.getInstance().saveToDatabase();
   }

   public OrderJournal getJournal() {
      return OrderJournal.getInstance();
   }

   /**
    * Adds services to sum in three passes. Plain items are added first. Then each percentage rule
    * (type 4) gets the running sum as its base, and after that the other rules do. With excluded
    * set, as it is for a fixed price, the order's own services are skipped but the driver-added
    * ones are still counted.
    */
   double addServicesCost(double sum, boolean excluded) {
      Vector regular = new Vector();
      Vector percentages = new Vector();
      if (!excluded && orderServices != null) {
         Enumeration e = orderServices.elements();
         while (e.hasMoreElements()) {
            TariffItem extra = (TariffItem) e.nextElement();
            if (extra instanceof TariffRule) {
               if (((TariffRule) extra).getType() == 4) {
                  percentages.addElement(extra);
                  continue;
               }
               regular.addElement(extra);
               continue;
            }
            // Only plain items reach this line, so every rule is priced against a sum that already
            // holds all plain items from both lists.
            sum += extra.getAmount();
         }
      }
      if (addedServices != null) {
         Enumeration e = addedServices.elements();
         while (e.hasMoreElements()) {
            TariffItem extra = (TariffItem) e.nextElement();
            if (extra instanceof TariffRule) {
               if (((TariffRule) extra).getType() == 4) {
                  percentages.addElement(extra);
                  continue;
               }
               regular.addElement(extra);
               continue;
            }
            sum += extra.getAmount();
         }
      }
      // Percentage rules are applied before the other rules. A percentage therefore sees the base
      // and plain items but no other rule's amount, while later rules see the amounts added before
      // them.
      Enumeration e = percentages.elements();
      while (e.hasMoreElements()) {
         sum += ((TariffRule) e.nextElement()).calculateAmount(sum);
      }
      Enumeration e1 = regular.elements();
      while (e1.hasMoreElements()) {
         sum += ((TariffRule) e1.nextElement()).calculateAmount(sum);
      }
      return sum;
   }

   BaseItem changeState(byte newState, boolean isTimerRequest) {
      // Message 63 is posted before anything changes, for every requested stage, including unknown
      // ones.
      ServiceBus.getInstance().post(new Message2(63));
      // finishPending is kept only when a payment request exists, a finish was already pending and
      // the order is already in the payment stage; any other transition clears it.
      finishPending = paymentRequest && finishPending && state == 6;
      BaseItem screen;
      switch (newState) {
         case 1:
            screen = showTookScreen();
            currentScreen = screen;
            // Each case shows its screen first and then stamps the stage time in the journal. The
            // stage is therefore set on the manager before the journal is saved.
            OrderJournal.getInstance().setTookOrderTime(ServerConfig.getInstance().getAdjustedTime());
            OrderJournal.getInstance().saveToDatabase();
            ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "took");
            ServiceBus.getInstance().flush();
            break;
         case 2:
            screen = showOnWayScreen();
            currentScreen = screen;
            OrderJournal.getInstance().setHasLeftTime(ServerConfig.getInstance().getAdjustedTime());
            OrderJournal.getInstance().saveToDatabase();
            if (tookScreen != null) {
               tookScreen = null;
            }
            ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "has_left");
            break;
         case 3:
            screen = showWaitingScreen();
            currentScreen = screen;
            OrderJournal.getInstance().startWaitingClient(context, ServerConfig.getInstance().getAdjustedTime());
            OrderJournal.getInstance().saveToDatabase();
            if (onWayScreen != null) {
               onWayScreen = null;
            }
            ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "waiting");
            break;
         case 4:
            // The ride start is recorded only once, so going back into stage 4 does not restart
            // the minimum-ride clock that checkRideDuration uses.
            if (rideStartTime == 0L) {
               rideStartTime = ServerConfig.getInstance().getAdjustedTime();
            }
            // If late waiting must be charged, the late dialog comes first, and the ride screen is
            // built when that dialog closes (onDialogClosed calls startRide). Otherwise the ride
            // starts at once.
            screen = chargeLateWait();
            currentScreen = screen;
            if (screen == null) {
               screen = startRide(isTimerRequest);
               currentScreen = screen;
            } else if (resolveTaxometerMode() == 2 && taxometerView == null) {
               showTaxometer(screens.loadOrderDetails(taxometerTariff));
            }
            OrderJournal.getInstance().setWithClientTime(ServerConfig.getInstance().getAdjustedTime());
            OrderJournal.getInstance().saveToDatabase();
            ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "with_client");
            break;
         case 6: {
            boolean needUpdate;
            // A running meter is saved first, without closing the journal, so taxometerTotal holds
            // the latest fare before the payment screen works out the price.
            if (taxometerTariff != null && taxometerView != null && taxometerMode == 2) {
               saveOrder(false);
               needUpdate = true;
            } else {
               needUpdate = false;
            }
            if (paymentScreen != null) {
               paymentScreen = null;
            }
            // With a payment request and nothing metered (no meter tariff or a zero total), the
            // stop dialog is shown instead of the payment screen, and action 20 is sent through
            // requestStop. screens.setMode(0) runs only the first time.
            if (paymentRequest && (taxometerTariff == null || NumberUtils.isZero(taxometerTotal))) {
               if (!finishPending) {
                  screens.setMode(0);
               }
               finishPending = true;
               showStopDialog();
               requestStop();
               screen = null;
            } else {
               // Idle charges are not part of the meter, so the journal total is brought up to
               // date before the payment screen is built.
               if (idleCost > 0.0) {
                  OrderJournal.getInstance().setTotalCost(calculateCost() - discountAmount);
                  OrderJournal.getInstance().setWinTripDiscount(discountAmount);
                  OrderJournal.getInstance().saveToDatabase();
               }
               screen = currentScreen = showPaymentScreen();
               OrderJournal.getInstance().setNotPaid(ServerConfig.getInstance().getAdjustedTime());
               OrderJournal.getInstance().saveToDatabase();
               // Once the order has been saved, the meter view used as the ride screen is stopped
               // so it stops counting.
               if (needUpdate && rideScreen instanceof FilterView) {
                  ((FilterView) rideScreen).stop();
               }
            }
            ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "complited");
            break;
         }
         default:
            // An unknown stage is reported with its number put into the resource text; no screen
            // is returned, but resetOrder still runs below.
            listener.onError(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short) 102),
                  String.valueOf(newState)));
            screen = null;
            break;
      }
      screens.resetOrder();
      return screen;
   }

   /**
    * Restores the stage of an order loaded from saved state. Source type 2, or type 0 with
    * forceLeft set, goes straight to the on-way screen without a journal stamp. Any other nonzero
    * type goes through changeState with the timer flag and then reloads the journal. Type 0
    * without forceLeft reopens the took screen.
    */
   public final BaseItem handleOrderState(Context context, OrderState orderState) {
      boolean forceLeft = this.forceLeft;
      BaseItem screen;
      if (orderState.getSourceType() != 0 ? orderState.getSourceType() == 2 : forceLeft) {
         state = 2;
         ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "has_left");
         screen = showOnWayScreen();
      } else if (orderState.getSourceType() != 0) {
         screen = changeState(orderState.getSourceType(), true);
         OrderJournal.getInstance(context).loadFromDatabase();
      } else {
         state = 1;
         ServiceBus.getInstance().publish("ru.maxima.taxi.driver", "onorder", "took");
         screen = showTookScreen();
      }
      return screen;
   }

   /**
    * Closes the helper and then the database handle. Neither is reopened, so the manager can't
    * touch its tables afterwards.
    */
   @Override
   public void stop() {
      dbHelper.close();
      db.close();
   }

   public final void setRoundingMode(byte code) {
      roundingMode = code;
   }

   public final void setRebate(byte type, double value, String name) {
      hasRebate = true;
      rebateType = type;
      rebateValue = value;
      rebateName = name;
   }

   public final void putMessage(byte code, String text) {
      messages.put(new Byte(code), text);
   }

   public final void setRoundingStep(double step) {
      roundingStep = step;
   }

   public final void setPrices(double full, double min) {
      minPrice = min;
      fullPrice = full;
   }

   public final void setLateGraceMinutes(int minutes) {
      // Converts minutes to milliseconds in int arithmetic: 5 gives 300000.
      lateGraceMillis = minutes * 60 * 1000;
   }

   /**
    * A positive resId replaces the text with that resource string. Every message is also posted to
    * the stop dialog, if one is open. Tag 2 also plays a signal, sets the order flags and clears
    * the counter; tag 3 also shows the text as info.
    */
   public void onServerMessage(int tag, int resId, String message) {
      if (resId > 0) {
         message = ResourceStore.getString(context, (short) resId);
      }
      postNotice(message);
      switch (tag) {
         case 2:
            screens.playSignal(5);
            screens.setOrderFlags(5, true, true);
            screens.setCounter(0);
            break;
         case 3:
            listener.onInfo2(message);
            screens.setOrderFlags(5, true, true);
            break;
         default:
            break;
      }
   }

   /**
    * Разносит коды действий по основному и дополнительному спискам с учётом замены кода в настройках.
    */
   void collectActionIds(int preferredId, int fallbackId, int[] extraIds, Vector serviceList, Vector extraList) {
      // The preferred id comes from the server options. It is used only when it is nonzero and
      // differs from the fallback, and then the fallback moves to the extra list. For example, an
      // option value of 40 with fallback 13 puts 40 in the main list and 13 in the extra list, and
      // any extra id equal to 40 is skipped. Zero extras are always dropped, and each id must pass
      // isAllowedType.
      ServerConfig config = ServerConfig.getInstance();
      int resolved = config.getOptionValue(preferredId);
      boolean usePreferred = resolved != 0 && resolved != fallbackId;
      if (config.isAllowedType(usePreferred ? resolved : fallbackId)) {
         serviceList.addElement(usePreferred ? resolved : fallbackId);
      }
      if (usePreferred && config.isAllowedType(fallbackId)) {
         extraList.addElement(fallbackId);
      }
      if (extraIds != null) {
         for (int i = 0; i < extraIds.length; i++) {
            if (extraIds[i] != 0 && (!usePreferred || extraIds[i] != resolved) && config.isAllowedType(extraIds[i])) {
               extraList.addElement(extraIds[i]);
            }
         }
      }
   }

   /**
    * The numeric field is keyed by the service number. onDialogClosed reads field 0 back when the
    * dialog closes, using selectedServiceIndex to find the item.
    */
   void showServiceValueDialog(int serviceId, String text) {
      Vector fields = new Vector();
      fields.addElement(new NumericSetting(serviceId, (byte) 0, text.toLowerCase(), 0));
      serviceValueDialog = new FormSection(context,
            ResourceStore.getString(context, (short) 124) + ": " + text.toLowerCase(), false, fields, false);
      serviceValueDialog.setOwner(this);
      screens.showDialog(serviceValueDialog);
   }

   public final void putButtonAction(int actionId, ButtonAction action) {
      buttonActions.put(actionId, action);
   }

   /**
    * The order time arrives in local time and is moved onto the adjusted clock by subtracting the
    * raw offset. If it is already more than 5 minutes (300000 ms) in the past, orderTimePassed is
    * set, and chargeLateWait then charges no late waiting for this order.
    */
   public final void setOrderTime(long time) {
      if (!offsetInitialized) {
         timeZoneOffset = TimeZone.getDefault().getRawOffset();
         offsetInitialized = true;
      }
      orderTime = time - timeZoneOffset;
      long now = ServerConfig.getInstance().getAdjustedTime();
      if (orderTime + 300000L < now) {
         orderTimePassed = true;
      }
   }

   public void onResume(Context context) {
      if (taxometerView != null) {
         taxometerView.activate(context);
      }
   }

   public final void setDiscount(String name, byte type, double value, boolean applied, int id) {
      hasDiscount = true;
      discountName = name;
      discountType = type;
      discountValue = value;
      discountApplied = applied;
      discountId = id;
   }

   /**
    * Changes only the row for an existing zone, inside a transaction. An unknown zone id updates
    * nothing and adds no row.
    */
   public void updateZonePosition(String zoneId, double lat, double lon) {
      ContentValues v = new ContentValues();
      db.beginTransaction();
      try {
         v.put("lat", Double.valueOf(lat));
         v.put("lon", Double.valueOf(lon));
         db.update("table_taxometer_last_used_tariff_zone_info", v, "tariff_zone_guig=?", new String[] { zoneId });
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   /**
    * Starts a fresh meter record. It deletes all rows from all three meter tables, then inserts
    * one zero data row for the order and the single last-zone row that saveTaxometerData later
    * updates with no WHERE clause. Both rows start with an empty zone id.
    */
   public void createTaxometerRecord(String orderId, long timestamp, byte calculateType) {
      clearTaxometerData();
      ContentValues v = new ContentValues();
      v.put("id_order", orderId);
      v.put("tariff_zone_guig", "");
      v.put("distance_meters", Integer.valueOf(0));
      v.put("time", Integer.valueOf(0));
      v.put("idle", Integer.valueOf(0));
      long newId = db.insert("table_taxometer_data", null, v);
      v.clear();
      v.put("tariff_zone_guig", "");
      v.put("start_time_millisec", Integer.valueOf(0));
      v.put("info_timestamp", Long.valueOf(timestamp));
      v.put("calculate_type", Byte.valueOf(calculateType));
      v.put("calculate_type_before_idle", Byte.valueOf((byte) 0));
      db.insert("table_taxometer_last_used_tariff_zone_info", null, v);
      if (AppConfig.isLogEnabled()) {
         Logger.logInfo(String.format("Добавлены данные по таксометру с id=%d", Long.valueOf(newId)));
      }
   }

   /**
    * Upserts the per-zone totals. It updates by zone id, which also rewrites id_order, and inserts
    * a new row when no row for that zone exists. It then overwrites the last-zone table as a
    * whole.
    */
   public void saveTaxometerData(String orderId, String zoneId, int distance, int time, int idle, long timestamp,
         int calculateType, int typeBeforeIdle, long startTimeMs) {
      ContentValues v = new ContentValues();
      v.put("distance_meters", Integer.valueOf(distance));
      v.put("time", Integer.valueOf(time));
      v.put("idle", Integer.valueOf(idle));
      v.put("id_order", orderId);
      int rows = db.update("table_taxometer_data", v, "tariff_zone_guig=?", new String[] { zoneId });
      if (rows == 0) {
         v.put("tariff_zone_guig", zoneId);
         db.insert("table_taxometer_data", null, v);
      }
      v.clear();
      v.put("start_time_millisec", Long.valueOf(startTimeMs));
      v.put("info_timestamp", Long.valueOf(timestamp));
      v.put("calculate_type", Integer.valueOf(calculateType));
      // The type before idle matters only while the current type is 3, which is idle. For example,
      // type 3 with a previous type 2 stores 2, and type 1 stores 0. restoreTaxometer uses the
      // stored value to resume the right mode after idle.
      v.put("calculate_type_before_idle", Integer.valueOf(calculateType != 3 ? 0 : typeBeforeIdle));
      v.put("tariff_zone_guig", zoneId);
      // таблица последней зоны хранит одну запись
      int zoneRows = db.update("table_taxometer_last_used_tariff_zone_info", v, null, null);
      if (AppConfig.isLogEnabled()) {
         Logger.logDebug(String.format("DB (taxometer), обновлено записей: %d (%d)", Integer.valueOf(rows),
               Integer.valueOf(zoneRows)));
      }
   }

   /**
    * The meter's totals (FareListener): stored as saveTaxometerData takes them, argument for
    * argument.
    */
   @Override
   public void onTrip(String orderId, String zoneId, double distance, int time, int idle, long timestamp,
         int calculateType, int typeBeforeIdle, long startTimeMs) {
      // The distance is cut down to whole meters by the int cast: 1234.9 becomes 1234.
      saveTaxometerData(orderId, zoneId, (int) distance, time, idle, timestamp, calculateType, typeBeforeIdle,
            startTimeMs);
   }

   @Override
   public void onLocation(String zoneId, double lat, double lon) {
      // Stores the zone's start point, which restoreTaxometer reads back as the origin for a
      // distance reading.
      updateZonePosition(zoneId, lat, lon);
   }

   /** The meter's reading type changed: TaxometerFragment redraws (message 32). */
   @Override
   public void onStateChanged(int type) {
      ServiceBus.getInstance().post(new Message2(32));
   }

   /** The waiting total changed (message 34). */
   @Override
   public void onIdleChanged(int idle) {
      ServiceBus.getInstance().post(new Message2(34));
   }

   /** Anything the meter shows changed (message 35). */
   @Override
   public void onFinished() {
      ServiceBus.getInstance().post(new Message2(35));
   }

   public void setNotes(String onWay, String ride, String wait) {
      onWayNote = onWay;
      rideNote = ride;
      waitNote = wait;
   }

   /**
    * Rebuilds the meter after a restart. It reads the single last-zone row, resets the controller
    * and adds back each stored zone's distance, time and idle for this order. It then puts a fresh
    * reading of the stored type into the active zone. An empty order id or no data rows leaves the
    * controller untouched.
    */
   void restoreTaxometer(String orderId, FilterView statusMonitor, TaxometerController controller) {
      if (!FormatUtils.isEmpty(orderId)) {
         Cursor zoneCursor = db.query("table_taxometer_last_used_tariff_zone_info", null, null, null, null, null,
               null);
         try {
            if (zoneCursor != null && zoneCursor.moveToFirst()) {
               int colZone = zoneCursor.getColumnIndex("tariff_zone_guig");
               int colType = zoneCursor.getColumnIndex("calculate_type");
               int colPrevType = zoneCursor.getColumnIndex("calculate_type_before_idle");
               int colLat = zoneCursor.getColumnIndex("lat");
               int colLon = zoneCursor.getColumnIndex("lon");
               int colStartTime = zoneCursor.getColumnIndex("start_time_millisec");
               String activeZone = zoneCursor.getString(colZone);
               byte calcType = (byte) zoneCursor.getInt(colType);
               byte prevCalcType = (byte) zoneCursor.getInt(colPrevType);
               double startLat = zoneCursor.getDouble(colLat);
               double startLon = zoneCursor.getDouble(colLon);
               zoneCursor.getLong(colStartTime);
               Cursor dataCursor = db.query("table_taxometer_data", null, "id_order=?", new String[] { orderId },
                     null, null, null);
               if (dataCursor == null) {
                  dataCursor.close();
               } else {
                  try {
                     if (dataCursor.moveToFirst()) {
                        controller.reset();
                        int colDataZone = dataCursor.getColumnIndex("tariff_zone_guig");
                        dataCursor.getColumnIndex("distance_meters");
                        int colDistance = dataCursor.getColumnIndex("distance_meters");
                        int colTime = dataCursor.getColumnIndex("time");
                        int colIdle = dataCursor.getColumnIndex("idle");
                        do {
                           String zone = dataCursor.getString(colDataZone);
                           int distance = dataCursor.getInt(colDistance);
                           int time = dataCursor.getInt(colTime);
                           int idle = dataCursor.getInt(colIdle);
                           if (zone.equalsIgnoreCase(activeZone)) {
                           }
                           controller.addZone(zone, distance, time, idle);
                        } while (dataCursor.moveToNext());
                        Reading reading = null;
                        TariffSchedule schedule = controller.getZone(activeZone);
                        // Type 2 is distance: the distance runs from the stored start point to the
                        // last GPS fix, scaled by distanceFactor, or is 0 with no fix. Type 1 is
                        // time, type 3 is idle, and types 4 and 5 are the fixed readings.
                        if (calcType == 2) {
                           LocationReading location = new LocationReading(schedule.distanceRate(),
                                 schedule.distanceStep);
                           reading = location;
                           location.source = 0.0;
                           location.latitude = startLat;
                           location.longitude = startLon;
                           Vector pos = new Vector();
                           // fillFromCache returns false when there is no cached fix. Element 0 is
                           // the latitude and element 1 the longitude; handleAction also reads the
                           // accuracy from element 2.
                           if (GpsTracker.fillFromCache(pos)) {
                              LocationReading current = new LocationReading(schedule.distanceRate(),
                                    schedule.distanceStep);
                              current.latitude = ((Double) pos.elementAt(0)).doubleValue();
                              current.longitude = ((Double) pos.elementAt(1)).doubleValue();
                              current.source = GeoMath.distance(startLat, startLon,
                                    current.latitude.doubleValue(), current.longitude.doubleValue())
                                    * ServerConfig.getInstance().distanceFactor;
                              reading = current;
                           }
                        } else if (calcType == 1) {
                           reading = new DurationReading(schedule.timeRate(), schedule.timeStep);
                        } else if (calcType == 3) {
                           reading = new IdleReading(schedule.waitRate(), schedule.idleStep);
                        } else if (calcType == 4) {
                           reading = new BaseFareReading(taxometerTariff.baseFare);
                        } else if (calcType == 5) {
                           reading = new StaticReading(taxometerTariff.tariffId);
                        }
                        // Start and end are both set to now, so the new reading adds nothing yet;
                        // the time before the restart is already in the totals added per zone.
                        reading.startTime = reading.endTime = ServerConfig.getInstance().getAdjustedTime();
                        controller.setZone(activeZone, reading);
                        // An idle reading is resumed as idle. The status view is activated, the
                        // controller is suspended and given the type that was in use before idle.
                        if (reading.getType() == 3) {
                           statusMonitor.activate(context);
                           controller.suspend();
                           controller.setMode(prevCalcType);
                        }
                     }
                  } finally {
                     dataCursor.close();
                  }
               }
            }
         } finally {
            zoneCursor.close();
         }
      }
   }

   /**
    * Keys come in as Integer and are narrowed with byteValue, so 200 is stored under -56, which
    * matches a lookup by the same narrowed byte.
    */
   public final void setMessages(Hashtable messages) {
      this.messages.clear();
      if (messages != null) {
         for (Map.Entry entry : (Set<Map.Entry>) messages.entrySet()) {
            putMessage(((Integer) entry.getKey()).byteValue(), (String) entry.getValue());
         }
      }
   }

   /**
    * Replaces every mapping. Each rule becomes a ButtonAction holding whether it needs a
    * connection, whether it is sent to the server and its offline message code.
    */
   public final void setButtonActions(Vector actions) {
      buttonActions.clear();
      if (actions != null) {
         Enumeration e = actions.elements();
         while (e.hasMoreElements()) {
            PricingRule info = (PricingRule) e.nextElement();
            putButtonAction(info.getActionId(),
                  new ButtonAction(info.requiresOnline(), info.isServerAction(), info.getMessageCode()));
         }
      }
   }

   public final void setTaxometerTariff(Tariff tariff) {
      taxometerTariff = tariff;
   }

   public final void setWaitTariff(FareCalculator tariff) {
      waitTariff = tariff;
   }

   public final void addService(TariffItem item) {
      services.addElement(item);
   }

   public final void setOrderDiscount(TariffRule orderDiscount) {
      this.orderDiscount = orderDiscount;
   }

   /**
    * Creates the meter view only once per order. It requires taxometerTariff to be set, since the
    * title is read from it. The view becomes the ride screen, the order's figures are passed to
    * the screen host, and stored meter data is restored if this order has any; otherwise the
    * controller is reset and a fresh record is written.
    */
   void showTaxometer(TaxometerController controller) {
      if (taxometerView == null) {
         Hashtable menuItems = new Hashtable();
         menuItems.put(8, ResourceStore.getString(context, (short) 94));
         menuItems.put(248, ResourceStore.getString(context, (short) 95));
         FilterView view = new FilterView(orderId, menuItems);
         view.setFilter(taxometerTariff.title);
         taxometerView = view;
         rideScreen = view;
         currentScreen = view;
         // Action 153 (route to pickup) is hidden when there are no pickup coordinates or no
         // navigator or map app.
         if (!hasPickupCoords || !isNavigationAvailable()) {
            taxometerView.excludeId(153);
         }
         taxometerView.excludeId(taxometerTariff.hiddenAction);
         taxometerView.cancelable = false;
         taxometerView.setOwner(this);
         screens.saveOrderState(orderId, taxometerTariff, idleMillis, minPrice, getServicesCost(false), lateCost);
         if (hasTaxometerData(orderId)) {
            restoreTaxometer(orderId, taxometerView, controller);
         } else {
            controller.reset();
            createTaxometerRecord(orderId, ServerConfig.getInstance().getAdjustedTime(),
                  controller.getMode());
         }
      }
   }

   /**
    * Handles a stage command from the server. It is ignored for other state types and when no
    * order is active, and a command for a different order id only shows a level-2 message.
    * Finishing a metered ride goes through screens.finishOrder rather than straight to
    * changeState.
    */
   public void onStateCommand(AppState appState, byte newState, String orderId) {
      if (appState instanceof OrderState && state != 0) {
         if (!this.orderId.equalsIgnoreCase(orderId)) {
            screens.showTariffMessageWithLevel((byte) 2, this.orderId, state);
         } else if (state == 4 && taxometerTariff != null && taxometerView != null && newState == 6) {
            screens.finishOrder();
         } else {
            changeState(newState, true);
         }
      } else {
         screens.showTariffMessageWithLevel((byte) 3, this.orderId, state);
      }
   }

   /**
    * Runs once per order and only while waiting. The arrival time is moved by the zone offset just
    * as in setOrderTime, and the waiting screen is replaced by the late screen.
    */
   public void onArrivalTime(AppState appState, long millis) {
      if (appState instanceof OrderState && !arrivedNotified && state == 3) {
         arrivedNotified = true;
         currentScreen = showLateScreen(millis - timeZoneOffset);
         if (waitingScreen != null) {
            waitingScreen = null;
         }
         screens.resetOrder();
      }
   }

   /**
    * Применяет изменения заказа, пришедшие с сервера, и пересчитывает стоимость.
    */
   public final void onOrderUpdate(AppState appState, DriverOrder order) {
      // Updates are ignored once the order is in payment. An update for another order id only
      // shows a message.
      if (state != 6) {
         if (!orderId.equalsIgnoreCase(order.orderId)) {
            screens.showTariffMessage((byte) 2, "Пришло изменение по заказу (" + order.orderId
                  + "), не совпадающему с текущим (" + orderId + ")");
         } else {
            if (order.hasOrderTimeFlag) {
               setCountFromOrderTime(order.countFromOrderTime);
            }
            // With a rebate, the minimum price becomes the price less the rebate. For a price of
            // 500, type 0 with value 50 gives 450, and a percentage of 10 also gives 450. Without
            // a rebate, both prices equal the order price.
            if (order.hasRebate) {
               setRebate(order.rebateType, order.rebateValue, order.rebateName);
               getInstance().setPrices(order.getPrice(), order.getPrice()
                     - (order.rebateType == 0 ? order.rebateValue : order.getPrice() * order.rebateValue / 100.0));
            } else {
               hasRebate = false;
               setPrices(order.getPrice(), order.getPrice());
            }
            setNotes(order.onWayNote, order.rideNote, order.waitNote);
            TariffInfo origTariffInfo;
            boolean isContinuation;
            // The meter figures are captured before the tariff is replaced, so the old price below
            // includes the running meter.
            if (taxometerTariff != null && taxometerView != null) {
               origTariffInfo = screens.loadOrderDetails(taxometerTariff).getState();
               taxometerCost = origTariffInfo.fareWithExtra;
               taxometerTotal = screens.loadOrderDetails(taxometerTariff).getFare();
               isContinuation = true;
            } else {
               origTariffInfo = null;
               isContinuation = false;
            }
            // The price before the update is compared with the new one further down. calculateCost
            // also updates orderDiscountAmount and possibly discountAmount.
            double oldPrice = calculateCost() - discountAmount;
            setFixedPrice(order.getFixedPrice());
            setOrderInfo(order.getComment());
            setTaxometerTariff(order.getExtension());
            // The order discount is replaced only when the update carries one. Otherwise the previous
            // one stays.
            if (order.isSummaryPresent()) {
               // The server summary becomes a type-3 rule with id -1, and calculateCost prices it
               // against the total after the rebate.
               setOrderDiscount(new TariffRule(-1, order.getSummaryText(), (byte) 3, order.getSummaryType(),
                     order.getSummaryValue(), true));
            }
            // The order's services are replaced as a whole: a new list is copied item by item, and
            // a missing list clears the old one.
            Vector updatedServices = order.getSegments();
            if (updatedServices != null) {
               if (orderServices != null) {
                  orderServices.removeAllElements();
               }
               for (int i = 0; i < updatedServices.size(); i++) {
                  addOrderService((TariffItem) updatedServices.elementAt(i));
               }
            } else if (orderServices != null) {
               orderServices.removeAllElements();
            }
            setWaitTariff(order.getWaitTariff());
            setIdleTariff(order.getIdleTariff());
            // Wait and idle minutes are changed only when the update carries a nonzero value, so a
            // zero keeps what was counted locally.
            if (order.waitMinutes != 0) {
               setPaidWaitMinutes(order.waitMinutes);
            }
            if (order.getIdleMinutes() != 0) {
               setIdleMinutes(order.getIdleMinutes());
            }
            setCountFromOrderTime(order.isCountFromOrderTime());
            setUseFixedPrice(order.isFixedPrice());
            setAllowManualPrice(order.isManualPriceAllowed());
            setMinManualPrice(order.getMinManualPrice());
            setPrepaid(order.isPrepaid());
            // A discount is set only when present and never cleared here. It counts as applied
            // when its id is 0.
            if (order.hasDiscount()) {
               setDiscount(order.getDiscountName(), order.getDiscountType(), order.getDiscountValue(),
                     order.getDiscountId() == 0, order.getDiscountId());
            }
            setPaymentRequest(order.hasPayment, order.paymentType, order.paymentText);
            // A meter that is already running gets the new settings, minimum fare, service total
            // and late-wait fare, without being recreated.
            if (isContinuation) {
               taxometerView.excludeId(order.getExtension().hiddenAction);
               TaxometerController controller = screens.loadOrderDetails(taxometerTariff);
               controller.setSettings(order.getExtension());
               controller.setMinimumFare(minPrice);
               controller.setExtraFare(getServicesCost(false));
               controller.setTimeFare(lateCost);
            }
            // The totals are zeroed and then refilled only from a running meter. Without one, the
            // new price below leaves the meter out.
            taxometerCost = 0.0;
            taxometerTotal = 0.0;
            if (taxometerTariff != null) {
               // A meter tariff that arrives before the meter is shown forces the choice to be
               // made again and the ride screen to be rebuilt.
               if (!isContinuation && appState instanceof OrderState) {
                  taxometerMode = 0;
                  showRideScreen();
               }
               if (taxometerView != null && origTariffInfo != null) {
                  taxometerCost = origTariffInfo.fareWithExtra;
                  taxometerTotal = screens.loadOrderDetails(taxometerTariff).getFare();
               }
            } else {
               // Without a meter tariff, the meter view is dropped, and during a ride a plain ride
               // screen replaces it.
               taxometerView = null;
               if (state == 4) {
                  taxometerMode = 0;
                  showRideScreen();
               }
            }
            // The driver is alerted only when the price moves by more than 1: going from 450 to
            // 452 alerts, while 450 to 450.5 does not.
            if (Math.abs(calculateCost() - discountAmount - oldPrice) > 1.0) {
               screens.playSignal(3);
               listener.onInfo2(ResourceStore.getString(context, (short) 129));
            }
            // A pending finish re-enters the payment stage so that the new figures are shown.
            if (finishPending && appState instanceof OrderState) {
               changeState((byte) 6, false);
            }
         }
      }
   }

   @Override
   public void onDialogClosed(ItemListView dialog) {
      // Closing works out from which dialog closed: the late dialog, the add, remove or value
      // dialogs (only during payment), the plain ride screen, the meter view during a ride, the
      // idle dialog or the price dialog.
      boolean removed = false;
      lastInstance = instance;
      if (lateDialog != null && dialog == lateDialog) {
         // After the late-wait charge is shown, the ride starts and the with-client time is
         // stamped in the journal.
         currentScreen = startRide(true);
         screens.resetOrder();
         lateDialog = null;
      } else if (state == 6 && dialog == addServiceDialog) {
         boolean needsUpdate;
         // The selected key is the service's index in services, set when the list was built in
         // handleAction; result code 7 is treated as no choice.
         if (!FormatUtils.isEmpty(addServiceDialog.getSelectedKey()) && addServiceDialog.getResultCode() != 7) {
            if (addedServices == null) {
               addedServices = new Vector();
            }
            TariffItem item = (TariffItem) services.elementAt(Integer.parseInt(addServiceDialog.getSelectedKey()));
            // Types 0, 3 and 4 are added straight away as copies. Types 1 and 2 need a value
            // entered first, so their index is remembered and the value dialog takes over.
            if (item.getType() == 0) {
               addedServices.addElement(item.copyItem());
               needsUpdate = true;
            } else if (item.getType() == 1) {
               selectedServiceIndex = Integer.parseInt(addServiceDialog.getSelectedKey());
               showServiceValueDialog(item.getNumber(), ResourceStore.getString(context, (short) 121));
               needsUpdate = false;
            } else if (item.getType() == 2) {
               selectedServiceIndex = Integer.parseInt(addServiceDialog.getSelectedKey());
               showServiceValueDialog(item.getNumber(), ResourceStore.getString(context, (short) 120));
               needsUpdate = false;
            } else if (item.getType() == 4 || item.getType() == 3) {
               addedServices.addElement(item.copyItem());
               needsUpdate = true;
            } else {
               needsUpdate = false;
            }
         } else {
            needsUpdate = false;
         }
         addServiceDialog.setOwner((ItemListOwner) null);
         addServiceDialog = null;
         if (needsUpdate) {
            refreshJournal();
         }
         currentScreen = showPaymentScreen();
         screens.resetOrder();
      } else if (state == 6 && dialog == removeServiceDialog) {
         if (!FormatUtils.isEmpty(removeServiceDialog.getSelectedKey()) && removeServiceDialog.getResultCode() != 7) {
            // The key here is the service number, not the index; only the first added service with
            // that number is removed.
            int id = Integer.parseInt(removeServiceDialog.getSelectedKey());
            if (addedServices != null && addedServices.size() > 0) {
               for (int i = 0; i < addedServices.size(); i++) {
                  if (((TariffItem) addedServices.elementAt(i)).number == id) {
                     addedServices.removeElementAt(i);
                     break;
                  }
               }
            }
            removed = true;
         }
         removeServiceDialog = null;
         if (removed) {
            refreshJournal();
         }
         currentScreen = showPaymentScreen();
         screens.resetOrder();
      } else if (state == 6 && dialog == serviceValueDialog) {
         // The value is applied only when isLocked reports true. A number that can't be parsed is
         // logged and the item is not added, but the journal and payment screen are still
         // refreshed.
         if (serviceValueDialog.isLocked()) {
            MeteredTariffItem item = (MeteredTariffItem) ((MeteredTariffItem) services
                  .elementAt(selectedServiceIndex)).copyItem();
            try {
               item.calculateAmount(Double.parseDouble((String) serviceValueDialog.resolveField(context, 0)));
               addedServices.addElement(item);
            } catch (Exception e) {
               ErrorLog.log(ResourceStore.getString(context, (short) 122), e);
            }
            refreshJournal();
            currentScreen = showPaymentScreen();
         }
         screens.resetOrder();
      } else if (dialog == rideScreen && taxometerView == null) {
         // Only whole minutes are added: 150000 ms on the ride screen adds 2 minutes, and the rest
         // is dropped.
         if (rideScreenShownAt != 0L) {
            untrackedMinutes = (int) (untrackedMinutes
                  + (ServerConfig.getInstance().getAdjustedTime() - rideScreenShownAt) / 60000L);
            rideScreenShownAt = 0L;
         }
      } else if (state == 4 && dialog == taxometerView) {
         // Closing the meter view during a ride saves the meter and presses action 18, which moves
         // stage 4 to 6, unless a finish is already pending.
         if (taxometerView != null) {
            saveOrder(false);
         }
         if (!finishPending) {
            handleAction(18);
         }
      } else if (dialog == idleDialog) {
         // The time the dialog was open is added to idleMillis, and the idle fare is worked out
         // again from the total minutes: 1 ms plus 90000 ms gives about 1.5 minutes.
         idleMillis = (int) (idleMillis + (ServerConfig.getInstance().getAdjustedTime() - idleDialogOpenedAt));
         if (idleTariff != null) {
            double minutes = idleMillis / 60000.0;
            if (minutes > 0.0) {
               idleCost = idleTariff.calcFare(minutes);
            } else {
               idleCost = 0.0;
            }
         }
      } else if (dialog == priceDialog) {
         if (((FormSection) dialog).isLocked()) {
            Object value = ((FormSection) dialog).resolveField(context, 0);
            if (value != null && value instanceof String) {
               double parsed;
               try {
                  // Text that can't be parsed counts as 0, which is then handled like any price
                  // below the minimum.
                  parsed = Double.parseDouble((String) value);
               } catch (Throwable e) {
                  e.printStackTrace();
                  parsed = 0.0;
               }
               // The entered price is rounded with the order's step and mode before the check. A
               // price equal to the minimum counts as allowed.
               double price = NumberUtils.round(parsed, roundingStep, roundingMode);
               // введённая цена не может быть ниже минимальной
               if (!NumberUtils.isEqual(price, minManualPrice) && !(price > minManualPrice)) {
                  currentScreen = showPaymentScreen();
                  listener.onMessage("",
                        FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short) 123),
                              minManualPrice + " " + ResourceStore.getString(context, (short) 60)), 3000);
               } else {
                  // From here on calculateCost returns this manual price, and discounts are worked
                  // out against it.
                  OrderJournal.getInstance().setDriverSetCostManual(true);
                  OrderJournal.getInstance().setDriverManualCost(price);
                  currentScreen = showPaymentScreen();
               }
            }
         } else {
            currentScreen = showPaymentScreen();
         }
         screens.resetOrder();
      }
   }

   public final void setLinkedPayment(boolean linkedPayment) {
      this.linkedPayment = linkedPayment;
   }

   /** The order's id as a number, for the map's position requests; 0 when it is none. */
   int orderNumber() {
      // A non-numeric id such as "A12" yields 0 instead of throwing.
      try {
         return Integer.parseInt(orderId);
      } catch (NumberFormatException e) {
         return 0;
      }
   }

   public void setDeliveryCoords(boolean hasDeliveryCoords, double lat, double lon) {
      this.hasDeliveryCoords = hasDeliveryCoords;
      deliveryLat = lat;
      deliveryLon = lon;
   }

   public final void setPaymentRequest(boolean paymentRequest, int paymentMode, String paymentCommand) {
      this.paymentRequest = paymentRequest;
      this.paymentMode = paymentMode;
      this.paymentCommand = paymentCommand;
   }

   public boolean checkRideDuration(int actionId, MessageListener listener) {
      // Only finishing the ride (action 18) in stage 4 is checked, and only when a minimum is set
      // and the ride start is known. For example, a 120 s minimum with 90000 ms elapsed gives 90 <
      // 120, so a 5 s message is shown and false is returned. An elapsed time of 0 or less passes.
      if (actionId == 18 && state == 4 && ServerConfig.getInstance().minRideSeconds > 0 && rideStartTime > 0L) {
         long elapsed = ServerConfig.getInstance().getAdjustedTime() - rideStartTime;
         if (elapsed > 0L && elapsed / 1000L < ServerConfig.getInstance().minRideSeconds) {
            listener.onMessage(ResourceStore.getString(context, (short) 187),
                  ResourceStore.getString(context, (short) 344), 5000);
            return false;
         }
      }
      return true;
   }

   boolean hasTaxometerData(String orderId) {
      // True when at least one meter data row exists for the order id.
      Cursor c = db.query("table_taxometer_data", null, "id_order=?", new String[] { orderId }, null, null, null);
      try {
         if (c == null) {
            c.close();
            return false;
         }
         return c.moveToFirst();
      } finally {
         c.close();
      }
   }

   /**
    * The same three passes as addServicesCost, but starting from 0 and using only the order's
    * services. When skipSupply is set, plain items coded "Подача" are left out. Rules still see
    * only the plain items and the rules before them.
    */
   double getServicesCost(boolean skipSupply) {
      Vector regular = new Vector();
      Vector percentages = new Vector();
      double sum;
      if (orderServices != null) {
         Enumeration e = orderServices.elements();
         sum = 0.0;
         while (e.hasMoreElements()) {
            TariffItem extra = (TariffItem) e.nextElement();
            if (extra instanceof TariffRule) {
               if (((TariffRule) extra).getType() == 4) {
                  percentages.addElement(extra);
                  continue;
               }
               regular.addElement(extra);
               continue;
            }
            if (skipSupply && extra.code.equals("Подача")) {
               continue;
            }
            sum += extra.getAmount();
         }
      } else {
         sum = 0.0;
      }
      Enumeration e = percentages.elements();
      while (e.hasMoreElements()) {
         sum += ((TariffRule) e.nextElement()).calculateAmount(sum);
      }
      Enumeration e1 = regular.elements();
      while (e1.hasMoreElements()) {
         sum += ((TariffRule) e1.nextElement()).calculateAmount(sum);
      }
      return sum;
   }

   /**
    * Builds the waiting timers toward the deadline, which is the arrival time or the order time
    * when countFromOrderTime is set. remaining is the deadline minus now; a negative value means
    * the deadline has already passed.
    */
   BaseItem showLateScreen(long deadline) {
      Vector rows = new Vector();
      String notes = new StringBuilder().append("").append(FormatUtils.isEmpty(waitNote) ? "" : "\n" + waitNote)
            .toString();
      arrivalDeadline = ServerConfig.getInstance().getAdjustedTime();
      if (countFromOrderTime) {
         deadline = orderTime;
      }
      long remaining = deadline - arrivalDeadline;
      arrivalDeadline = deadline;
      // The timers are shown when a wait tariff exists and either the deadline comes from the
      // arrival time, or the grace is not negative and now is less than 3 minutes (180000 ms) past
      // the deadline.
      if (!countFromOrderTime && hasWaitTariff()
            || hasWaitTariff() && lateGraceMillis >= 0L && 180000L + remaining > 0L) {
         // Before the deadline there are three rows: a countdown to the deadline, a countdown for
         // the grace period and a count-up of paid waiting.
         if (remaining > 0L) {
            TimerRecord first = new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 103),
                  1L + remaining, notes, (byte) 0, (byte) 1, (byte) 0);
            first.addItem((byte) 4, Integer.valueOf(1));
            first.addItem((byte) 2, null);
            rows.addElement(first);
            TimerRecord second = new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 86),
                  lateGraceMillis + 1L, notes, (byte) 3, (byte) 1, (byte) 0);
            second.addItem((byte) 4, Integer.valueOf(2));
            second.addItem((byte) 2, null);
            rows.addElement(second);
            rows.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 104), 1L, notes,
                  (byte) 3, (byte) 0, (byte) 1));
         } else {
            // After the deadline, the grace row shows what is left of it. For example, a 600000 ms
            // grace with 120000 ms already passed leaves 480000. Once the grace is used up, the
            // paid row counts up from the overrun.
            TimerRecord first = new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 86),
                  lateGraceMillis + remaining > 0L ? lateGraceMillis + remaining : 1L, notes, (byte) 0, (byte) 1,
                  (byte) 0);
            first.addItem((byte) 4, Integer.valueOf(1));
            first.addItem((byte) 2, null);
            rows.addElement(first);
            rows.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 104),
                  lateGraceMillis + remaining > 0L ? 1L : Math.abs(lateGraceMillis + remaining), notes, (byte) 3,
                  (byte) 0, (byte) 1));
         }
      } else {
         // With no timers, the deadline is cleared, so chargeLateWait will charge nothing on
         // boarding.
         arrivalDeadline = 0L;
         rows.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 105), 1L, notes,
               (byte) 0, (byte) 0, (byte) 1));
      }
      currentScreen = lateScreen = new OrderItem(false, -1, ResourceStore.getString(context, (short) 74), null,
            rows, null, 0, null, null, "", 0, (short) 91, ServerConfig.getInstance().table91Hash, (short) 0,
            0, false, false, (byte) 0);
      if (!hasDeliveryCoords || !isNavigationAvailable()) {
         lateScreen.excludeId(153);
      }
      ((OrderItem) lateScreen).cancelable = false;
      state = 3;
      currentScreen = lateScreen;
      return lateScreen;
   }

   public final void setFixedPrice(double price) {
      fixedPrice = price;
   }

   public void onPause(Context context) {
      if (taxometerView != null) {
         taxometerView.deactivate(context);
      }
   }

   public final void setOrderInfo(String info) {
      orderInfo = info;
   }

   public final void setClientName(String name) {
      clientName = name;
   }

   public final void setServices(Vector services) {
      this.services.removeAllElements();
      if (services != null) {
         Enumeration e = services.elements();
         while (e.hasMoreElements()) {
            addService((TariffItem) e.nextElement());
         }
      }
   }

   /**
    * The idle fare is worked out again at once from the idle time already counted, so a tariff
    * change reprices time already spent.
    */
   public final void setIdleTariff(FareCalculator idleTariff) {
      this.idleTariff = idleTariff;
      if (idleTariff != null) {
         idleCost = idleTariff.calcFare(idleMillis / 60000.0);
      }
   }

   /**
    * Creates the list on first use; the order of additions is the order in which calculateCost and
    * the receipt take the items.
    */
   public final void addOrderService(TariffItem item) {
      if (orderServices == null) {
         orderServices = new Vector();
      }
      orderServices.addElement(item);
   }

   public void setPickupCoords(boolean hasPickupCoords, double lat, double lon) {
      this.hasPickupCoords = hasPickupCoords;
      pickupLat = lat;
      pickupLon = lon;
   }

   /**
    * Handles a button. Routing actions 152 and 153 are compared in unsigned form and run as
    * background tasks. Actions 20 and 15 while the stop dialog is open go to the payment branch at
    * the end. Everything else passes through the call, support and minimum-ride checks before the
    * button's ButtonAction is looked up.
    */
   public boolean handleAction(int actionId) {
      int unsignedId = UnsignedBytes.toUnsigned(actionId);
      boolean handled;
      if (unsignedId == 152) {
         TaskScheduler.getInstance().execute(new TaxRecalcTask(this, 0));
         handled = true;
      } else if (unsignedId == 153) {
         if (hasPickupCoords && !GeoMath.isEmpty(pickupLat, pickupLon)) {
            TaskScheduler.getInstance().execute(new TaxRecalcFallbackTask(this, 0));
         } else {
            listener.onInfo2("Координаты адреса доставки не заданы");
         }
         handled = true;
      } else if (actionId != 20 && actionId != 15 || stopDialog == null) {
         if (actionId == 26 && ServerConfig.getInstance().dispatcherCallEnabled) {
            if (!FormatUtils.isEmpty(dispatcherPhone)) {
               screens.runCommand(dispatcherPhone);
            } else {
               listener.onError(ResourceStore.getString(context, (short) 319));
            }
            handled = true;
         } else if (actionId == 250 && ServerConfig.getInstance().isSupportCallEnabled()
               && !FormatUtils.isEmpty(ServerConfig.getInstance().getSupportPhone())) {
            screens.runCommand(ServerConfig.getInstance().getSupportPhone());
            handled = true;
         } else if (!checkRideDuration(actionId, listener)) {
            handled = true;
         } else {
            Object mapped = buttonActions.get(actionId);
            String offlineMessage = ResourceStore.getString(context, (short) 87);
            ButtonAction action;
            if (mapped != null) {
               action = (ButtonAction) mapped;
               // A button that needs a connection fails at once while offline. It returns true, so
               // the action is treated as handled without any state change.
               if (action.requiresOnline() && !screens.isConnected()) {
                  listener.onError(offlineMessage);
                  return true;
               }
            } else {
               action = null;
            }
            // Actions 8 and 248 are the meter view's menu entries; they are only sent to the
            // server, or an offline error is shown.
            if (actionId != 248 && actionId != 8) {
               if (actionId == 39) {
                  Vector fields = new Vector();
                  // The price dialog is filled in with the current price cut to an int.
                  fields.addElement(new NumericSetting(0, (byte) 0, "", Double.valueOf(calculateCost()).intValue()));
                  priceDialog = new FormSection(context, ResourceStore.getString(context, (short) 88), true, fields,
                        false);
                  priceDialog.setOwner(this);
                  screens.showDialog(priceDialog);
                  handled = true;
               } else if (actionId == 30 && !screens.isConnected() && screens.isConnected()) {
                  handled = false;
               } else {
                  try {
                     handled = false;
                     // The early returns inside this try still run the finally block, so a
                     // server-side action is still reported; the journal reopening after the try
                     // is skipped for them.
                     if (actionId == 33) {
                        showIdleDialog();
                        return true;
                     }
                     if (actionId == 255) {
                        if (state != 0) {
                           listener.onMessage(ResourceStore.getString(context, (short) 97), orderInfo, 0);
                        }
                        return true;
                     }
                     if (state == 6) {
                        if (actionId == 28) {
                           // The list is built only once. Each entry's key is the service's index,
                           // which onDialogClosed parses back.
                           if (addServiceDialog == null) {
                              Vector items = new Vector();
                              Enumeration e = services.elements();
                              // ключ пункта — индекс услуги в списке
                              int i = 0;
                              while (e.hasMoreElements()) {
                                 TariffItem item = (TariffItem) e.nextElement();
                                 String key = "" + i;
                                 items.addElement(new ListItem(key, item.getCode()));
                                 i++;
                              }
                              addServiceDialog = new OrderItem(-1, (byte) 0, 0,
                                    ResourceStore.getString(context, (short) 98), items, null, "", null,
                                    new MenuIdsSeven(this), 0, new MenuIdsTen(this), false);
                           }
                           addServiceDialog.setOwner(this);
                           screens.showDialog(addServiceDialog);
                           return true;
                        }
                        if (actionId == 38) {
                           if (addedServices != null && addedServices.size() != 0) {
                              if (removeServiceDialog != null) {
                                 removeServiceDialog = null;
                              }
                              Vector items = new Vector();
                              Enumeration e = addedServices.elements();
                              while (e.hasMoreElements()) {
                                 TariffItem item = (TariffItem) e.nextElement();
                                 items.addElement(new ListItem("" + item.getNumber(), item.getCode()));
                              }
                              removeServiceDialog = new OrderItem(-1, (byte) 0, 0,
                                    ResourceStore.getString(context, (short) 100), items, null, "", null,
                                    new MenuIdsSevenAlt(this), 0, new MenuIdsTenAlt(this), false);
                              removeServiceDialog.setOwner(this);
                              screens.showDialog(removeServiceDialog);
                              return true;
                           }
                           listener.onInfo2(ResourceStore.getString(context, (short) 99));
                           return true;
                        }
                        if (actionId == 29) {
                           showReceipt();
                           return true;
                        }
                        // These actions finish the payment: each saves the order as finished.
                        // Action 34 made offline first stamps the completion time, and only 31 and
                        // 34 report the action as handled.
                        if (actionId == 31 || actionId == 34 || actionId == 9 || actionId == 1) {
                           if (actionId == 34 && !screens.isConnected()) {
                              OrderJournal.getInstance().setOrderCompleted(ServerConfig.getInstance().getAdjustedTime());
                              OrderJournal.getInstance().saveToDatabase();
                           }
                           saveOrder(true);
                           return actionId == 31 || actionId == 34;
                        }
                     }
                     // Every row is checked, so each row matching the pressed action and current
                     // stage applies. The timer flag is set when offline.
                     for (int i = 0; i < transitions.length; i++) {
                        if (transitions[i][0] == actionId && transitions[i][1] == state) {
                           changeState(transitions[i][2], !screens.isConnected());
                           screens.resetOrder();
                           handled = true;
                        }
                     }
                  } finally {
                     // Server-side actions are reported after local handling. Connection-required
                     // ones are sent as actions. Other non-finishing ones go as a meter update,
                     // with the cached GPS position for 16 and 21 when GPS is enabled, else zeros.
                     // Finishing ones are sent as actions.
                     if (action != null && action.isServerAction()) {
                        if (screens.isConnected()) {
                           if (action.requiresOnline()) {
                              screens.sendAction(actionId);
                           } else if (actionId != 31 && actionId != 34 && actionId != 9 && actionId != 1) {
                              double latitude = 0.0;
                              double longitude = 0.0;
                              int accuracy = 0;
                              if ((actionId == 16 || actionId == 21) && GpsTracker.getInstance().isGpsEnabled()) {
                                 Vector pos = new Vector();
                                 if (GpsTracker.fillFromCache(pos)) {
                                    latitude = (Double) pos.elementAt(0);
                                    longitude = (Double) pos.elementAt(1);
                                    accuracy = ((Double) pos.elementAt(2)).intValue();
                                    GpsTracker.log("Отправляем координаты для уточнения адреса подачи: " + latitude
                                          + ", " + longitude);
                                 }
                              }
                              screens.updateMeter(actionId, latitude, longitude, accuracy);
                           } else {
                              screens.sendAction(actionId);
                           }
                        } else if (action.getMessageCode() != 0) {
                           String warningMessage = "";
                           try {
                              warningMessage = (String) messages.get(new Byte(action.getMessageCode()));
                              if (warningMessage != null && !("" + warningMessage).trim().equals("")) {
                                 screens.runCommand(warningMessage);
                              }
                           } catch (Exception e) {
                              ErrorLog.log(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short) 101),
                                    warningMessage), e);
                           }
                        }
                     }
                  }
                  // Any action that reaches this line reopens the journal, so a later finishing
                  // saveOrder writes again.
                  OrderJournal.getInstance().setClosed(false);
               }
            } else {
               if (!screens.isConnected()) {
                  listener.onError(offlineMessage);
               } else {
                  screens.sendAction(actionId);
               }
               handled = true;
            }
         }
      } else {
         // Pressing 20 in any payment mode but 2 sends a fixed text. Otherwise the configured
         // payment command is run, or an error is shown when there is none.
         if (actionId == 20 && paymentMode != 2) {
            postNotice(ResourceStore.getString(context, (short) 337));
            screens.sendText(ResourceStore.getString(context, (short) 337));
         } else if (!FormatUtils.isEmpty(paymentCommand)) {
            postNotice(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short) 336), paymentCommand));
            screens.runCommand(paymentCommand);
         } else {
            listener.onError(ResourceStore.getString(context, (short) 338));
         }
         handled = true;
      }
      return handled;
   }

   /**
    * Shows the ride screen, stamps the with-client time if asked, drops the on-way and late
    * screens and, when online, sends a meter update for action 30 with zero coordinates.
    */
   BaseItem startRide(boolean saveStart) {
      BaseItem screen = showRideScreen();
      if (saveStart) {
         OrderJournal.getInstance().setWithClientTime(ServerConfig.getInstance().getAdjustedTime());
         OrderJournal.getInstance().saveToDatabase();
      }
      if (onWayScreen != null) {
         onWayScreen = null;
      }
      if (lateScreen != null) {
         lateScreen = null;
      }
      if (screens.isConnected()) {
         screens.updateMeter(30, 0.0, 0.0, 0);
      }
      currentScreen = screen;
      return screen;
   }

   /**
    * Deletes every row of the three meter tables, whatever order it belongs to.
    */
   void clearTaxometerData() {
      db.delete("table_taxometer_data", null, null);
      db.delete("table_taxometer_last_used_tariff_zone_info", null, null);
      db.delete("table_taxometer_gps_data", null, null);
   }

   public final void setMinManualPrice(double minManualPrice) {
      this.minManualPrice = minManualPrice;
   }

   public void setPaidWaitMinutes(int minutes) {
      paidWaitMinutes = Integer.valueOf(minutes).doubleValue();
   }

   public final void setOrderId(String orderId) {
      this.orderId = orderId;
      OrderJournal.getInstance().setOrderId(orderId);
   }

   public void setIdleMinutes(int minutes) {
      // Converts minutes to milliseconds (3 gives 180000) and reprices idle time at once when an
      // idle tariff exists.
      idleMillis = minutes * 1000 * 60;
      if (idleTariff != null) {
         idleCost = idleTariff.calcFare(minutes);
      }
   }

   void postNotice(String message) {
      // Notices go only to an open stop dialog; empty messages and messages with no stop dialog
      // are dropped.
      if (!FormatUtils.isEmpty(message) && stopDialog != null) {
         screens.notifyOrderEvent(stopDialog.getId(), message);
      }
   }

   /**
    * Writes the order's money and time figures into the journal. An intermediate save (isFinished
    * false) always runs. A finishing save is skipped when the journal is already closed, so a
    * finished order is written only once until handleAction reopens it.
    */
   public void saveOrder(boolean isFinished) {
      OrderJournal journal = OrderJournal.getInstance();
      if (!journal.isClosed() || !isFinished) {
         TariffInfo tariffInfo = null;
         if (taxometerTariff != null && taxometerView != null) {
            TaxometerController controller = screens.loadOrderDetails(taxometerTariff);
            tariffInfo = controller.getState();
            taxometerCost = tariffInfo.fareWithExtra;
            taxometerTotal = screens.loadOrderDetails(taxometerTariff).getFare();
            // With tariff zones, the full meter fare replaces the fare with extras, and the
            // per-zone breakdown text is stored.
            if (controller.hasActiveZones()) {
               taxometerCost = taxometerTotal;
               journal.setTariffZonesCalculation(controller.describe(context));
            }
         }
         journal.setManualMargins(addedServices);
         journal.setTotalCost(calculateCost() - discountAmount);
         journal.setWinTripDiscount(discountAmount);
         journal.setWaitCost(lateCost);
         // Free minutes are the total late minutes less the paid minutes cut to an int: 12 total
         // with 7.4 paid gives 12 − 7 = 5.
         journal.setWaitFreeMinutes(Double.valueOf(
               Long.valueOf(totalLateMinutes - Double.valueOf(paidWaitMinutes).intValue()).doubleValue()).intValue());
         journal.setWaitMinutes(Double.valueOf(paidWaitMinutes).intValue());
         journal.setTaxometer(taxometerTariff != null);
         journal.setTaxometerCost(taxometerCost);
         journal.setPaymentWaitMinutes(Double.valueOf(getIdleMinutes()).intValue());
         journal.setTimeMinutes(untrackedMinutes);
         if (taxometerTariff != null && taxometerView != null && tariffInfo != null) {
            // The journal takes meter time and idle in seconds, so controller minutes are
            // multiplied by 60.
            journal.setTaxometerTime(tariffInfo.timeMinutes * 60.0);
            journal.setTaxometerDistance(tariffInfo.distanceKm);
            journal.setTaxometerIdle(tariffInfo.idleMinutes * 60.0);
         }
         journal.setCostFromServer(fixedPrice);
         // Added services are emptied once written, so the next calculateCost no longer counts
         // them.
         if (addedServices != null) {
            addedServices.clear();
         }
         if (isFinished) {
            journal.setCompleteInfo(true);
         }
         journal.saveToDatabase();
         // The journal is closed only by a finishing save, and that closing is what blocks the
         // next finishing save.
         journal.setClosed(isFinished);
      }
   }

   public final Vector getOrderServices() {
      return orderServices;
   }

   public final void setFreeWait(int freeWait) {
      hasFreeWait = true;
      freeWaitMinutes = freeWait;
   }

   public final void setCountFromOrderTime(boolean countFromOrderTime) {
      this.countFromOrderTime = countFromOrderTime;
   }

   public final byte getState() {
      return state;
   }

   public void setMapMode(int mapMode) {
      this.mapMode = mapMode;
   }

   public final void setUseFixedPrice(boolean useFixedPrice) {
      this.useFixedPrice = useFixedPrice;
   }

   public final String getOrderId() {
      return orderId;
   }

   public final void setAllowManualPrice(boolean allowManualPrice) {
      this.allowManualPrice = allowManualPrice;
   }

   /**
    * Clears the per-order fields, stops the meter view and sets idleMillis back to 1. services,
    * buttonActions, messages, addedServices, stopDialog and the untracked ride minutes are not
    * touched here.
    */
   public void reset() {
      orderId = "";
      state = 0;
      taxometerMode = 0;
      arrivedNotified = false;
      orderInfo = "";
      orderTime = 0L;
      lateGraceMillis = 0L;
      waitTariff = null;
      idleTariff = null;
      fixedPrice = 0.0;
      minPrice = 0.0;
      fullPrice = 0.0;
      if (orderServices != null) {
         orderServices.removeAllElements();
      }
      taxometerTariff = null;
      orderDiscount = null;
      countFromOrderTime = false;
      useFixedPrice = false;
      minManualPrice = 0.0;
      allowManualPrice = false;
      prepaid = false;
      hasDiscount = false;
      discountName = null;
      discountType = TariffKind.KIND_FIRST;
      discountValue = 0.0;
      discountApplied = false;
      discountId = 0;
      discountAmount = 0.0;
      paymentRequest = false;
      paymentMode = 0;
      paymentCommand = "";
      hasFreeWait = false;
      freeWaitMinutes = 0;
      hasRebate = false;
      rebateType = 0;
      rebateValue = 0.0;
      rebateName = "";
      lateCost = 0.0;
      paidWaitMinutes = 0.0;
      arrivalDeadline = 0L;
      orderTimePassed = false;
      lateCharged = false;
      taxometerCost = 0.0;
      taxometerTotal = 0.0;
      totalLateMinutes = 0L;
      freeLateMinutes = 0L;
      orderDiscountAmount = 0.0;
      idleMillis = 1;
      idleCost = 0.0;
      currentScreen = null;
      rideScreen = null;
      lateScreen = null;
      lateDialog = null;
      tookScreen = null;
      if (taxometerView != null) {
         taxometerView.stop();
         taxometerView = null;
      }
      addServiceDialog = null;
      idleDialog = null;
      onWayScreen = null;
      paymentScreen = null;
      rideStartTime = 0L;
      setDeliveryCoords(false, 0.0, 0.0);
      setPickupCoords(false, 0.0, 0.0);
      mapMode = 0;
      onWayNote = "";
      rideNote = "";
      waitNote = "";
   }

   public final void setPrepaid(boolean prepaid) {
      this.prepaid = prepaid;
   }

   public void startRefreshTask() {
      // A running checker is marked done before a new one is registered, so only one checker is
      // active after the call.
      if (refreshTask != null) {
         refreshTask.markDone();
         refreshTask = null;
      }
      if (refreshTask == null) {
         refreshTask = new JournalChecker(this);
         TaskScheduler.getInstance().register(refreshTask, true);
      }
   }

   public final BaseItem getCurrentScreen() {
      return currentScreen;
   }

   /**
    * The manual price from the journal overrides the whole calculation. Otherwise the order is:
    * base, then services, then rebate, then order discount, then the minimum-price floor, then
    * rounding.
    */
   double calculateCost() {
      // Calling this also updates orderDiscountAmount and discountAmount. In expressions like
      // calculateCost() - discountAmount, the call runs first, so the subtraction uses the fresh
      // discount.
      double result;
      if (OrderJournal.getInstance().isDriverSetCostManual()) {
         result = OrderJournal.getInstance().getDriverManualCost();
      } else {
         double idle = idleCost;
         // The base is the fixed price when one is used, otherwise late wait plus meter total, and
         // idle cost is added either way. With a fixed price the order's services are skipped, but
         // driver-added ones still count.
         double total = addServicesCost((!useFixedPrice ? lateCost + taxometerTotal : fixedPrice) + idle,
               useFixedPrice);
         if (hasRebate) {
            // The percentage rebate is taken from the meter total (left out under a fixed price),
            // idle cost and disabled plain services, and is rounded to a whole number. For
            // example, a base of 400 with 10% takes 40 off the total.
            double rebateBase = (!useFixedPrice ? taxometerTotal : 0.0) + idleCost;
            if (orderServices != null) {
               Enumeration e = orderServices.elements();
               while (e.hasMoreElements()) {
                  TariffItem item = (TariffItem) e.nextElement();
                  rebateBase = !item.enabled && !(item instanceof TariffRule) ? rebateBase + item.getAmount()
                        : rebateBase;
               }
            }
            if (addedServices != null) {
               Enumeration e = addedServices.elements();
               while (e.hasMoreElements()) {
                  TariffItem item = (TariffItem) e.nextElement();
                  if (!item.enabled && !(item instanceof TariffRule)) {
                     rebateBase += item.getAmount();
                  }
               }
            }
            total -= rebateType == 0 ? rebateValue : NumberUtils.round(rebateBase * rebateValue / 100.0, 1.0, 0);
         }
         if (orderDiscount != null) {
            // The order discount is worked out on the total after the rebate. Its amount is kept in
            // orderDiscountAmount for the payment screen and the receipt.
            orderDiscountAmount = orderDiscount.calculateAmount(total);
            total += orderDiscountAmount;
         }
         // The minimum applies before rounding: 280 with a minimum of 300 gives 300, which is then
         // rounded with the order's step and mode.
         result = NumberUtils.round(total < minPrice ? minPrice : total, roundingStep, roundingMode);
      }
      // The discount is worked out only for an applied discount on a manual price. KIND_SECOND is
      // a fixed amount; the other kind is a percentage of the price. It is capped at the price, so
      // 10% of 500 gives 50, and a fixed 600 on 500 gives 500.
      if (hasDiscount && discountApplied && OrderJournal.getInstance().isDriverSetCostManual()) {
         discountAmount = discountType == TariffKind.KIND_SECOND ? discountValue : discountValue * result / 100.0;
         if (discountAmount > result) {
            discountAmount = result;
         }
      }
      return result;
   }

   /**
    * The minimum price rounded the same way as the final price, so showReceipt can compare the
    * two.
    */
   double getMinPriceRounded() {
      return NumberUtils.round(minPrice, roundingStep, roundingMode);
   }

   /**
    * The minutes label is read from resources once and cached for the late-wait text.
    */
   final String getMinutesLabel() {
      if (FormatUtils.isEmpty(minutesLabel)) {
         minutesLabel = ResourceStore.getString(context, (short) 80);
      }
      return minutesLabel;
   }

   /**
    * Начисляет платное ожидание при опоздании клиента и показывает расчёт.
    */
   BaseItem chargeLateWait() {
      // Works out late waiting when the client boards. It is skipped when the order time had long
      // passed or no deadline is set. A non-null return is the late dialog, which delays the start
      // of the ride in changeState.
      ItemListView dialog;
      if (!orderTimePassed && arrivalDeadline != 0L) {
         long remaining = (!orderTimePassed && countFromOrderTime ? orderTime : arrivalDeadline)
               - ServerConfig.getInstance().getAdjustedTime();
         lateCharged = false;
         // Charging from lateness applies only when more than 3 minutes past the deadline and no
         // paid minutes came from the server.
         if (180000L + remaining < 0L && NumberUtils.isZero(paidWaitMinutes)) {
            if (lateGraceMillis + remaining < 0L && waitTariff != null) {
               // For example, with a 300000 ms grace and 750000 ms late, the free minutes are
               // 300000 / 60000 = 5 and the paid minutes (750000 − 300000) / 60000 = 7.5, before
               // rounding to the tariff step. The fare is then priced over free plus paid minutes.
               long late = Math.abs(remaining);
               freeLateMinutes = lateGraceMillis / 60000L;
               paidWaitMinutes = (late - lateGraceMillis) / 60000.0;
               if (waitTariff != null) {
                  freeLateMinutes = Double.valueOf(NumberUtils.round(lateGraceMillis / 60000L,
                        waitTariff.getRoundStep(), waitTariff.getRoundMode())).longValue();
                  paidWaitMinutes = NumberUtils.round(paidWaitMinutes, waitTariff.getRoundStep(),
                        waitTariff.getRoundMode());
                  lateCost = waitTariff.calcFare(paidWaitMinutes + freeLateMinutes);
               } else {
                  lateCost = 0.0;
               }
               lateCharged = true;
               totalLateMinutes = freeLateMinutes + Double.valueOf(paidWaitMinutes).longValue();
               // The journal total leaves out the late-wait fare that was just computed.
               OrderJournal.getInstance().setTotalCost(calculateCost() - lateCost);
               OrderJournal.getInstance().setWinTripDiscount(discountAmount);
               OrderJournal.getInstance()
                     .setWaitFreeMinutes(Double.valueOf(Long.valueOf(freeLateMinutes).doubleValue()).intValue());
               OrderJournal.getInstance().saveToDatabase();
            } else {
               paidWaitMinutes = 0.0;
               lateCost = 0.0;
            }
         } else if (!NumberUtils.isZero(paidWaitMinutes)) {
            if (waitTariff != null) {
               lateCost = waitTariff.calcFare(paidWaitMinutes);
               paidWaitMinutes = NumberUtils.round(paidWaitMinutes, waitTariff.getRoundStep(),
                     waitTariff.getRoundMode());
            } else {
               lateCost = 0.0;
            }
            lateCharged = true;
            totalLateMinutes = Double.valueOf(paidWaitMinutes).intValue();
            OrderJournal.getInstance().setTotalCost(calculateCost());
            OrderJournal.getInstance().setWaitFreeMinutes(Double.valueOf(
                  Long.valueOf(totalLateMinutes - Double.valueOf(paidWaitMinutes).intValue()).doubleValue())
                  .intValue());
            OrderJournal.getInstance().saveToDatabase();
         }
         // The dialog is shown only for a positive fare; it lists the fare, total minutes, free
         // minutes and paid minutes cut to an int.
         if (lateCost > 0.0) {
            lateDialog = OrderItem.newOrder(ResourceStore.getString(context, (short) 83),
                  ResourceStore.getString(context, (short) 84) + " - " + Double.valueOf(lateCost).intValue() + " "
                        + ResourceStore.getString(context, (short) 60) + "\n\n"
                        + ResourceStore.getString(context, (short) 85) + " - " + totalLateMinutes + " "
                        + getMinutesLabel() + "\n" + ResourceStore.getString(context, (short) 86) + " - "
                        + freeLateMinutes + " " + getMinutesLabel() + "\n"
                        + ResourceStore.getString(context, (short) 83) + " - "
                        + Double.valueOf(paidWaitMinutes).intValue() + " " + getMinutesLabel());
            lateDialog.setOwner(this);
            screens.showDialog(lateDialog);
            dialog = lateDialog;
         } else {
            dialog = null;
         }
      } else {
         dialog = null;
      }
      return dialog;
   }

   /**
    * Idle minutes are rounded by the idle tariff's step and mode when it exists, otherwise left
    * exact.
    */
   double getIdleMinutes() {
      return idleTariff != null ? NumberUtils.round(idleMillis / 60000.0, idleTariff.roundStep, idleTariff.roundMode)
            : idleMillis / 60000.0;
   }

   /**
    * Shows the ride screen, which is either the meter view or a plain screen timed for
    * untrackedMinutes, and sets the stage to 4.
    */
   BaseItem showRideScreen() {
      String banNotice;
      boolean showWarning;
      if (resolveTaxometerMode() == 0) {
         taxometerMode = 1;
         taxometerTariff = null;
         banNotice = ResourceStore.getString(context, (short) 93);
         showWarning = true;
      } else {
         banNotice = "";
         showWarning = false;
      }
      // On the meter path, the screen returned is the meter view that showTaxometer stored in
      // rideScreen.
      if (taxometerMode != 1 && taxometerTariff != null) {
         if (taxometerView == null) {
            showTaxometer(screens.loadOrderDetails(taxometerTariff));
         }
         taxometerMode = 2;
      } else {
         // The shown time is recorded so onDialogClosed can add the minutes on this screen to
         // untrackedMinutes.
         rideScreenShownAt = ServerConfig.getInstance().getAdjustedTime();
         Hashtable menuItems = new Hashtable();
         menuItems.put(8, ResourceStore.getString(context, (short) 94));
         menuItems.put(248, ResourceStore.getString(context, (short) 95));
         // A meter view left over as the ride screen is stopped before the plain screen replaces
         // it.
         if (rideScreen != null && rideScreen instanceof FilterView) {
            rideScreen.stop();
         }
         rideScreen = new OrderItem(false, -1, ResourceStore.getString(context, (short) 89), new TitleItemList(this),
               null, null, 0, null, null, "", 0, (short) 87, ServerConfig.getInstance().table87Hash, (short) 0,
               0, false, false, (byte) 0);
         if (!hasDeliveryCoords || !isNavigationAvailable()) {
            rideScreen.excludeId(153);
         }
         taxometerMode = 1;
         if (showWarning) {
            listener.onInfo2(FormatUtils.replacePlaceholder(ResourceStore.getString(context, (short) 90), banNotice));
         }
      }
      state = 4;
      currentScreen = rideScreen;
      return rideScreen;
   }

   /**
    * Makes the meter choice only once, while it is still 0. With no tariff the result is 1. A
    * linked payment gives 2 even without GPS. Without a GPS fix the result is 1 and the tariff is
    * dropped. Otherwise the result is 2. The choice lasts until reset or onOrderUpdate sets the
    * mode back to 0.
    */
   byte resolveTaxometerMode() {
      if (taxometerMode == 0) {
         if (taxometerTariff == null) {
            taxometerMode = 1;
         } else if (linkedPayment) {
            taxometerMode = 2;
         } else if (!GpsTracker.getInstance().hasFix()) {
            // без GPS таксометр не используется
            taxometerMode = 1;
            taxometerTariff = null;
         } else {
            taxometerMode = 2;
         }
      }
      return taxometerMode;
   }

   boolean hasWaitTariff() {
      // A wait tariff counts only when it has a nonzero step or base price; a tariff with both at
      // zero is treated as none.
      return waitTariff != null
            && (!NumberUtils.isZero(waitTariff.stepPrice) || !NumberUtils.isZero(waitTariff.basePrice));
   }

   BaseItem showWaitingScreen() {
      // The deadline is cleared until onArrivalTime builds the late screen, so boarding straight
      // from this screen charges no late waiting.
      arrivalDeadline = 0L;
      waitingScreen = new OrderItem(false, -1, ResourceStore.getString(context, (short) 74), new MessageItemList(this),
            null, null, 0, null, null, "", 0, (short) 90, ServerConfig.getInstance().table90Hash, (short) 0,
            0, false, false, (byte) 0);
      if (!hasDeliveryCoords || !isNavigationAvailable()) {
         waitingScreen.excludeId(153);
      }
      ((OrderItem) waitingScreen).setWaitMode(true);
      state = 3;
      currentScreen = waitingScreen;
      return waitingScreen;
   }

   /**
    * The on-way screen counts toward the order time and then up past it. For an order 4 minutes in
    * the past, the single row starts at 240000 ms.
    */
   BaseItem showOnWayScreen() {
      Vector items = new Vector();
      String notes = new StringBuilder().append("\n").append(ResourceStore.getString(context, (short) 109))
            .append(' ').append(FormatUtils.formatDateTime(true, orderTime))
            .append(FormatUtils.isEmpty(onWayNote) ? "" : "\n" + onWayNote).toString();
      long diff = orderTime - ServerConfig.getInstance().getAdjustedTime();
      if (diff >= 0L) {
         TimerRecord timeItem = new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 103), diff, notes,
               (byte) 0, (byte) 1, (byte) 0);
         timeItem.addItem((byte) 4, Integer.valueOf(1));
         timeItem.addItem((byte) 2, null);
         items.addElement(timeItem);
         items.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 107), 1L, notes,
               (byte) 3, (byte) 0, (byte) 1));
      } else {
         items.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 107), Math.abs(diff),
               notes, (byte) 0, (byte) 0, (byte) 1));
      }
      onWayScreen = new OrderItem(false, -1, ResourceStore.getString(context, (short) 108), null, items, null, 0,
            null, null, "", 0, (short) 89, ServerConfig.getInstance().table89Hash, (short) 0, 0, false, false,
            (byte) 0);
      if (!hasDeliveryCoords || !isNavigationAvailable()) {
         onWayScreen.excludeId(152);
      }
      ((OrderItem) onWayScreen).setShowAddress(true);
      // With delivery coordinates, a geofence at that point is added and activated, tagged with
      // the order number.
      if (!GeoMath.isEmpty(deliveryLat, deliveryLon)) {
         ((OrderItem) onWayScreen).addFence(new GeoPoint2(deliveryLat, deliveryLon));
         ((OrderItem) onWayScreen).setActive(true);
         ((OrderItem) onWayScreen).order = orderNumber();
      }
      ((OrderItem) onWayScreen).cancelable = false;
      state = 2;
      currentScreen = onWayScreen;
      return onWayScreen;
   }

   BaseItem showTookScreen() {
      Vector items = new Vector();
      String notes = "\n" + ResourceStore.getString(context, (short) 109) + " "
            + FormatUtils.formatDateTime(true, orderTime);
      long diff = orderTime - ServerConfig.getInstance().getAdjustedTime();
      if (diff >= 0L) {
         TimerRecord timeItem = new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 103), diff, notes,
               (byte) 0, (byte) 1, (byte) 0);
         timeItem.addItem((byte) 4, Integer.valueOf(1));
         timeItem.addItem((byte) 2, null);
         items.addElement(timeItem);
         items.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 107), 1L, notes,
               (byte) 3, (byte) 0, (byte) 1));
      } else {
         items.addElement(new TimerRecord((byte) 1, ResourceStore.getString(context, (short) 107), Math.abs(diff),
               notes, (byte) 0, (byte) 0, (byte) 1));
      }
      Vector ids = new Vector();
      Vector extraIds = new Vector();
      // Action 13 (took to left) is the fallback main button. Route action 152 is passed as 0, and
      // so dropped, unless there are delivery coordinates and a navigator.
      collectActionIds(1, 13, new int[] { 255, hasDeliveryCoords && isNavigationAvailable() ? 152 : 0, 252, 241,
            251, 23, 250, 37, 157, 21, 26 }, ids, extraIds);
      // When the server setting is 1, a table-driven screen is used instead, and the ids worked
      // out above are not used.
      if (ServerConfig.getIntSetting(ServerConfig.TOOK_SCREEN_SETTING) == 1) {
         tookScreen = new OrderItem(false, -1, ResourceStore.getString(context, (short) 110), null, items, null,
               Integer.valueOf(0).intValue(), null, null, "", 0, (short) 100,
               ServerConfig.getInstance().table100Hash, (short) 0, 0, false, false, (byte) 0);
      } else {
         tookScreen = new OrderItem(ResourceStore.getString(context, (short) 110), null, items, null, ids, extraIds);
      }
      ((OrderItem) tookScreen).setShowAddress(true);
      if (!GeoMath.isEmpty(deliveryLat, deliveryLon)) {
         ((OrderItem) tookScreen).addFence(new GeoPoint2(deliveryLat, deliveryLon));
         ((OrderItem) tookScreen).setActive(true);
         ((OrderItem) tookScreen).order = orderNumber();
      }
      ((OrderItem) tookScreen).cancelable = false;
      state = 1;
      currentScreen = tookScreen;
      return tookScreen;
   }

   /**
    * Builds the payment screen and sets the stage to 6. Add-service is hidden with no catalog,
    * remove-service with nothing added, and manual price when it is not allowed. The price is
    * worked out again on each build.
    */
   BaseItem showPaymentScreen() {
      Double noDiscount = null;
      if (isPrepaid()) {
         screens.playSignal(14);
      }
      FareBreakdown fp = new FareBreakdown(ResourceStore.getString(context, (short) 111), null);
      paymentScreen = fp;
      if (services == null || services.size() <= 0) {
         fp.excludeId(28);
      }
      if (addedServices == null || addedServices.size() <= 0) {
         fp.excludeId(38);
      }
      if (!allowManualPrice) {
         fp.excludeId(39);
      }
      state = 6;
      // The base and order discount are shown apart only when the last calculateCost produced a
      // nonzero order discount.
      if (orderDiscount != null && !NumberUtils.isZero(orderDiscountAmount)) {
         fp.setBase(Double.valueOf(calculateCost() - orderDiscountAmount), Double.valueOf(orderDiscountAmount));
      }
      fp.setCustomFare(Double.valueOf(calculateCost() - discountAmount));
      fp.setRatio(roundingStep);
      if (taxometerMode == 2) {
         TariffInfo info = screens.loadOrderDetails(taxometerTariff).getState();
         fp.setTaxometer(Double.valueOf(info.distanceKm), Double.valueOf(info.timeMinutes), Double.valueOf(info.idleMinutes));
      }
      if (hasDiscount) {
         // The discount amount is passed only when it was applied to a manual price; otherwise
         // null is passed.
         fp.setDiscount(discountName,
               discountApplied && OrderJournal.getInstance().isDriverSetCostManual() ? Double.valueOf(discountAmount)
                     : noDiscount, discountType, discountId);
      }
      currentScreen = paymentScreen;
      return paymentScreen;
   }

   /**
    * With a manual price the receipt shows only the discount summary. Otherwise it shows the
    * tariff summary, then extras, rebate, order discount and total. Errors are logged and the receipt
    * is still shown.
    */
   void showReceipt() {
      // The receipt dialog is shown even if building its content throws, with whatever was added
      // before the error.
      ReceiptBuilder receipt = new ReceiptBuilder(ResourceStore.getString(context, (short) 119),
            CodeFilter.filterIds(new int[] { 7 }), null, null);
      try {
         if (OrderJournal.getInstance().isDriverSetCostManual() && (!hasDiscount || !discountApplied)) {
            receipt.appendOptionalNote(context, OrderJournal.getInstance().isDriverSetCostManual());
         }
         if (OrderJournal.getInstance().isDriverSetCostManual()) {
            receipt.appendOptionalFares(context, hasDiscount, discountName, discountApplied,
                  Double.valueOf(calculateCost()), Double.valueOf(discountAmount),
                  Double.valueOf(calculateCost() - discountAmount));
         } else {
            if (taxometerTariff != null) {
               TariffInfo info = ServiceBus.getInstance().getTariffInfo();
               receipt.appendRoute(context, taxometerTariff,
                     screens.loadOrderDetails(taxometerTariff).getSnapshot(), Double.valueOf(minPrice),
                     Double.valueOf(lateCost), Double.valueOf(paidWaitMinutes), waitTariff, Double.valueOf(info.fareWithExtra),
                     Double.valueOf(fullPrice));
            } else {
               receipt.appendFares(context, Double.valueOf(minPrice), Double.valueOf(calculateCost()),
                     Double.valueOf(getMinPriceRounded()), Double.valueOf(lateCost), Double.valueOf(paidWaitMinutes),
                     waitTariff, Double.valueOf(idleCost), Double.valueOf(idleMillis / 60000), idleTariff,
                     Double.valueOf(fullPrice));
            }
            // The itemized services are listed only when the price is not just the rounded
            // minimum, or when there is no minimum. Order services are also skipped when the meter
            // fare with extras equals the minimum.
            if (!NumberUtils.isEqual(calculateCost(), getMinPriceRounded()) || NumberUtils.isZero(minPrice)) {
               Vector regular = new Vector();
               Vector percentages = new Vector();
               TariffInfo info = ServiceBus.getInstance().getTariffInfo();
               if ((taxometerTariff == null || info == null || !NumberUtils.isEqual(info.fareWithExtra, minPrice)
                     || NumberUtils.isZero(minPrice)) && orderServices != null) {
                  Enumeration e = orderServices.elements();
                  while (e.hasMoreElements()) {
                     TariffItem extra = (TariffItem) e.nextElement();
                     if (extra instanceof TariffRule) {
                        if (((TariffRule) extra).getType() == 4) {
                           percentages.addElement(extra);
                           continue;
                        }
                        regular.addElement(extra);
                        continue;
                     }
                     receipt.appendAmount(context, extra.getCode(), Double.valueOf(extra.getAmount()));
                  }
               }
               if (addedServices != null) {
                  Enumeration e = addedServices.elements();
                  while (e.hasMoreElements()) {
                     TariffItem extra = (TariffItem) e.nextElement();
                     if (extra instanceof TariffRule) {
                        if (((TariffRule) extra).getType() == 4) {
                           percentages.addElement(extra);
                           continue;
                        }
                        regular.addElement(extra);
                        continue;
                     }
                     receipt.appendMarkedAmount(context, extra.getCode(), Double.valueOf(extra.getAmount()));
                  }
               }
               Enumeration e = percentages.elements();
               while (e.hasMoreElements()) {
                  TariffRule rule = (TariffRule) e.nextElement();
                  receipt.appendMarkedValue(context, rule.getCode(), Double.valueOf(rule.getAmount()));
               }
               Enumeration e1 = regular.elements();
               while (e1.hasMoreElements()) {
                  TariffRule rule = (TariffRule) e1.nextElement();
                  receipt.appendMarkedFare(context, rule.getCode(), Double.valueOf(rule.getAmount()));
               }
            }
            if (hasRebate) {
               StringBuffer label = new StringBuffer();
               label.append("\n").append(ResourceStore.getString(context, (short) 113)).append(": ")
                     .append(Double.valueOf(rebateValue).intValue())
                     .append(rebateType == 0 ? ResourceStore.getString(context, (short) 60) : "%").append(" ")
                     .append("(").append(rebateName).append(")").append(" ").append("\n\n");
               receipt.appendText(context, label.toString());
            }
            if (orderDiscount != null) {
               receipt.appendText(context, " ");
               receipt.appendAmountLine(context, orderDiscount.getCode(), Double.valueOf(orderDiscount.getAmount()));
            }
            if (hasDiscount) {
               receipt.appendWaiting(context, discountName,
                     discountApplied && OrderJournal.getInstance().isDriverSetCostManual(), Double.valueOf(calculateCost()),
                     Double.valueOf(discountAmount), Double.valueOf(calculateCost() - discountAmount));
            } else {
               receipt.appendDistance(context, Double.valueOf(calculateCost()), roundingStep);
            }
         }
      } catch (Exception e) {
         ErrorLog.log(ResourceStore.getString(context, (short) 81), e);
      }
      screens.showDialog(receipt);
   }

   /**
    * The stop dialog always offers action 20 and offers 15 only with a payment command outside
    * mode 2. It also becomes the payment and current screen, so later notices and presses of 20 or
    * 15 go to the payment branch of handleAction.
    */
   void showStopDialog() {
      stopMessage = ResourceStore.getString(context, (short) 335);
      OrderItem dialog = new OrderItem(ResourceStore.getString(context, (short) 343), new EmptyItemList(this), null,
            null, CodeFilter.filterIds(new int[] { 20 }),
            CodeFilter.filterIds(new int[] { !FormatUtils.isEmpty(paymentCommand) && paymentMode != 2 ? 15 : 0 }));
      stopDialog = dialog;
      paymentScreen = dialog;
      currentScreen = dialog;
      screens.showDialog(stopDialog);
   }

   void requestStop() {
      // Works just like pressing action 20; with the stop dialog open, it takes the payment branch
      // in handleAction.
      handleAction(20);
   }

   /**
    * Rewrites the total, discount and added services in the journal after the driver adds or
    * removes a service.
    */
   void refreshJournal() {
      OrderJournal.getInstance().setTotalCost(calculateCost() - discountAmount);
      OrderJournal.getInstance().setWinTripDiscount(discountAmount);
      OrderJournal.getInstance().setManualMargins(addedServices);
      OrderJournal.getInstance().saveToDatabase();
   }
}
