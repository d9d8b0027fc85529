/*
 * Binds a per-zone tariff row from a TariffPricingItem: an optional zone name, the distance, the
 * travel and idle times, the zone's rate description and its cost. The constructor looks up every
 * view once. bind hides the name when it is empty and hides any measure that comes out as zero. It
 * converts and rounds the remaining measures with the owner's step and rounding settings, builds
 * rate lines by the owner's mode, and sets the cost last with owner.costScale decimals. owner is
 * the item whose createHolder built this holder.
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

class TariffHolder extends PricingHolder {
    View distanceRow;
    View timeRow;
    View idleRow;
    TextView distanceValue;
    TextView timeValue;
    TextView idleValue;
    TextView costView;
    TextView nameView;
    TextView pricingView;
    final TariffPricingItem owner;

    public TariffHolder(TariffPricingItem owner, View v){
        super(v);
        this.owner = owner;
        distanceRow = v.findViewById(R.id.tariff_zone_distance_item);
        timeRow = v.findViewById(R.id.tariff_zone_time_item);
        idleRow = v.findViewById(R.id.tariff_zone_idle_item);

        distanceValue = (TextView) v.findViewById(R.id.tariff_zone_distance_value);
        timeValue = (TextView) v.findViewById(R.id.tariff_zone_time_value);
        idleValue = (TextView) v.findViewById(R.id.tariff_zone_idle_value);

        costView = (TextView) v.findViewById(R.id.tariff_zone_cost);
        nameView = (TextView) v.findViewById(R.id.tariff_zone_name);
        pricingView = (TextView) v.findViewById(R.id.tariff_zone_pricing);
    }


    @Override
    public void bind(Context context, PricingItem item) {
        TariffPricingItem tzone = (TariffPricingItem) item;
        if(FormatUtils.isEmpty(tzone.name)){
            nameView.setVisibility(View.GONE);
        }else{
            nameView.setText(tzone.name);
        }
        // distance is in meters, times are in milliseconds
        if(!NumberUtils.isZero((int) (tzone.distance/1000d))){
            distanceValue.setText(FormatUtils.formatNumber(NumberUtils.round(tzone.distance/1000d, owner.distanceStep, owner.distanceRounding), 1));
        }else{
            distanceRow.setVisibility(View.GONE);
        }
        // The minutes are tested without an int cast, so 150000 ms is tested as 2.5. The value
        // shown is rounded with timeStep and timeRounding and has no decimals, and idle time uses
        // the same step and rounding.
        if(!NumberUtils.isZero((tzone.travelTime/60000d))){
            timeValue.setText(FormatUtils.formatNumber(NumberUtils.round(tzone.travelTime/60000d, owner.timeStep, owner.timeRounding), 0));
        }else{
            timeRow.setVisibility(View.GONE);
        }
        if(!NumberUtils.isZero((tzone.idleTime/60000d))){
            idleValue.setText(FormatUtils.formatNumber(NumberUtils.round(tzone.idleTime/60000d, owner.timeStep, owner.timeRounding), 0));
        }else{
            idleRow.setVisibility(View.GONE);
        }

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
            // The newline and prefix are added only when the time label is not empty.
            sb.append(FormatUtils.isEmpty(timeLabel) ? "" : "\n" + "В пробке: ")
                    .append(timeLabel);
        }
        // Added in every mode when the wait rate is nonzero, using idleStep and a free amount of
        // 0.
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
        costView.setText(FormatUtils.formatNumber(tzone.cost, owner.costScale));
    }
}
