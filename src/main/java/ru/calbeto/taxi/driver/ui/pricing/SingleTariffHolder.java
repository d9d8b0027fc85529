/*
 * Binds a single-tariff pricing row from a SingleTariffPricingItem. The constructor looks up the
 * rows and text views once. bind shows each nonzero price as a whole number, hides rows whose
 * price is zero, formats the total, and builds a multi-line rate description from the item's
 * TariffSchedule as chosen by the owner's mode. owner is the item whose createHolder built this
 * holder, so owner and the bound item are the same object when the holder binds that item.
 */
package ru.calbeto.taxi.driver.ui.pricing;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import ru.calbeto.taxi.driver.app.fare.FareCalculator;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.maxima.org505.disp2.R;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.NumberUtils;

class SingleTariffHolder extends PricingHolder {
    View distanceRow;
    View timeRow;
    View idleRow;
    TextView distanceValue;
    TextView timeValue;
    TextView idleValue;
    TextView costView;
    TextView pricingView;
    final SingleTariffPricingItem owner;

    public SingleTariffHolder(SingleTariffPricingItem owner, View v) {
        super(v);
        this.owner = owner;
        distanceRow = v.findViewById(R.id.tariff_zone_distance_item);
        timeRow = v.findViewById(R.id.tariff_zone_time_item);
        idleRow = v.findViewById(R.id.tariff_zone_idle_item);

        distanceValue = (TextView) v.findViewById(R.id.tariff_zone_distance_value);
        timeValue = (TextView) v.findViewById(R.id.tariff_zone_time_value);
        idleValue = (TextView) v.findViewById(R.id.tariff_zone_idle_value);

        costView = (TextView) v.findViewById(R.id.tariff_zone_cost);
        pricingView = (TextView) v.findViewById(R.id.tariff_zone_pricing);

    }

    @Override
    public void bind(Context context, PricingItem item) {
        SingleTariffPricingItem tzone = (SingleTariffPricingItem) item;
        // The int cast truncates, so a distance price of 12.9 shows as 12. A zero price hides the
        // whole row with GONE.
        if(!NumberUtils.isZero(tzone.distancePrice)){
            distanceValue.setText((int) owner.distancePrice + "");
        }else{
            distanceRow.setVisibility(View.GONE);
        }
        if(!NumberUtils.isZero(tzone.timePrice)){
            timeValue.setText((int) tzone.timePrice + "");
        }else{
            timeRow.setVisibility(View.GONE);
        }
        if(!NumberUtils.isZero(tzone.idlePrice)){
            idleValue.setText((int) owner.idlePrice + "");
        }else{
            idleRow.setVisibility(View.GONE);
        }

        // The total shows as many decimal places as getDecimals finds in the surcharge.
        costView.setText(FormatUtils.formatNumber(tzone.totalCost, NumberUtils.getDecimals(tzone.surcharge)));
        StringBuilder sb = new StringBuilder();
        String currencySign = context.getString(R.string.currency_char);
        // Mode 1 shows only the distance rate line, mode 2 only the time rate line, and mode 0 the
        // distance line followed by the time line. Any other mode adds no rate line.
        if(owner.mode == 1){
            sb.append(FareCalculator.formatTariffLabel(context, currencySign,
                            ResourceStore.getString(context, (short) 68),
                            tzone.zone.distanceRate(),
                            tzone.zone.distanceStep,
                            tzone.zone.distanceFree)
            );

        }else if(owner.mode == 2){
            sb.append(FareCalculator.formatTariffLabel(context, currencySign,
                            ResourceStore.getString(context, (short) 80),
                            tzone.zone.timeRate(),
                            tzone.zone.timeStep,
                            tzone.zone.timeFree)
            );
        }else if(owner.mode == 0){
            sb.append(FareCalculator.formatTariffLabel(context, currencySign,
                            ResourceStore.getString(context, (short) 68),
                            tzone.zone.distanceRate(),
                            tzone.zone.distanceStep,
                            tzone.zone.distanceFree)
            );

            String timeLabel = FareCalculator.formatTariffLabel(context, currencySign,
                    ResourceStore.getString(context, (short) 80),
                    tzone.zone.timeRate(),
                    tzone.zone.timeStep,
                    tzone.zone.timeFree);
            // The newline and prefix are added only when the time label is not empty, so an empty
            // label starts no new line.
            sb.append(FormatUtils.isEmpty(timeLabel) ? "" : "\n" + "В пробке: ")
                    .append(timeLabel);
        }
        // The waiting line is added in every mode, but only when the zone's wait rate is nonzero.
        // It uses idleStep with a free amount of 0.
        if(!NumberUtils.isZero(tzone.zone.waitRate())){
            String stopLabel = FareCalculator.formatTariffLabel(context, currencySign,
                    ResourceStore.getString(context, (short) 80),
                    tzone.zone.waitRate(),
                    tzone.zone.idleStep,
                    0);
            sb.append(FormatUtils.isEmpty(stopLabel) ? "" : "\n" + "Остановка: ")
                    .append(stopLabel);
        }
        pricingView.setText(sb.toString());
    }
}
