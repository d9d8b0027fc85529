/*
 * Hosts the driver's main screen. It starts and binds TaxiService, routes every service message
 * through dispatchMessage, and swaps between a LoginFragment before connection and a
 * ConnectedFragment after it. Startup runs in this order: onCreate starts the service, onStart
 * binds it and does one-time defaults, then onServiceConnected either shows the login screen (and
 * may log on automatically) or resumes the running session. Login, password and servers live in
 * the shared prefs and are read and written through the LoginCallbacks getters and setters. Static
 * fields carry the volume-key combo, the connecting flag and the recreate throttle across activity
 * recreation, and resumable blocks fragment transactions once the state is saved.
 */
package ru.calbeto.taxi.driver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.taxi.driver.activity.ActivityBase;
import ru.calbeto.taxi.driver.activity.ActivitySendMessageToMaxima;
import ru.calbeto.taxi.driver.cache.Record;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.fragments.BaseCommandFragment;
import ru.calbeto.taxi.driver.fragments.ConnectedController;
import ru.calbeto.taxi.driver.fragments.ConnectedFragment;
import ru.calbeto.taxi.driver.fragments.DataListener;
import ru.calbeto.taxi.driver.fragments.LoginFragment;
import ru.calbeto.taxi.driver.login.LoginCallbacks;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.service.TaxiBinder;
import ru.calbeto.taxi.driver.service.TaxiService;
import ru.calbeto.taxi.driver.state.AppState;
import ru.calbeto.taxi.driver.state.DisconnectState;
import ru.calbeto.taxi.driver.ui.BaseItem;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FoundMessage;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.MessageFinder;

/**
 * Implements the fragment, login and order callback interfaces itself, so fragments and the
 * service call back into this one object.
 */
public class MainActivity extends ActivityBase implements ServiceConnection, MessageListener, LoginCallbacks, DataListener,
        ConnectedController, OrderListener {
    /**
     * Set in onServiceConnected and cleared only in exitApplication; it is null until binding
     * completes, so methods that can run earlier must check it.
     */
    TaxiService taxiService;

    FrameLayout contentFrame;
    Intent serviceIntent;
    /**
     * Copied from ServerConfig.isSettingsLoaded() when the service connects; when true, logon and
     * auto-logon proceed without a stored server address.
     */
    boolean serverOptional;
    /**
     * True from onServiceConnected until onServiceDisconnected, onDestroy or exitApplication; it
     * guards unbindService so that call is only made on a bound connection.
     */
    boolean serviceBound = false;
    /**
     * Service start time restored from saved state; onServiceConnected compares it with the live
     * service's start time to tell a recreated screen from a first launch.
     */
    long serviceStartTimestamp = 0;
    /**
     * Read from the launching intent's "start_activity_from_service" extra; when true,
     * onServiceConnected resumes the session instead of showing the login screen.
     */
    boolean startedFromService = false;

    /**
     * The volume-key combo state is static so it survives recreate() and new activity instances;
     * lastKeyCode and lastKeyTime hold the first key of a pending pair.
     */
    static int lastKeyCode = 0;
    static long lastKeyTime = 0;
    static boolean pendingVolumeKey = false;
    /**
     * Time of the last alarm toggle by key combo; dispatchKeyEvent ignores combos for 5000 ms
     * after it.
     */
    static long alarmToggleTime = 0;
    /**
     * Static so the 5-second throttle in dispatchMessage also covers the new instance created by
     * recreate().
     */
    static long lastRecreateTime = 0;

    /**
     * Bundle key under which onSaveInstanceState stores the service start time and
     * onRestoreInstanceState reads it back.
     */
    final String serviceTimestampKey = "service_start_timestamp";
    /**
     * Static so that an instance recreated while a login is in progress still sees the flag, and
     * onServiceConnected shows the progress dialog again.
     */
    static boolean connecting = false;
    ProgressDialog connectDialog;
    ProgressDialog cancelDialog;

    /**
     * Cleared in onSaveInstanceState and set again in onRestoreInstanceState and onResume; while
     * false no fragment transaction is committed, since commits after the state is saved throw.
     */
    boolean resumable = true;
    // Стоит ли перерисовать таблицу после onResume (если пришло сообщение во время паузы).
    boolean pendingFragmentRefresh = false;
    /**
     * Holds the LoginFragment while not connected; dispatchMessage removes it and sets this to
     * null when a connection succeeds.
     */
    BaseCommandFragment mainFragment;
    /**
     * Holds the ConnectedFragment while connected; setConnectionLostVisible does nothing while
     * this is null.
     */
    ConnectedFragment contentFragment;
    /**
     * Ids for menu items added in onCreateOptionsMenu and matched in onOptionsItemSelected; they
     * must stay distinct from each other and from the R.id items handled in the same switch.
     */
    final int menuAlertId = 1001;
    final int menuCancelAlertId = 1002;
    final int menuSendMessageId = 1003;
    final int menuAutoThemeId = 1004;
    final int menuMinimizeId = 1005;

    boolean optionsEnabled = true;

    // true при выполнение команды нажатием кнопок
    boolean keyCommandActive = false;

    /**
     * Adds a LoginFragment only if none exists yet and releases any ConnectedFragment. After the
     * state is saved it does nothing, so the screen stays unchanged until a later call.
     */
    private void showMainFragment()
    {
        if( resumable )
        {
            if( mainFragment == null )
            {
                mainFragment = new LoginFragment(this);
                getSupportFragmentManager().beginTransaction()
                   .add(R.id.flContent, mainFragment)
                   .commit();
            }

            if( contentFragment != null )
            {
                contentFragment.release();
                contentFragment = null;
            }
        }
    }

    /**
     * True when the prefs lack the version key built by joinDotParts from ServerConfig.emptyText;
     * handleVersionUpgrade writes that key, so the check passes once per key value.
     */
    private boolean isNewVersion()
    {
        boolean result = false;

        if( !prefs.contains(joinDotParts(ServerConfig.emptyText, 3)) ) result = true;

        return result;
    }

    /**
     * Выполняет действия при первом запуске приложения (в новой версии).
     */
    private void handleVersionUpgrade()
    {
        // "app_not_started_yet" is written on the very first run and never removed, so the
        // defaults are applied only once per prefs store, while the version key below is written
        // for every new key value.
        if( !prefs.contains("app_not_started_yet") )
        {
            applyFirstRunDefaults();

            prefs.edit().putBoolean("app_not_started_yet", false).commit();
        }

        // Recording this key makes isNewVersion return false on later onStart calls.
        prefs.edit().putBoolean(joinDotParts(ServerConfig.emptyText, 3), true).commit();

        if( AppConfig.isDebug() )
        {
            onError("Данная версия (" + joinDotParts(ServerConfig.emptyText, 3) + ") запущена первый раз");
        }
    }

    /**
     * При первом запуске инициализирует префернции ключами по-умолчанию.
     */
    private void applyFirstRunDefaults()
    {
        // Called only from handleVersionUpgrade on the first run. The import comes first; the
        // volume and screen-size defaults are then written unconditionally.
        if( AppConfig.isDebug() )
        {
            onError("Приложение запущено первый раз");
        }

        importCredentialsFromMessage();
        storeScreenLayoutPrefs();
        prefs.edit().putInt("sounds_volume", 75).commit();
        prefs.edit().putString("screen_size", "normal").commit();
    }

    /**
     * Импортирует параметры соединения (логин, пароль, адрес сервера) из найденного сообщения.
     */
    private void importCredentialsFromMessage()
    {
        // On any failure, including a missing field that makes Vector.elementAt throw, the catch
        // only logs. Each editor is committed last, so a failed parse stores none of its values.
        try
        {
            // Ищем сообщение за последние 30 дней.
            long now = System.currentTimeMillis();
            // The window runs back 30 × 86,400,000 = 2,592,000,000 ms from now. The text must
            // match the pattern, so an "mx#" marker comes before a "#xm" marker.
            FoundMessage message = MessageFinder.findMessage(this, ".*mx#.*#xm.*",
                    now, now - 2592000000L, 100);

            if( message != null )
            {
                String messageBody = message.text;

                if( !FormatUtils.isEmpty(messageBody) &&
                    messageBody.length() > ServerConfig.zeroLength )
                {
                    // The payload spans from the first "mx#" to the last "#xm", so text with
                    // several markers yields everything between the outermost ones; it is decoded,
                    // then split on ";".
                    int startPosition = messageBody.indexOf("mx#");
                    int finishPosition = messageBody.lastIndexOf("#xm");

                    String encodedPart =
                            FormatUtils.decodeString(messageBody.substring(startPosition + "mx#".length(), finishPosition));

                    if( !FormatUtils.isEmpty(encodedPart) )
                    {
                        Vector args = FormatUtils.splitString(encodedPart, ";", false);

                        String command = (String) args.elementAt(0);

                        // The "int" form is positional: fields 1, 3 and 5 are hide flags where "1"
                        // means hidden, and fields 2, 4 and 6 are login, password and servers,
                        // stored only when non-empty. For example "int;1;drv;0;pw;0;host" hides
                        // the login field, shows the other two, and stores "drv", "pw" and "host".
                        if( command.equalsIgnoreCase("int") )
                        {
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putBoolean("login_is_visible", !((String) args.elementAt(1)).equalsIgnoreCase("1"));

                            if( !FormatUtils.isEmpty((String) args.elementAt(2)) )
                            {
                                editor.putString("login", (String) args.elementAt(2));
                            }
                            editor.putBoolean("password_is_visible", !((String) args.elementAt(3)).equalsIgnoreCase("1"));

                            if( !FormatUtils.isEmpty((String) args.elementAt(4)) )
                            {
                                editor.putString("password", (String) args.elementAt(4));
                            }

                            editor.putBoolean("servers_is_visible", !((String) args.elementAt(5)).equalsIgnoreCase("1"));

                            if( !FormatUtils.isEmpty((String) args.elementAt(6)) )
                            {
                                editor.putString("servers", (String) args.elementAt(6));
                            }

                            editor.commit();
                        } else if( command.equalsIgnoreCase("ext") )
                        {
                            String obfuscated = (String) args.elementAt(1);

                            String originJSON = FormatUtils.decodeString(obfuscated);

                            JSONObject jsonObject = new JSONObject(originJSON);

                            SharedPreferences.Editor editor = prefs.edit();
                            if( !jsonObject.isNull("password") )
                            {
                                editor.putString("password", jsonObject.getString("password"));
                            }
                            if( !jsonObject.isNull("login") )
                            {
                                editor.putString("login", jsonObject.getString("login"));
                            }

                            if( !jsonObject.isNull("servers") )
                            {
                                editor.putString("servers", jsonObject.getString("servers"));
                            }

                            if( !jsonObject.isNull("hide_password") )
                            {
                                editor.putBoolean("password_is_visible", !jsonObject.getBoolean("hide_password"));
                            }

                            if( !jsonObject.isNull("hide_login") )
                            {
                                editor.putBoolean("login_is_visible", !jsonObject.getBoolean("hide_login"));
                            }

                            if( !jsonObject.isNull("hide_servers") )
                            {
                                editor.putBoolean("servers_is_visible", !jsonObject.getBoolean("hide_servers"));
                            }

                            editor.commit();
                        }
                    }
                }

            }
        } catch( Exception ex )
        {
            ErrorLog.log("Ошибка при первом запуске (чтение параметров по-умолчанию)", ex);
        }
    }

    /**
     * Записывает параметры размещения интерфейса на экране в зависимости от разрешения экрана (в память).
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void storeScreenLayoutPrefs()
    {
        // Stores button heights derived from the screen height, plus the default grid size taken
        // from integer resources.
        final Resources appResources = getResources();

        Configuration configuration = appResources.getConfiguration();

        final int itemSmallestHeight = appResources.getDimensionPixelOffset(R.dimen.comfortable_minimum_item_height);

        int screenHeightPx = 0;

        // На старых версиях высоту экрана оцениваем по высоте элемента списка.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
        {
            // Configuration.screenHeightDp exists only from API 13, so older devices take the
            // estimate below.
            screenHeightPx = configuration.screenHeightDp;
        } else
        {
            int childLowAreaHeightDp = 8;
            int dpPerThumb = 3;

            // The estimate is (8 × 3) / 2 = 12 list items tall; an item height of 48 gives 576.
            screenHeightPx = (childLowAreaHeightDp * dpPerThumb) / 2 * itemSmallestHeight;
        }

        final int dividerSizeDp = 24;
        // Integer division at each step: a height of 640 gives 320 / 24 = 13 for the extra bar and
        // 106 / 24 = 4 for the text.
        final int extraBarHeightPx = (screenHeightPx / 2) / dividerSizeDp;
        final int itemTextHeightPx = (screenHeightPx / 6) / dividerSizeDp;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ui_common__extra_buttons_height", extraBarHeightPx);
        editor.putInt("ui_common__buttons_text_height", itemTextHeightPx);

        int columnsCount = getResources().getInteger(R.integer.grid_default__columns);
        int rowsCount = getResources().getInteger(R.integer.grid_default__rows);

        // The grid counts are stored as strings, unlike the int heights above.
        editor.putString("grid_columns_count", "" + columnsCount);
        editor.putString("grid_rows_count", "" + rowsCount);
        editor.commit();
    }

    /**
     * Both this and enableCommandAlert set keyCommandActive, which onKeyUp clears again on the
     * next key release.
     */
    private void disableCommandAlert()
    {
        keyCommandActive = true;
        ServiceBus.getInstance().setAlertEnabled(false);
    }

    private void enableCommandAlert()
    {
        keyCommandActive = true;
        ServiceBus.getInstance().setAlertEnabled(true);
    }

    /**
     * The dialog field doubles as the "login in progress" marker that logon checks, so a second
     * login is not started.
     */
    private boolean isConnectDialogShown()
    {
        return connectDialog != null;
    }

    /**
     * The dialog is not cancelable, so the driver must pick a button; the labels come from
     * ResourceStore and the click handling lives in the two listener classes.
     */
    private void showGpsDisabledDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_message_content, null);
        TextView textView = (TextView) dialog.findViewById(R.id.id_dm_text);
        textView.setText("GPS отключен. Включить?");

        builder.setView(dialog);

        builder.setPositiveButton(ResourceStore.getString(this, (short) 190),
                new LocationSettingsClickListener(this));

        builder.setNegativeButton(ResourceStore.getString(this, (short) 191),
                new GpsRefusedClickListener(this));

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        DialogUtil.setButtonSizes(this, alertDialog, true, true);
    }

    /**
     * Also sets the static connecting flag, which survives recreation so onServiceConnected can
     * restore this dialog; only dismissConnectingDialog clears it.
     */
    private void showConnectingDialog()
    {
        connectDialog = new ProgressDialog(this);
        connectDialog.setMessage(getText(R.string.connecting));
        connectDialog.setCancelable(false);
        connectDialog.setButton(Dialog.BUTTON_NEGATIVE, getText(android.R.string.cancel), new CancelConnectingClickListener(this));
        connecting = true;

        connectDialog.setIndeterminate(true);
        connectDialog.show();
    }

    /**
     * Does nothing when no dialog is shown, which is why the message handlers call it
     * unconditionally.
     */
    private void dismissConnectingDialog()
    {
        if( connectDialog != null )
        {
            connecting = false;
            connectDialog.cancel();
            connectDialog = null;
        }
    }

    /**
     * Splits on literal dots and rejoins the pieces with a dot after each of the first partsCount
     * − 1 pieces; "4.2.1" with 3 gives "4.2.1", and an empty or null string gives "".
     */
    private String joinDotParts(String versionString, int partsCount)
    {
        String result = "";

        if( !FormatUtils.isEmpty(versionString) )
        {
            StringBuilder shortVersion = new StringBuilder();
            String[] numbers = versionString.split("\\.");
            int count = 0;

            for( String rank : numbers )
            {
                shortVersion.append(rank);
                count++;

                if( count < partsCount ) shortVersion.append(".");
            }

            result = shortVersion.toString();
        }

        return result;
    }

    /**
     * Извлекает закодированные параметры, заключённые между "mx#" и "#xm".
     *
     * @param messageText Строка с закодированными параметрами.
     * @return Список параметров или null.
     */
    public static Vector extractEncodedParams(String messageText)
    {
        // Returns null when the text does not match or the decoded payload is empty.
        // Pattern.matches needs the whole text to match, and "." does not cover line breaks by
        // default, so any line break in the text makes the match fail.
        Vector result = null;
        if( FormatUtils.isEmpty(".*mx#.*#xm.*") ||
            Pattern.matches(".*mx#.*#xm.*", messageText) )
        {
            int startPosition = messageText.indexOf("mx#");
            int finishPosition = messageText.lastIndexOf("#xm");

            String encodedPart =
                    FormatUtils.decodeString(messageText.substring(startPosition + "mx#".length(), finishPosition));

            if( !FormatUtils.isEmpty(encodedPart) )
            {
                result = FormatUtils.splitString(encodedPart, ";", false);
            }
        }

        return result;
    }

    /**
     * Строковое сообщение для ошибки.
     *
     * @param errorCode Код ошибки.
     * @return Соответствующая текстовая строка.
     */
    private String getConnectErrorText(int errorCode)
    {
        // Maps the Integer payload of message code 4 to a text. Codes 3 and 4 share one string,
        // and any unlisted code falls back to the default string.
        String errorText;

        switch( errorCode )
        {
            case 1:
                errorText = ResourceStore.getString(this, (short) 179);
                break;
            case 2:
                errorText = ResourceStore.getString(this, (short) 180);
                break;
            case 3:
                errorText = ResourceStore.getString(this, (short) 181);
                break;
            case 4:
                errorText = ResourceStore.getString(this, (short) 181);
                break;
            default:
                errorText = ResourceStore.getString(this, (short) 183);
                break;
        }
        return errorText;
    }

    /**
     * This and loadTable delegate straight to the service and need it bound.
     */
    @Override
    public Record loadTableRow(short tableId, String rowName, int hash, boolean checkHash)
    {
        return taxiService.loadTableRow(tableId, rowName, hash, checkHash);
    }

    /**
     * Login and password are trimmed before storing; setServers stores the servers as entered.
     */
    @Override
    public void setLogin(CharSequence login)
    {
        prefs.edit().putString("login", login.toString().trim()).commit();
    }

    /**
     * Every service message arrives here. Exceptions are logged and swallowed, so one bad message
     * does not stop handling of the next one.
     */
    @Override
    protected void dispatchMessage(final Message2 msg)
    {
        try
        {
            switch( msg.code )
            {
                case -1:
                // Returns to the login screen and recreates the activity, throttled to once per
                // 5000 ms by the static lastRecreateTime; a second such message inside that window
                // only swaps the fragment.
                case 130:
                    // перейти в главное окно
                    showMainFragment();
                    supportInvalidateOptionsMenu();
                    dismissConnectingDialog();

                    // Дабы не переуничтожать MainActivity, чаще, чем раз в 5 секунд.
                    if( (lastRecreateTime == 0) ||
                        (System.currentTimeMillis() - lastRecreateTime > 5000) )
                    {
                        lastRecreateTime = System.currentTimeMillis();
                        recreate();
                    }

                    break;
                // On a successful connection the login fragment is replaced by a
                // ConnectedFragment, but only while resumable; after the state is saved the swap
                // is skipped.
                case 3:
                    dismissConnectingDialog();
                    if( resumable )
                    {
                        // переключить на показ таблицы
                        if( mainFragment != null )
                        {
                            getSupportFragmentManager().beginTransaction()
                               .remove(mainFragment)
                               .commit();
                            mainFragment = null;
                        }

                        if( contentFragment == null )
                        {
                            // The new fragment receives this activity as its listeners together
                            // with the bound service; onDataReady gives a framework-restored
                            // fragment the same through attachController.
                            contentFragment = new ConnectedFragment(this, this, taxiService, this, this);
                            getSupportFragmentManager().beginTransaction()
                               .add(R.id.flContent, contentFragment)
                               .commit();
                        } else
                        {
                            // Restored before the service was bound, so its areas request was not sent.
                            contentFragment.requestAreas();
                        }

                        if( AppConfig.isDebug() )
                        {
                            Toast.makeText(this, "Подключились к серверу", Toast.LENGTH_LONG).show();
                        }

                        setConnectionLostVisible(true);
                    }
                    break;
                case 4:
                    dismissConnectingDialog();
                    // The payload must be an Integer error code; the text goes to onDebug, not
                    // onError.
                    onDebug("Подключение не удалось:\n" + getConnectErrorText((Integer) msg.payload));
                    setConnectionLostVisible(true);
                    break;
                case 5:
                    // Closes the dialog opened by showCancelConnecting, if one is shown.
                    if( cancelDialog != null )
                    {
                        cancelDialog.cancel();
                        cancelDialog = null;
                    }
                    setConnectionLostVisible(true);
                    break;
                case 11:
                    showGpsDisabledDialog();
                    break;
                case 12:
                case 14:
                    dismissConnectingDialog();
                    // A null payload leaves both the fragment and the menu untouched. When the
                    // state is saved, the refresh is deferred to onResume through
                    // pendingFragmentRefresh.
                    if( msg.payload != null )
                    {
                        if( contentFragment != null )
                        {
                            if( resumable )
                            {
                                contentFragment.resetStatusView();
                            }
                            // Иначе ставим пометку перерисовать таблицу в onResume.
                            else
                            {
                                pendingFragmentRefresh = true;
                            }
                        }
                        supportInvalidateOptionsMenu();
                    }
                    break;
                case 29:
                    // Начать звонок
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + msg.payload));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case 36:
                    supportInvalidateOptionsMenu();
                    break;
                case 160:
                    setTitleText((String) msg.payload);
                    break;
                default:
                    // Unhandled codes go to the login fragment first, then to the connected
                    // fragment. Codes 37 and 13 that neither handles are passed back to
                    // ServiceBus, and the rest go to the base class.
                    if( mainFragment == null || !mainFragment.handleCommand(msg) )
                    {
                        if( contentFragment != null )
                        {
                            if( !contentFragment.handleCommand(msg) )
                            {
                                if( msg.code == 37 ||
                                    msg.code == 13 )
                                {
                                    ServiceBus bus = ServiceBus.getInstance();
                                    bus.dispatch(msg);
                                } else
                                {
                                    super.dispatchMessage(msg);
                                }
                            }
                        } else
                        {
                            super.dispatchMessage(msg);
                        }
                    }
                    break;
            }

        } catch( Exception e )
        {
            ErrorLog.log("Main: Ошибка при обработке сообщения", e);
        }
    }

    @Override
    public void onDataReady(BaseCommandFragment fragment)
    {
        // Fragments report here when created or restored, which refills mainFragment or
        // contentFragment after recreation; taxiService may still be null at that moment if the
        // service is not yet bound.
        if( fragment instanceof LoginFragment )
        {
            mainFragment = fragment;
            ((LoginFragment) fragment).setCallbacks(this);
        } else if( fragment instanceof ConnectedFragment )
        {
            contentFragment = (ConnectedFragment) fragment;
            ((ConnectedFragment) fragment).attachController(this, this, taxiService, this, this);
        }
    }

    @Override
    public void onLoadFinished()
    {
    }

    @Override
    public void loadTable(short tableId, int hash, boolean checkHash)
    {
        taxiService.loadTableById(tableId, hash, checkHash);
    }

    @Override
    protected boolean handleRequestResult(int commandId, int viewId)
    {
        if( AppConfig.isDebug() ) Logger.logInfo("Отрабатываем команду с id = " + commandId + " operationId = " + viewId);

        // Command 21 toggles the alert just as the volume combo does. Other commands go to the
        // base class and then to the service. The method always reports the command as handled.
        if( commandId == 21 )
        {
            keyCommandActive = true;
            ServiceBus.getInstance().setAlertEnabled(!ServiceBus.getInstance().isAlertActive());
        } else if( !super.handleRequestResult(commandId, viewId) )
        {
            taxiService.executeCommand(commandId, viewId);
        }
        return true;
    }

    @Override
    protected boolean forwardSelectedItems(String[] items, int commandId, int viewId)
    {
        return super.forwardSelectedItems(items, commandId, viewId);
    }

    @Override
    public void setPassword(CharSequence password)
    {
        prefs.edit().putString("password", password.toString().trim()).commit();
    }

    @Override
    public void sendCommand(int commandId)
    {
        // Like getCurrentState: a fragment restored in onCreate may ask before the service is bound.
        if( taxiService != null ) taxiService.requestTableReload(commandId);
    }

    @Override
    public void setServers(CharSequence servers)
    {
        prefs.edit().putString("servers", servers.toString()).commit();
    }

    @Override
    protected void setConnectionLostVisible(boolean value)
    {
        // The lost-connection indicator is changed only while a ConnectedFragment exists.
        if( contentFragment != null )
        {
            super.setConnectionLostVisible(value);
        }
    }

    @Override
    public void onPageSelected(int delta)
    {
        // Requires taxiService to be bound.
        taxiService.sendDelayPacket(delta);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Detects a Volume Up / Volume Down pair within 2000 ms, in either order, and toggles the
        // alarm; every event, volume keys included, is still passed to the base class. Both press
        // and release events arrive here, so pressing and releasing Volume Up leaves Up pending,
        // and a Volume Down press within 2 s of that first press triggers the toggle.
        boolean result = true;

        int keyCode = event.getKeyCode();

        // В течение 5 секунд после срабатывания комбинации кнопок громкости её не обрабатываем.
        if( System.currentTimeMillis() - alarmToggleTime < 5000 )
        {
            result = super.dispatchKeyEvent(event);
        } else
        {
            boolean isComboKey = false;

            if( keyCode == KeyEvent.KEYCODE_VOLUME_UP )
            {
                isComboKey = true;

                if( !pendingVolumeKey ) // Сохраняем кнопку до следующего нажатия
                {
                    pendingVolumeKey = true;
                    lastKeyCode = keyCode;
                    lastKeyTime = System.currentTimeMillis();
                } else if( lastKeyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
                {
                    if( System.currentTimeMillis() - lastKeyTime < 2000 )
                    {
                        // Переключаем тревогу
                        pendingVolumeKey = false;
                        lastKeyCode = 0;

                        alarmToggleTime = System.currentTimeMillis();

                        // Toggling also needs the server to allow command type 21; otherwise the
                        // combo is consumed silently and still starts the 5-second lockout.
                        boolean alarmAllowed = ServerConfig.getInstance().isAllowedType(21);

                        if( alarmAllowed )
                        {
                            keyCommandActive = true;
                            ServiceBus.getInstance().setAlertEnabled(!ServiceBus.getInstance().isAlertActive());
                        }
                    } else
                    {
                        // The pair was too slow, so this key becomes the first half of a new pair.
                        pendingVolumeKey = true;
                        lastKeyCode = keyCode;
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
            } else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN )
            {
                isComboKey = true;

                if( !pendingVolumeKey ) // Сохраняем кнопку до следующего нажатия
                {
                    pendingVolumeKey = true;
                    lastKeyCode = keyCode;
                    lastKeyTime = System.currentTimeMillis();
                } else if( lastKeyCode == KeyEvent.KEYCODE_VOLUME_UP )
                {
                    if( System.currentTimeMillis() - lastKeyTime < 2000 )
                    {
                        // Переключаем тревогу
                        pendingVolumeKey = false;
                        lastKeyCode = 0;
                        alarmToggleTime = System.currentTimeMillis();

                        boolean alarmAllowed = ServerConfig.getInstance().isAllowedType(21);

                        if( alarmAllowed )
                        {
                            keyCommandActive = true;
                            ServiceBus.getInstance().setAlertEnabled(!ServiceBus.getInstance().isAlertActive());
                        }
                    } else
                    {
                        pendingVolumeKey = true;
                        lastKeyCode = keyCode;
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
            }

            // Any other key breaks a pending pair.
            if( !isComboKey )
            {
                pendingVolumeKey = false;
                lastKeyCode = 0;
            }

            result = super.dispatchKeyEvent(event);
        }

        return result;
    }

    @Override
    public void setStateId(String id)
    {
        showTitles(id, "");
    }

    /**
     * Возвращает идентификатор layout ресурса для этой активити.
     *
     * @return Код layout ресурса.
     */
    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_main;
    }

    /**
     * Возвращает текст заголовка активити.
     *
     * @return Текст заголовка.
     */
    @Override
    protected String getTitleText()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected String getSubtitleText()
    {
        return null;
    }

    /**
     * When the service is bound it is shut down and unbound before finishing; when it is not bound
     * the activity only finishes and the service keeps running.
     */
    protected void exitApplication()
    {
        if( !serviceBound )
        {
            finish();
            return;
        }
        taxiService.shutdownService();
        taxiService = null;
        unbindService(this);
        serviceBound = false;
        finish();
    }

    @Override
    public void logon()
    {
        // Called by onServiceConnected for auto-logon and through LoginCallbacks; it needs
        // taxiService bound. The open connect dialog acts as a guard, so repeated calls while a
        // login runs do nothing.
        Logger.logDebug("logon");

        if( !serverOptional && TextUtils.isEmpty(getServers()) )
        {
            onError("Не указан адрес сервера");
        } else
        {
            if( !isConnectDialogShown() )
            {
                showConnectingDialog();
                taxiService.loginAsync();
            }
        }
    }

    @Override
    public String getLogin()
    {
        return prefs.getString("login", "");
    }

    @Override
    public boolean isLoginVisible()
    {
        // Visible unless the pref explicitly stores false, as the imported parameters may set it.
        return prefs.contains("login_is_visible") ? prefs.getBoolean("login_is_visible", true) : true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 is the OptionsActivity started from the menu; when it returns, message 22 runs
        // through dispatchMessage like a service message. Request 0 acts only on RESULT_CANCELED
        // and only while the service still waits for GPS.
        switch( requestCode )
        {
            case 0:
                if( resultCode == RESULT_CANCELED )
                {
                    if( taxiService.isGpsPending() )
                    {
                        if( AppConfig.isDebug() ) Logger.logVerbose("GPS: Пользователь включил GPS");

                        // LOCATION_PROVIDERS_ALLOWED lists the enabled providers; a null value
                        // means the service is not notified.
                        String allowedProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                        if( allowedProviders != null )
                        {
                            Logger.logVerbose("Пользователь разрешил работу с GPS: " + allowedProviders);
                            taxiService.onGpsAllowed();
                        }
                    } else
                    {
                        if( AppConfig.isDebug() ) Logger.logVerbose("GPS: Пользователь НЕ включил GPS");
                    }
                }
                break;
            case 1:
                if( AppConfig.isDebug() ) Logger.logVerbose("Изменили настройки");

                Message2 msg = new Message2(22);
                dispatchMessage(msg);

                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The service is started, not only bound, so it keeps running after the activity unbinds;
        // bindService in onStart uses flags 0 and does not create the service itself.
        super.onCreate(savedInstanceState);

        Logger.logDebug("MainActivity: onCreate() " + this);

        contentFrame = (FrameLayout) findViewById(R.id.flContent);

        Intent intent = getIntent();
        if( intent != null )
        {
            startedFromService = intent.getBooleanExtra("start_activity_from_service", false);
        }

        serviceIntent = new Intent(this, getServiceClass());

        // Запускаем сервис через startService
        startService(serviceIntent);

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Rebuilt after each supportInvalidateOptionsMenu call in dispatchMessage, so the menu
        // shows either the alert item or the cancel item according to the current ServiceBus
        // state.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        boolean showAlerts = ServiceBus.getInstance().isAlertAvailable();

        if( showAlerts &&
            ServerConfig.getInstance().isAllowedType(21) )
        {
            if( !ServiceBus.getInstance().isAlertActive() )
            {
                menu.add(0, menuAlertId, 0, getString(R.string.command_alert));

            } else
            {
                menu.add(0, menuCancelAlertId, 0, getString(R.string.command_alert_cancel));
            }
        }

        if( ServerConfig.getInstance().isAllowedType(155) )
        {
            menu.add(0, menuMinimizeId, 0, getString(R.string.menu_minimize));
        }

        menu.add(0, menuSendMessageId, 0, getString(R.string.message_to_maxima));
        // The checkmark mirrors ServerConfig.autoTheme, which onOptionsItemSelected flips before
        // recreating.
        menu.add(0, menuAutoThemeId, 0, getString(R.string.menu_auto_theme)).setCheckable(true)
            .setChecked(ServerConfig.getInstance().autoTheme);

        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Removes the handler and unbinds but does not stop the service; the static connecting
        // flag is kept so a recreated instance can restore the progress dialog. Dialogs are
        // dismissed so they do not outlive the window.
        Logger.logDebug("MainActivity: onDestroy() " + this);

        if( taxiService != null )
        {
            taxiService.removeHandler(messageHandler, false);
        }

        if( serviceBound )
        {
            unbindService(this);
            serviceBound = false;
        }

        if( connectDialog != null )
        {
            connectDialog.dismiss();
        }

        if( cancelDialog != null )
        {
            cancelDialog.dismiss();
        }

        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result;

        try
        {
            // Back first lets the ConnectedFragment leave its current view. Only when it does not
            // switch does an exit confirmation appear, and Back is consumed either way.
            if( keyCode == KeyEvent.KEYCODE_BACK )
            {
                if( contentFragment != null && contentFragment.switchToStatusIfNeeded() )
                {
                    result = true;
                } else
                {
                    Logger.logDebug("MainActivity: onKeyDown Called");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = this.getLayoutInflater();

                    View dialog = inflater.inflate(R.layout.dialog_message_content, null);

                    TextView textView = (TextView) dialog.findViewById(R.id.id_dm_text);
                    textView.setText(ResourceStore.getString(this, (short) 139) + "?");

                    builder.setView(dialog);

                    builder.setIcon(android.R.drawable.ic_dialog_alert)
                           .setPositiveButton(android.R.string.ok, new ExitClickListener(this))
                           .setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();

                    DialogUtil.setButtonSizes(this, alertDialog, true, true);

                    result = true;
                }
            } else
            {
                result = super.onKeyDown(keyCode, event);
            }
        } catch( Exception ex )
        {
            ErrorLog.log("Ошибка события по кнопке: " + keyCode, ex);

            result = false;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Ends the key-command marker set by the combo and menu handlers on any key release.
        keyCommandActive = false;
        return super.onKeyUp(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        int itemId = item.getItemId();

        switch( itemId )
        {
            case menuAlertId:
                enableCommandAlert();

                result = true;
                break;

            case menuCancelAlertId:
                disableCommandAlert();
                result = true;
                break;

            case menuSendMessageId:
                Intent iSendMessage = new Intent(this, ActivitySendMessageToMaxima.class);
                startActivity(iSendMessage);

                result = true;
                break;
            case menuAutoThemeId:
                // Flipped before recreate() so the rebuilt menu shows the new checkmark.
                ServerConfig.getInstance().autoTheme = !ServerConfig.getInstance().autoTheme;

                recreate();

                result = true;
                break;
            case menuMinimizeId:
                ServiceBus.getInstance().minimize();
                result = true;
                break;
            case R.id.menu__id_item__settings:
                Intent intent = new Intent(this, OptionsActivity.class);
                intent.setPackage(getPackageName());
                // Request code 1 is handled in onActivityResult.
                startActivityForResult(intent, 1);

                result = true;
                break;
            case R.id.menu__id_item__set_theme__switch:
                int themeId;
                // Picks the opposite of the current themeId: Day becomes Night, or the older night
                // style on API 11 and below, and any other theme becomes Day.
                if( this.themeId == R.style.AppTheme_Day )
                {
                    if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB )
                    {
                        themeId = R.style.AppTheme_Night_Old;
                    } else
                    {
                        themeId = R.style.AppTheme_Night;
                    }
                } else
                {
                    themeId = R.style.AppTheme_Day;
                }

                applyTheme(themeId);

                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        Logger.logDebug("MainActivity: onRestoreInstanceState");

        super.onRestoreInstanceState(state);

        if( state != null )
        {
            // The saved service start time lets onServiceConnected recognise the same running
            // service and resume its session instead of showing the login screen.
            serviceStartTimestamp = state.getLong(serviceTimestampKey, 0);
        }

        resumable = true;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        Logger.logDebug("MainActivity: onResume() " + this);

        // Fragment commits are allowed again; a table refresh deferred while paused runs now,
        // unless the fragment manager still reports a saved state.
        resumable = true;

        if( pendingFragmentRefresh )
        {
            // Если есть отложенная перерисовка таблицы, выполнить её сейчас.
            if( contentFragment != null && !getSupportFragmentManager().isStateSaved() )
            {
                contentFragment.resetStatusView();
            }
            pendingFragmentRefresh = false;
        }

        // Registered with ServiceBus on every resume; onServiceConnected also adds the same
        // handler to the service itself.
        ServiceBus.getInstance().registerHandler(messageHandler, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Logger.logDebug("MainActivity: onSaveInstanceState");

        // From here until onResume, dispatchMessage skips fragment transactions. The stored start
        // time comes from the live service so a later restore can compare it.
        resumable = false;
        pendingFragmentRefresh = false;
        super.onSaveInstanceState(outState);

        if( outState != null )
        {
            if( taxiService != null )
            {
                outState.putLong(serviceTimestampKey, taxiService.getStartTime());
            }
        }
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        Logger.logDebug("MainActivity onServiceConnected " + this);
        // Attaches the service to ServiceBus and registers the handler before choosing the screen,
        // so messages produced by logon or resumeSession are delivered.
        taxiService = ((TaxiBinder) service).getService();
        ServiceBus.getInstance().attach(taxiService);

        ServiceBus.getInstance().refresh();

        serverOptional = ServerConfig.getInstance().isSettingsLoaded();
        taxiService.addHandler(messageHandler, true);

        serviceBound = true;

        // The login path runs only on a fresh start: not launched by the service, no saved start
        // time or a different service instance, and no taximeter running. For example, a saved
        // time of 0, no extra and an idle taximeter show the login screen.
        if( !startedFromService && // Не запущено из сервиса
            (serviceStartTimestamp == 0 || serviceStartTimestamp != taxiService.getStartTime()) && // Это первый запуск интерфейса
            !taxiService.isTaximeterActive()
        )
        {
            showMainFragment();

            // Auto-logon needs a stored login and password, a server list unless serverOptional is
            // true, and "disable_autologon" not set.
            if( !FormatUtils.isEmpty(prefs.getString("login", "")) &&
                !FormatUtils.isEmpty(prefs.getString("password", "")) &&
                (serverOptional || !FormatUtils.isEmpty(prefs.getString("servers", ""))) &&
                !prefs.getBoolean("disable_autologon", false) )
            {
                logon();
            }
        } else
        {
            taxiService.resumeSession();
        }

        // After recreation, restores the progress dialog while a login is still marked in
        // progress, unless the taximeter is active.
        if( connecting && connectDialog == null &&
            !taxiService.isTaximeterActive() )
        {
            showConnectingDialog();
        }
    }

    /* (non-Javadoc)
     * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
     */
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        Logger.logDebug("MainActivity onServiceDisconnected " + this);
        // The service reference is kept; only the handler is removed and the bound flag cleared.
        if( taxiService != null ) taxiService.removeHandler(messageHandler, false);
        serviceBound = false;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart()
    {
        Logger.logDebug("MainActivity: onStart() " + this);

        super.onStart();

        // Runs on every start, balanced by unbinding in onDestroy or exitApplication. The one-time
        // upgrade work follows on whichever start first finds the version key missing.
        bindService(serviceIntent, this, 0);

        if( isNewVersion() ) handleVersionUpgrade();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        Logger.logDebug("MainActivity: onStop() " + this);
    }

    @Override
    public String getPassword()
    {
        return prefs.getString("password", "");
    }

    @Override
    public boolean isPasswordVisible()
    {
        return prefs.contains("password_is_visible") ?
                prefs.getBoolean("password_is_visible", true) : true;
    }

    @Override
    public String getServers()
    {
        return prefs.getString("servers", "");
    }

    @Override
    public boolean isServersVisible()
    {
        return prefs.contains("servers_is_visible") ? prefs.getBoolean("servers_is_visible", true) : true;
    }

    protected Class getServiceClass()
    {
        // Overridable so a subclass can start and bind a different service class through
        // serviceIntent.
        return TaxiService.class;
    }

    protected void showCancelConnecting()
    {
        // Replaces any earlier cancel dialog, then asks the service to cancel; dispatchMessage
        // closes the dialog on message 5. The service must be bound.
        if( cancelDialog != null )
        {
            cancelDialog.cancel();
        }
        cancelDialog = new ProgressDialog(this);
        cancelDialog.setMessage(getText(R.string.cancel_connecting));
        cancelDialog.setCancelable(false);
        cancelDialog.show();
        taxiService.cancelConnecting();

    }

    @Override
    public BaseItem getCurrentState()
    {
        // Returns null before the service is bound. Otherwise it builds the view for the service's
        // current state and also shows that view's title with an empty subtitle.
        if( taxiService == null )
        {
            return null;
        } else
        {
            AppState state = taxiService.getCurrentState();

            BaseItem item;

            if( state instanceof DisconnectState )
            {
                item = ((DisconnectState) state).buildView();
            } else
            {
                item = state.buildView();
            }

            showTitles(item.getTitle(), "");

            return item;
        }
    }

}
