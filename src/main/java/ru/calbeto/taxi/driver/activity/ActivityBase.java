/*
 * Base screen for the driver app's activities. It builds the themed action bar title, turns
 * incoming Message2 objects into dialogs, toasts, theme switches and waiting overlays, and
 * launches the camera screens. onCreate must run first: it loads the preferences, picks the theme,
 * inflates the subclass layout from getLayoutResId and creates messageHandler, which onTrace
 * relies on. Messages reach dispatchMessage through handleHandlerMessage, which drops them once
 * onDestroy has set destroyed. Several paths share one waiting overlay, and the waiting flag
 * guards it. Theme changes go through applyTheme, which stores the style in the static
 * themeOverride and recreates the activity.
 */
package ru.calbeto.taxi.driver.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.CommandMessage;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.tasks.messages.MessageNames;
import ru.calbeto.gps.GeoMath;
import ru.calbeto.gps.GeoPoint2;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.http.request.HttpRequest;
import ru.calbeto.http.request.ResponseListener;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.util.CameraLauncher;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Subclasses supply the layout, title and subtitle through the abstract getters that onCreate
 * calls.
 */
public abstract class ActivityBase extends ActionBarActivity implements MessageListener, ResponseListener, ResultCallback {
    /**
     * Static, so every activity built on this class shares one value for the life of the process.
     * Zero means onCreate reads the theme from preferences; any other value is used as the style
     * directly.
     */
    protected static int themeOverride = 0;

    protected SharedPreferences prefs;

    protected ActionBar actionBar;
    protected TextView titleView;
    protected TextView subtitleView;
    ImageView connectionLostView;
    String title;
    String subtitle;
    AlertDialog alertDialog;
    /**
     * Picks the colour toggleDialogBackground paints next: true gives white, false gives black. It
     * starts false, and dismissAlertDialog resets it to true.
     */
    boolean whiteBackground;

    protected Handler messageHandler;

    Dialog waitingDialog;
    Thread waitingThread;

    /**
     * Set in onDestroy. Once it is true, handleHandlerMessage drops messages, showTitledDialog
     * shows nothing and onDebug logs instead of opening a dialog.
     */
    boolean destroyed = false;

    protected int themeId = 0;

    /**
     * While true, cancelWaiting does nothing. An overlay opened by code 46 therefore stays up
     * through photo responses, camera results and code 43 until code 47 clears the flag and
     * cancels it.
     */
    boolean waiting = false;

    boolean extraFlag = false;
    int counter = 0;

    boolean spareFlag = false;
    /**
     * Index of the next testLocations entry that menu item 7000 reports; it wraps back to zero
     * when it reaches the array length.
     */
    int locationIndex = 0;

    // Идентификатор ожидаемого запроса отправки фото
    long pendingRequestId = 0;

    /**
     * Fixed points that menu item 7000 feeds to GpsTracker, one per press, in order. The first two
     * entries are equal, so the first two presses report the same position.
     */
    GeoPoint2[] testLocations = new GeoPoint2[] {
            new GeoPoint2(55.941572, 37.579219),
            new GeoPoint2(55.941572, 37.579219),
            new GeoPoint2(55.883725, 37.576472),
            new GeoPoint2(55.853725, 37.576472),
            new GeoPoint2(55.833725, 37.576472),
            new GeoPoint2(55.781703, 37.612178),
            new GeoPoint2(55.751508, 37.619044),
            new GeoPoint2(55.712763, 37.606685),
            new GeoPoint2(55.603294, 37.623164),
            new GeoPoint2(55.548834, 37.613551)
    };

    /**
     * The order matters here. The window feature must be requested before setContentView, and
     * setTheme must run before the layout is inflated so the views pick up the theme attributes. A
     * non-zero themeOverride wins. Otherwise a "theme_day" preference of "0" (the default when
     * unset, compared ignoring case) gives the day style, and any other value gives the night
     * style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        themeId = themeOverride != 0 ?  themeOverride : prefs.getString("theme_day", "0").equalsIgnoreCase("0")
                ? R.style.AppTheme_Day
                : R.style.AppTheme_Night;

        setTheme(themeId);
        setContentView(getLayoutResId());

        // The spinner stays hidden until onLoadStarted turns it on; onLoadDone hides it again.
        setSupportProgressBarIndeterminateVisibility(false);

        actionBar = getSupportActionBar();

        showTitles(getTitleText(), getSubtitleText());

        // Only applies on API 11 and lower, and only for the two night styles. The action bar
        // background and title text are recoloured from the theme's color_background and
        // color_foreground attributes, and a missing attribute falls back to colour 0.
        if (actionBar != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            if (themeId == R.style.AppTheme_Night_Old || themeId == R.style.AppTheme_Night) {
                TypedArray a = obtainStyledAttributes(new int[]{R.attr.color_background, R.attr.color_foreground});
                int background = a.getColor(0, 0);
                actionBar.setBackgroundDrawable(new ColorDrawable(background));

                // The title view may not exist in this window, hence the null check.
                TextView titleTextView = (TextView) getWindow().findViewById(R.id.action_bar_title);
                if (titleTextView != null) {
                    titleTextView.setTextColor(a.getColor(1, 0));
                }
            }
        }

        destroyed = false;

        messageHandler = new BaseMessageHandler(this);

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Accepts only a non-null message whose obj is a Message2, and only while the activity is not
     * destroyed; anything else is silently dropped. Any exception thrown while dispatching is
     * shown through onDebug instead of escaping to the handler.
     */
    void handleHandlerMessage(Message msg) {
        try {
            if (!destroyed && msg != null && msg.obj instanceof Message2) {
                Message2 message = (Message2) msg.obj;
                Logger.logDebugIfEnabled("Recived HandlerMessageObject: " + MessageNames.nameOf(message.code)
                        + " " + message.payload);
                dispatchMessage(message);
            }
        } catch (Exception e) {
            onDebug("Base: Ошибка при обработке сообщения: " + e.getMessage());
        }
    }

    /**
     * Keeps at most one titled dialog, cancelling an existing one first. An empty title falls back
     * to resource string 187. When the activity is destroyed nothing is shown, but the previous
     * dialog is still cancelled.
     */
    private void showTitledDialog(String title) {
        if (alertDialog != null) {
            dismissAlertDialog();
        }

        if (!destroyed) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(FormatUtils.isEmpty(title) ? ResourceStore.getString(this, (short) 187) : title);
            builder.setCancelable(true);
            builder.setOnCancelListener(new ActivityCancelListener(this));
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Resetting whiteBackground here means the next toggle after a dismiss starts from white.
     */
    private void dismissAlertDialog() {
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }

        whiteBackground = true;
    }

    /**
     * Paints the current colour, then flips the flag, so repeated calls alternate. After
     * dismissAlertDialog, calls give white, black, white; on a fresh activity, where the flag
     * starts false, the first call gives black. The flag flips even when no dialog is shown.
     */
    private void toggleDialogBackground() {
        if (alertDialog != null) {
            alertDialog.getWindow().getDecorView().setBackgroundColor(getResources().getColor(whiteBackground ? R.color.white : R.color.black));
        }
        whiteBackground = !whiteBackground;
    }

    public void onLoadStarted() {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * Interrupts the timeout thread and cancels the overlay, clearing both fields so
     * showWaitingWithTimeout can build a new one. Does nothing while waiting is true, and
     * exceptions are only logged.
     */
    public void cancelWaiting() {
        if (!waiting) {
            try {
                if (waitingThread != null) {
                    waitingThread.interrupt();
                    waitingThread = null;
                }

                if (waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
            } catch (Exception e) {
                Logger.logException(e);
            }
        }

    }

    /**
     * Starts the overlay with a ten-second timeout thread. showWaiting starts no thread, so its
     * overlay stays until it is cancelled or the activity is destroyed.
     */
    public void showTimedWaiting() {
        showWaitingWithTimeout(10);
    }

    public void showWaiting() {
        showWaitingWithTimeout(0);
    }

    /**
     * The result arrives with request code 65284, which onActivityResult here passes on to the
     * superclass. Errors when starting are logged, not rethrown, so any overlay opened beforehand
     * is not cancelled by this method.
     */
    public void openCommentCamera() {
        try {
            Intent intent = new Intent(this, ActivityImageWithComments.class);
            intent.setPackage(getPackageName());
            startActivityForResult(intent, 65284);
        } catch (Exception e) {
            ErrorLog.logErrorIfEnabled("Ошибка при инициализации камеры", e);
        }
    }

    /**
     * CameraLauncher receives request code 65282 and this activity. onActivityResult handles that
     * code by cancelling the waiting overlay and reporting the outcome to ServiceBus.
     */
    public void openCamera() {
        try {
            CameraLauncher.startCamera(this, 65282, this);
        } catch (Exception e) {
            ErrorLog.logErrorIfEnabled("Ошибка при инициализации камеры", e);
        }
    }

    /**
     * On API levels below 13 the Point stays at 0,0, so both reported screen sizes read 0. Each
     * line is a localized format string filled with one value and ended with a newline, and the
     * text is shown through onInfo2.
     */
    void showAboutInfo() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        if(Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
        }

        int width = size.x;
        int height = size.y;

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(getString(R.string.about_info_version), ServerConfig.emptyText)).append("\n")
            .append(String.format(getString(R.string.about_info_screen_type), getString(R.string.screen_type))).append("\n")
            .append(String.format(getString(R.string.about_info_screen_size_h), "" + height)).append("\n")
            .append(String.format(getString(R.string.about_info_screen_size_w), "" + width)).append("\n")
            .append(String.format(getString(R.string.about_info_profile), getString(R.string.profile_info))).append("\n")
            .append(String.format(getString(R.string.about_info_manufacturer), Build.MANUFACTURER)).append("\n")
            .append(String.format(getString(R.string.about_info_model), Build.MODEL)).append("\n")
            .append(String.format(getString(R.string.about_info_brand), Build.BRAND)).append("\n")
            .append(String.format(getString(R.string.about_info_device), Build.DEVICE)).append("\n")
            .append(String.format(getString(R.string.about_info_os_version), Build.VERSION.RELEASE)).append("\n");


        onInfo2(sb.toString());
    }

    /**
     * Called from onCreate after setTheme, so the layout is inflated with the chosen theme.
     */
    protected abstract int getLayoutResId();

    /**
     * Returns true for every subclass that does not override it.
     */
    @Override
    public boolean shouldDefer() {
        return true;
    }

    protected abstract String getTitleText();

    /**
     * Strings are compared with != here, so the title views are rebuilt only when either argument
     * is a different reference from the stored one. The new views replace titleView, subtitleView
     * and connectionLostView. They become the action bar's custom view only when an action bar
     * exists.
     */
    protected void showTitles(String title, String subtitle) {
        if (this.title != title || this.subtitle != subtitle) {
            this.title = title;
            this.subtitle = subtitle;

            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.title, null);
            titleView = (TextView) v.findViewById(R.id.txtMain);
            setTitleText(title);

            subtitleView = (TextView) v.findViewById(R.id.txtCommon);
            setSubtitleText(subtitle);

            connectionLostView = (ImageView) v.findViewById(R.id.imgConnectionLost);

            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setCustomView(v);
            }
        }
    }

    protected abstract String getSubtitleText();

    /**
     * Keeps the subclass's current subtitle from getSubtitleText.
     */
    protected void showTitles(String title) {
        showTitles(title, getSubtitleText());
    }

    /**
     * The timeout is in seconds; zero or less gives a dialog with no progress bar and no
     * auto-close. For a positive timeout the bar runs from 0 to timeout - 1, a dismisser is posted
     * for timeout * 1000 ms, and a tick runnable starts after one second. For example, timeout 5
     * gives max 4 and closing after 5000 ms. Any exception is shown as a long toast with its
     * message.
     */
    @Override
    public void onMessage(String title, String text, int timeout) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.dialog_auto_closing, null);

            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbAutoCloseTimeout);
            if (timeout > 0) {
                progressBar.setMax(timeout > 0 ? timeout - 1 : 0);
                progressBar.setProgress(0);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            ((TextView) view.findViewById(R.id.tvMessage)).setText(text);
            // The icon in this layout is always hidden.
            view.findViewById(R.id.ivIcon).setVisibility(View.GONE);

            if (!FormatUtils.isEmpty(title)) {
                b.setTitle(title);
            }
            b.setView(view);
            b.setPositiveButton(getText(R.string.command_ok), new ButtonCancelListener(this));
            b.setCancelable(true);

            AlertDialog alert = b.create();
            alert.show();

            DialogUtil.setButtonSizes(this, alert, true);

            if (timeout > 0) {
                new Handler().postDelayed(new SafeDialogDismisser(this, alert), timeout * 1000);

                Handler handler = new Handler();
                handler.postDelayed(new ProgressTickRunnable(this, progressBar, handler), 1000);

            } else {
                progressBar.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * By default this sends the selection to ServiceBus and reports it as handled; subclasses
     * override it to intercept the selection.
     */
    protected boolean forwardSelectedItems(String[] items, int commandId, int viewId) {
        ServiceBus.getInstance().onItemsSelected(items, commandId, viewId);
        return true;
    }

    /**
     * Codes not listed here are ignored. Most payload casts are unchecked, so a payload of the
     * wrong type throws, and the catch below reports it through onDebug.
     */
    protected void dispatchMessage(Message2 msg) {
        try {
            switch (msg.code) {
                case 1: {
                    onWarning2((String) msg.payload);
                    break;
                }
                case 2: {
                    onDebug((String) msg.payload);
                    break;
                }
                // The toast appears only when AppConfig.isDebug() returns true.
                case 3:
                    if (AppConfig.isDebug()) {
                        Toast.makeText(this, "Подключились к серверу", Toast.LENGTH_LONG).show();
                    }

                    break;
                // Chooses the day style when "theme_day" is "0" and the night style otherwise.
                case 6: {
                    applyTheme(!prefs.getString("theme_day", "0").equalsIgnoreCase("0") ? R.style.AppTheme_Night : R.style.AppTheme_Day);
                    break;
                }
                // Reads the other key, "theme_night": "0" gives the day style, any other value the
                // night style.
                case 7: {
                    applyTheme(prefs.getString("theme_night", "0").equalsIgnoreCase("0") ? R.style.AppTheme_Day : R.style.AppTheme_Night);
                    break;
                }
                case 8: {
                    onInfo2((String) msg.payload);
                    break;
                }
                case 9: {
                    onError((String) msg.payload);
                    break;
                }
                // setConnectionLostVisible(true) hides the icon and false shows it, so codes 25
                // and 26 hide it and code 27 shows it.
                case 25:
                case 26:
                    setConnectionLostVisible(true);
                    break;
                case 27:
                    setConnectionLostVisible(false);
                    break;
                case 39: {
                    finish();
                    break;
                }
                // A Boolean payload of true opens the ten-second overlay and false tries to cancel
                // it; any other payload is ignored. The cancel has no effect while code 46 holds
                // waiting.
                case 43: {
                    if (msg.payload instanceof Boolean) {
                        if ((Boolean) msg.payload) {
                            showTimedWaiting();
                        } else {
                            cancelWaiting();
                        }
                    }
                    break;
                }
                // Sets waiting before showing, so later cancelWaiting calls are ignored until code
                // 47 arrives.
                case 46: {
                    waiting = true;
                    showWaiting();
                    break;
                }
                // Clears waiting first, because cancelWaiting would otherwise return without doing
                // anything.
                case 47: {
                    waiting = false;
                    cancelWaiting();
                    break;
                }
                // An Integer payload of -1 selects the day style and any other number the night
                // style. A non-Integer payload throws and ends up in onDebug.
                case 60: {
                    applyTheme(((Integer) msg.payload) != -1 ? R.style.AppTheme_Night : R.style.AppTheme_Day);
                    break;
                }
                case 61: {
                    showTitledDialog((String) msg.payload);
                    break;
                }
                case 62: {
                    toggleDialogBackground();
                    break;
                }
                case 63: {
                    dismissAlertDialog();
                    break;
                }
                // Both codes carry a CommandMessage, which handleCommand shows.
                case 800:
                case 8000: {
                    handleCommand((CommandMessage) msg.payload);
                    break;
                }
            }
        } catch (Exception e) {
            onDebug("Ошибка при обработке сообщения: " + e.getMessage());
        }
    }

    /**
     * The command's seconds become the auto-close timeout of onMessage, so zero gives a dialog
     * with no auto-close.
     */
    public void handleCommand(CommandMessage command) {
        onMessage(command.title, command.text, command.seconds);
    }

    /**
     * Matches the response against pendingRequestId and ignores responses for other requests. On a
     * match the overlay is cancelled (unless waiting holds it). When the ic_custom resource is
     * true, a trace message is also posted.
     */
    @Override
    public void onResponse(HttpRequest request) {
        // ответ пришел
        if (request.getRequestId() == pendingRequestId) {
            cancelWaiting();

            if (getResources().getBoolean(R.bool.ic_custom)) {
                onTrace("Фото успешно отправлено!");
            }
        }
    }

    /**
     * Uses the same matching as onResponse, and appends the error text to the trace message.
     */
    @Override
    public void onError(HttpRequest request, String error) {
        // получили ошибку
        if (request.getRequestId() == pendingRequestId) {
            cancelWaiting();

            if (getResources().getBoolean(R.bool.ic_custom)) {
                onTrace("Фото отправить не удалось: " + error);
            }
        }
    }

    /**
     * Commands 157 and 156 each show a ten-second waiting dialog before opening a camera
     * screen. Any other code returns false.
     */
    protected boolean handleRequestResult(int commandId, int viewId) {
        boolean handled = true;
        if (commandId == 157) {
            showTimedWaiting();
            openCommentCamera();
        } else if (commandId == 156) {
            showTimedWaiting();
            openCamera();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * Final, and the return value of handleRequestResult is not used; subclasses change the
     * behaviour by overriding handleRequestResult.
     */
    @Override
    public final void notifyCommand(int commandId, int viewId) {
        if (handleRequestResult(commandId, viewId)) {
            /* ignore */
        }
    }

    /**
     * Warning dialog with the alert icon and a title from resource string 187; used for message
     * code 1.
     */
    @Override
    public void onWarning2(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setIcon(android.R.drawable.ic_dialog_alert);
        b.setTitle(ResourceStore.getString(this, (short) 187));
        // set dialog message
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_message_content, null);
        ((TextView) view.findViewById(R.id.id_dm_text)).setText(msg);

        b.setView(view);
        b.setCancelable(true);
        b.setPositiveButton(getText(R.string.command_ok), new ClickCancelListener(this));

        AlertDialog alert = b.create();
        alert.show();

        DialogUtil.setButtonSizes(this, alert, true);
    }

    /**
     * Plain dialog with no title or icon; used for message code 8 and by showAboutInfo.
     */
    @Override
    public void onInfo2(String msg) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);

        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.dialog_message_content, null);
        ((TextView) view.findViewById(R.id.id_dm_text)).setText(msg);

        b.setView(view);
        b.setCancelable(true);
        b.setPositiveButton(getText(R.string.command_ok), new ChoiceCancelListener(this));

        AlertDialog alert = b.create();
        alert.show();

        DialogUtil.setButtonSizes(this, alert, true);
    }

    /**
     * Final, so subclasses change the behaviour through forwardSelectedItems.
     */
    @Override
    public final void notifyItemsSelected(String[] items, int commandId, int viewId) {
        if (forwardSelectedItems(items, commandId, viewId)) {
            /* ignore */
        }
    }

    /**
     * While the activity is destroyed or finishing, the text only goes to ErrorLog, because a
     * dialog needs a live window. Otherwise a dialog titled with resource string 165 opens.
     * Failures while building the dialog are logged together with the message text.
     */
    @Override
    public void onDebug(String msg) {
        try {
            if (destroyed || isFinishing()) {
                ErrorLog.logErrorIfEnabled(msg);
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setTitle(ResourceStore.getString(this, (short) 165));
                // set dialog message
                LayoutInflater li = getLayoutInflater();
                View view = li.inflate(R.layout.dialog_message_content, null);
                ((TextView) view.findViewById(R.id.id_dm_text)).setText(msg);

                b.setView(view);
                b.setPositiveButton(getText(R.string.command_ok), new ProgressCancelListener(this));
                b.setCancelable(true);
                AlertDialog alert = b.create();
                alert.show();

                DialogUtil.setButtonSizes(this, alert, true);
            }
        } catch (Exception e) {
            ErrorLog.logErrorIfEnabled("Ошибка при показе сообщения (error): " + msg, e);
        }
    }

    /**
     * True hides the icon (GONE) and false shows it. Does nothing before showTitles has found the
     * view.
     */
    protected void setConnectionLostVisible(boolean connected) {
        if (connectionLostView != null) {
            connectionLostView.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Long toast; used for message code 9.
     */
    @Override
    public void onError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Below API 11 the night style is swapped for the old night style. The activity is recreated
     * only when the resulting style differs from themeId, so repeating the same theme message does
     * not loop through recreation.
     */
    protected void applyTheme(int dayOrNightStyle) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && dayOrNightStyle == R.style.AppTheme_Night) {
            dayOrNightStyle = R.style.AppTheme_Night_Old;
        }

        if (themeId != dayOrNightStyle) {
            themeId = dayOrNightStyle;
            // Kept for the recreated activity, whose onCreate picks themeOverride first.
            themeOverride = dayOrNightStyle;
            setTheme(themeId);
            recreate();
        }
    }

    /**
     * Posts the text to messageHandler, so StringCallRunnable handles it on the handler's thread.
     * messageHandler is only set in onCreate.
     */
    @Override
    public void onTrace(String message) {
        messageHandler.post(new StringCallRunnable(this, message));
    }

    /**
     * Menu item 7000 is added only when the ic_custom boolean resource is true;
     * onOptionsItemSelected handles it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getResources().getBoolean(R.bool.ic_custom)) {
            MenuItem reqAuthMenu = menu.add(Menu.NONE, 7000, Menu.NONE, "Тест");
            MenuItemCompat.setShowAsAction(reqAuthMenu, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Does nothing while an overlay already exists, so a second call neither shows another dialog
     * nor restarts the timer. The dialog fills the window over a transparent background and is
     * dimmed on API 14 and above. Any old timeout thread is interrupted, and a new one starts only
     * for a positive timeout.
     */
    protected void showWaitingWithTimeout(int timeoutSeconds) {
        if (waitingDialog == null) {
            waitingDialog = new Dialog(this);

            waitingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            waitingDialog.setContentView(R.layout.waiting_dialog);
            Window window = waitingDialog.getWindow();

            window.setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                window.setDimAmount(0.5f);
            }

            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            waitingDialog.setOnCancelListener(new DialogDismissCancelListener(this));

            waitingDialog.show();

            if (waitingThread != null) {
                waitingThread.interrupt();
                waitingThread = null;
            }

            if (timeoutSeconds > 0) {
                waitingThread = new Thread(new DialogTimeoutRunnable(this, timeoutSeconds), "Автозакрытие окна ожидания");
                waitingThread.start();
            }
        }
    }

    /**
     * An empty title hides the view. Does nothing before showTitles has inflated the title layout.
     */
    protected void setTitleText(String title) {
        if (titleView != null) {
            if (FormatUtils.isEmpty(title)) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
                titleView.setSelected(true);
            }
        }
    }

    /**
     * Applies the same rules as setTitleText, to the subtitle view.
     */
    protected void setSubtitleText(String subtitle) {
        if (subtitleView != null) {
            if (FormatUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);
                subtitleView.setSelected(true);
            }
        }
    }

    /**
     * destroyed is set before anything else so that messages and dialog calls arriving during
     * teardown are skipped. The overlay is dismissed here so its window does not outlive the
     * activity.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;

        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case 7000:
                // Wraps to the first point after the last. After the tenth press locationIndex is
                // 10, so the eleventh press resets it to 0 and reports the first point again.
                if (locationIndex >= testLocations.length) {
                    locationIndex = 0;
                }

                GeoPoint2 location = testLocations[locationIndex++];

                Location loc = new Location("GPS");
                loc.setLatitude(location.getLatitude());
                loc.setLongitude(location.getLongitude());

                // Sets the accuracy globally through GeoMath before handing the fake fix to
                // GpsTracker as a location update.
                GeoMath.setAccuracy(80.0);

                GpsTracker.getInstance().onLocationChanged(loc);

                break;
            case R.id.menu__id_item__about:
                showAboutInfo();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Drops the reference without cancelling, so the next showTitledDialog or dismissAlertDialog
     * leaves that dialog alone.
     */
    protected void forgetAlertDialog() {
        this.alertDialog = null;
    }

    /**
     * Handles only request code 65282, from openCamera. The overlay is cancelled, and ServiceBus
     * gets true for RESULT_OK and false for any other result, including a cancelled capture. Other
     * codes, such as 65284 from openCommentCamera, go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 65282: {
                cancelWaiting();

                if(resultCode == RESULT_OK) {
                    ServiceBus.getInstance().onPhotoResult(true);
                } else {
                    ServiceBus.getInstance().onPhotoResult(false);
                }

                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    public void onLoadDone() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    /**
     * Hook for subclasses; empty by default.
     */
    protected void refreshOnStart() {}

    /**
     * refreshOnStart runs before the superclass onStart, so subclasses refresh before the
     * framework's start steps.
     */
    @Override
    protected void onStart() {
        refreshOnStart();
        super.onStart();
    }

    /**
     * API 11 and above use the platform recreate; below that the activity restarts itself. The
     * current intent is reused only when it carries both FLAG_ACTIVITY_CLEAR_TOP and
     * FLAG_ACTIVITY_NEW_TASK. Otherwise a fresh intent for the same class is built with both flags
     * and the "start_activity_from_service" extra. For example, an intent with only NEW_TASK fails
     * the CLEAR_TOP test, so a fresh one is built. The old instance then finishes.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void recreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.recreate();
        } else {
            Intent freshIntent = getIntent();

            boolean notFromBack = freshIntent == null
                    || (freshIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != Intent.FLAG_ACTIVITY_CLEAR_TOP
                    || (freshIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != Intent.FLAG_ACTIVITY_NEW_TASK;

            if (notFromBack) {
                freshIntent = new Intent(this, getClass());
                freshIntent.putExtra("start_activity_from_service", true);
                freshIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            startActivity(freshIntent);
            finish();
        }
    }
}
