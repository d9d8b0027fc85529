/*
 * Displays the running taxi meter: tariff name, distance, time and idle pricing rules, the trip's
 * distance and minutes, the current fare, the interval type and whether GPS has a fix.
 * updateContent takes a fresh tariff snapshot from the ServiceBus singleton and rewrites every
 * view; it runs once from bindViews after the layout is inflated and again whenever handleCommand
 * receives message codes 31 to 35. Command dispatch is intercepted for code 18, which asks for
 * confirmation before finishing the order, and for the FilterView's second and all codes, which
 * start and stop waiting through ServiceBus.
 */
package ru.calbeto.taxi.driver.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calbeto.event.MessageListener;
import ru.calbeto.tasks.messages.Message2;
import ru.calbeto.gps.GpsTracker;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.app.ResultCallback;
import ru.calbeto.taxi.driver.app.order.TaxometerManager;
import ru.calbeto.taxi.driver.app.fare.TariffInfo;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.service.ServiceBus;
import ru.calbeto.taxi.driver.ui.FilterView;
import ru.calbeto.taxi.driver.ui.ItemListView;
import ru.calbeto.taxi.driver.ui.OrderListener;
import ru.calbeto.taxi.driver.ui.controls.ActionListener;
import ru.calbeto.taxi.driver.ui.controls.ImgButton;
import ru.calbeto.taxi.driver.util.DialogUtil;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.Logger;
import ru.calbeto.taxi.driver.util.NumberUtils;
import ru.calbeto.taxi.driver.util.ResultProvider;

public class TaxometerFragment extends CommandFragment implements ActionListener {

    View rootView;

    /**
     * Compared case-insensitively with the current tariff name on each update; a differing name
     * triggers message 160 and is then stored here.
     */
    String currentTariff = "";

    TextView intervalTypeText;
    TextView satellitesText;
    TextView currentCost;

    TextView pathInfoText;

    TextView tariffPrefix;
    TextView tariffName;

    ImageView calculatingByTimeIcon;
    ImageView missingSatellitesIcon;

    TextView distanceText;

    TextView timePrefix;
    TextView timeText;

    TextView idlePrefix;
    TextView idleText;

    /**
     * The same object as the list view passed in, cast to FilterView; its filter text is shown as
     * the tariff name.
     */
    FilterView parentScreen;

    Activity activity;

    ResultProvider taxometerData;

    /**
     * The superclass constructor receives the dependencies, and attachDependencies passes them to
     * setDependencies again before storing the FilterView and result provider.
     */
    public TaxometerFragment(FilterView listView, MessageListener messenger, ResultProvider taxometerData, ResultCallback resultCallback,
            OrderListener orderListener) {
        super(listView, messenger, resultCallback, orderListener);
        attachDependencies(listView, taxometerData, resultCallback, orderListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug("FragmentTaxometerNew: onCreateView()");

        rootView = inflater.inflate(R.layout.taxometer, container, false);

        // Assigned before bindViews, because bindViews calls updateContent, which returns early
        // while activity or rootView is null.
        activity = getActivity();

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void sendValue(byte newState, int timeout) {

    }

    /**
     * Types 1 and 2 both map to the same going string and 3 to the idle string; 4 and 5 come from
     * ResourceStore entries 154 and 156, and any other value, including the 0 used when a tariff
     * has no category, gives "-".
     */
    public String getIntervalTypeName(Context context, byte intervalTypeId) {
        String result;

        switch (intervalTypeId) {
        case 1:
            result = context.getString(R.string.taxometer_going);
            break;

        case 2:
            result = context.getString(R.string.taxometer_going);
            break;

        case 3:
            result = context.getString(R.string.taxometer_idle);
            break;

        case 4:
            result = ResourceStore.getString(context, (short) 154);
            break;

        case 5:
            result = ResourceStore.getString(context, (short) 156);
            break;

        default:
            result = "-";
            break;

        }

        return result;
    }

    // Builds a price line like "<cost><currency>/<granularity><unit>", optionally prefixed by the free part
    String formatCostLine(String currency, String postfix, double cost, int granularity, int freeGranularity) {
        String result;

        // A zero cost yields an empty string, which callers test with FormatUtils.isEmpty to blank
        // the matching prefix.
        if (cost == 0) {
            result = "";
        } else {
            StringBuilder lineBuilder = new StringBuilder();

            // Example: freeGranularity 3 and granularity 2 give "первые 3<unit> - бесплатно, далее
            // <cost><currency>/2<unit>"; with granularity 1 the number is dropped, ending in
            // "/<unit>".
            if (freeGranularity != 0) {
                lineBuilder.append("первые").append(" ").append(freeGranularity).append(postfix).append(" ").append("-")
                        .append(" ").append("бесплатно, далее ");
            }

            lineBuilder.append(FormatUtils.formatNumberCompact(cost, 2)).append(currency);

            if (granularity == 1) {
                lineBuilder.append("/").append(postfix);
            } else {
                lineBuilder.append("/").append(granularity).append(postfix);
            }

            result = lineBuilder.toString();
        }

        return result;
    }

    @Override
    protected void bindViews(View contentView) {
        // Sets the inherited buttonBar field before super.bindViews is called at the end of this
        // method.
        buttonBar = (LinearLayout) contentView.findViewById(R.id.id_tx_bottom_buttons_internal);

        intervalTypeText = (TextView) contentView.findViewById(R.id.id_tx_current_interval_type);
        satellitesText = (TextView) contentView.findViewById(R.id.id_tx_satellites);
        currentCost = (TextView) contentView.findViewById(R.id.id_tx_current_cost);

        pathInfoText = (TextView) contentView.findViewById(R.id.id_tx_path_info_value);

        tariffPrefix = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_tariff_prefix);
        tariffName = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_tariff_name);

        calculatingByTimeIcon = (ImageView) contentView.findViewById(R.id.iv_calculating_by_time);
        missingSatellitesIcon = (ImageView) contentView.findViewById(R.id.iv_missing_sattelites);

        distanceText = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_distance);

        timePrefix = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_time_prefix);
        timeText = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_time);

        idlePrefix = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_idle_prefix);
        idleText = (TextView) contentView.findViewById(R.id.id_tx_pricing_rules_idle);

        // Runs only after every view above is bound, because updateContent writes to all of them.
        updateContent();

        super.bindViews(contentView);
    }

    /**
     * listView must be a FilterView, or the cast below throws ClassCastException.
     */
    public void attachDependencies(ItemListView listView, ResultProvider taxometerData, ResultCallback resultCallback,
            OrderListener orderListener) {
        super.setDependencies(listView, resultCallback, orderListener);

        this.parentScreen = (FilterView) listView;
        this.taxometerData = taxometerData;
    }

    /**
     * Message codes 31 through 35 only refresh the display and are reported as accepted; every
     * other code goes to the superclass.
     */
    @Override
    public boolean handleCommand(Message2 message) {
        boolean accepted;

        switch (message.code) {
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
            updateContent();
            accepted = true;
            break;

        default:
            accepted = super.handleCommand(message);
            break;

        }

        return accepted;
    }

    @Override
    public void setStatus(int counterType) {
    }

    @Override
    protected ImgButton findFirstButton(View contentView) {
        return (ImgButton) contentView.findViewById(R.id.ct_b_first_command);
    }

    @Override
    protected ImgButton findSecondButton(View contentView) {
        return (ImgButton) contentView.findViewById(R.id.ct_b_second_command);
    }

    /**
     * Command 18 shows a finish-order confirmation only when checkRideDuration returns true.
     * Otherwise it falls through to the superclass like any other command.
     */
    @Override
    public void dispatchUnlessBlocked(int commandCode, int modifier) {
        boolean handled;

        if (commandCode == 18) {
            if (TaxometerManager.getInstance().checkRideDuration(18, messenger)) {
                // The dialog is built on the activity captured in onCreateView; its negative
                // button uses FinishCancelClickListener and its positive button
                // ConfirmClickListener, which finishes the order. Returning right after showing
                // keeps command 18 from reaching the superclass.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setTitle("Завершить заказ?");

                builder.setNegativeButton(ResourceStore.getString(activity, (short) 191), new FinishCancelClickListener(this));

                builder.setPositiveButton(ResourceStore.getString(activity, (short) 190), new ConfirmClickListener(this));

                builder.setCancelable(true);

                AlertDialog alert = builder.create();

                alert.show();

                // Called after show because the dialog's buttons are created when it is shown.
                DialogUtil.setButtonSizes(getActivity(), alert, true, true);
                return;
            }
        } else {
            // The FilterView's secondCode and allCode run directly through ServiceBus and never
            // reach the superclass. dataSource must be a FilterView here.
            if (commandCode == ((FilterView) dataSource).secondCode) {
                ServiceBus.getInstance().startWaiting();
                handled = true;
            } else if (commandCode == ((FilterView) dataSource).allCode) {
                ServiceBus.getInstance().stopWaiting();
                handled = true;
            } else {
                handled = false;
            }

            // After startWaiting or stopWaiting, the command handler is told loading finished and
            // the buttons are refreshed, in place of the superclass dispatch.
            if (handled) {
                commandHandler.onLoadFinished();
                updateButtons();
                return;
            }
        }

        super.dispatchUnlessBlocked(commandCode, modifier);
    }

    /**
     * Rewrites every label from the current ServiceBus tariff snapshot and GPS state. It returns
     * early while the fragment is being removed, is detached, has not been bound, or the inherited
     * refreshNeeded flag is set, and any exception is logged rather than thrown, which can leave
     * the views partly updated.
     */
    void updateContent() {
        String minText;

        try {

            if (AppConfig.isLogEnabled()) {
                Logger.logInfo("Taxometer: обновляем содержимое окна");
            }

            if (isRemoving() || getActivity() == null || activity == null || rootView == null || refreshNeeded) {
                return;
            }

            String currency = getString(R.string.currency_char);

            tariffPrefix.setText("Тариф: ");
            tariffName.setText(parentScreen.filter);

            // The satellite text is visible only while GPS has no fix; its count is written near
            // the end of this method.
            if (GpsTracker.getInstance().hasFix()) {
                satellitesText.setVisibility(View.GONE);
            } else {
                satellitesText.setVisibility(View.VISIBLE);
            }

            TariffInfo tariff = ServiceBus.getInstance().getTariffInfo();

            // A name that differs from the last one, ignoring case, is announced once through
            // message 160, which carries the name.
            if (!currentTariff.equalsIgnoreCase(tariff.name)) {
                ServiceBus.getInstance().sendMessage(new Message2(160, tariff.name));
                currentTariff = tariff.name;
            }

            byte intervalTypeId;

            // No category means interval type 0, which shows "-" and hides the time icon.
            if (tariff.category != null) {
                intervalTypeId = tariff.category.getType();
            } else {
                intervalTypeId = 0;
            }

            if (tariff.category != null && intervalTypeId == 1) {
                calculatingByTimeIcon.setVisibility(View.VISIBLE);
            } else {
                calculatingByTimeIcon.setVisibility(View.GONE);
            }

            // tariffType 1 shows only the distance rate, 2 only the time rate, and 0 both, with
            // the time line under the "В пробке: " prefix when it is non-empty; any other value
            // leaves these three views as they were.
            if (tariff.tariffType == 1) {
                timePrefix.setText("");
                timeText.setText("");
                distanceText.setText(formatCostLine(currency, ResourceStore.getString(activity, (short) 68),
                        tariff.schedule.distanceRate(), tariff.schedule.distanceStep, tariff.schedule.distanceFree));
            } else if (tariff.tariffType == 2) {
                distanceText.setText("");
                timePrefix.setText("");
                timeText.setText(formatCostLine(currency, ResourceStore.getString(activity, (short) 80), tariff.schedule.timeRate(),
                        tariff.schedule.timeStep, tariff.schedule.timeFree));
            } else if (tariff.tariffType == 0) {
                distanceText.setText(formatCostLine(currency, ResourceStore.getString(activity, (short) 68),
                        tariff.schedule.distanceRate(), tariff.schedule.distanceStep, tariff.schedule.distanceFree));

                minText = formatCostLine(currency, ResourceStore.getString(activity, (short) 80), tariff.schedule.timeRate(),
                        tariff.schedule.timeStep, tariff.schedule.timeFree);

                timePrefix.setText(FormatUtils.isEmpty(minText) ? "" : "В пробке: ");
                timeText.setText(minText);
            }

            // The idle line has no free part, since freeGranularity is 0, and both idle views are
            // cleared when NumberUtils treats the wait rate as zero.
            if (!NumberUtils.isZero(tariff.schedule.waitRate())) {
                String idleString = formatCostLine(currency, ResourceStore.getString(activity, (short) 80),
                        tariff.schedule.waitRate(), tariff.schedule.idleStep, 0);
                idlePrefix.setText(FormatUtils.isEmpty(idleString) ? "" : "Остановка: ");
                idleText.setText(idleString);
            } else {
                idlePrefix.setText("");
                idleText.setText("");
            }

            // The name is upper-cased with the default locale.
            intervalTypeText.setText(getIntervalTypeName(activity, intervalTypeId).toUpperCase());

            // Joins distance, time and stop minutes. " + " goes between the first two, and ",
            // " goes before the third when either of the others is present. For example, timeMinutes
            // 5 and idleMinutes 10 with no distance give "5<unit>, остановка: 10<unit>".
            StringBuilder descriptionBuilder = new StringBuilder();

            boolean firstAdded = false;
            boolean secondAdded = false;

            // Distance uses 3 decimals and the same ResourceStore string 68 as the distance rate
            // line; a value NumberUtils treats as zero is left out.
            if (!NumberUtils.isZero(tariff.totalDistance)) {
                descriptionBuilder.append(FormatUtils.formatNumber(tariff.totalDistance, 3)).append(
                        ResourceStore.getString(activity, (short) 68));
                firstAdded = true;
            }

            // With distance and time both present the text reads "<distance><unit> +
            // <minutes><unit>".
            if (tariff.timeMinutes != 0) {
                if (firstAdded) {
                    descriptionBuilder.append(" ").append("+").append(" ");
                }

                descriptionBuilder.append(tariff.timeMinutes).append(ResourceStore.getString(activity, (short) 80));

                secondAdded = true;
            }

            if (tariff.idleMinutes != 0) {
                if (firstAdded || secondAdded) {
                    descriptionBuilder.append(',').append(" ");
                }

                descriptionBuilder.append("остановка: ").append(tariff.idleMinutes)
                        .append(ResourceStore.getString(activity, (short) 80));
            }

            pathInfoText.setText(descriptionBuilder.toString());

            // The cost shown is tariff.fareWithExtra, with its decimal places taken from tariff.fareRoundStep.
            minText = FormatUtils.formatDecimal(tariff.fareWithExtra, NumberUtils.getDecimals(tariff.fareRoundStep), false) + currency;
            currentCost.setText(minText);

            // The satellite count is written on every update, including while the view is hidden
            // because a fix is present.
            satellitesText.setText("" + GpsTracker.getSatellites());

            // Asks Android to remeasure the layout, since the text lengths set above may have
            // changed.
            rootView.requestLayout();

        } catch (Exception ex) {
            ErrorLog.log("Ошибка при обновлении таксометра", ex);
        }
    }
}
