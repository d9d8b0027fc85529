/*
 * Tariff item priced by distance: an optional base amount, then stepRate for each stepSize past
 * the base distance, with the distance and the result each passed to NumberUtils.limit against a
 * max value and 0.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.util.NumberUtils;

public class MeteredTariffItem extends TariffItem

{
    boolean useBase;
    double baseAmount;
    double baseDistance;

    double stepRate;
    double stepSize;

    double maxDistance;
    double maxAmount;

    public MeteredTariffItem(int num, String code, byte type_x, boolean use_base,
                             double base_amount, double base_distance,
                             double step_rate, double step_size,
                             double max_distance, double max_amount, boolean enabled)
    {
        super(num, type_x, code, enabled);

        useBase = use_base;

        baseAmount = base_amount;
        baseDistance = base_distance;

        stepRate = step_rate;
        stepSize = step_size;

        maxDistance = max_distance;
        maxAmount = max_amount;
    } // new MeteredTariffItem

    public final double calculateAmount(double distance)
    {
        // Without useBase neither the base amount nor the base distance applies, so charging
        // counts from zero distance.
        double base = useBase ? baseAmount : 0d;

        double d = NumberUtils.limit(distance, maxDistance, 0);

        // Example with useBase, baseAmount 100, baseDistance 2, stepRate 10, stepSize 1 and a
        // distance of 5 the limit leaves unchanged: 100 + (5 - 2) / 1 * 10 = 130. A stepSize of 0
        // makes the division give infinity or NaN instead of throwing.
        base += (d - (useBase ? baseDistance : 0d)) / stepSize * stepRate;

        base = NumberUtils.limit(base, maxAmount, 0);

        setAmount(base);
        units = Double.valueOf(d).intValue();

        return base;
    }

    @Override
    public TariffItem copyItem() { return new  MeteredTariffItem( number, code, getType(), useBase, baseAmount, baseDistance, stepRate, stepSize, maxDistance, maxAmount, enabled); }
} // class MeteredTariffItem extends TariffItem
