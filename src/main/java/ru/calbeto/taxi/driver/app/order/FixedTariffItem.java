/*
 * Type-0 tariff item whose amount starts as base_amount, which fixedAmount also keeps; its
 * inherited copyItem returns this same object.
 */
package ru.calbeto.taxi.driver.app.order;

public class FixedTariffItem extends TariffItem
{
    double fixedAmount;

    public FixedTariffItem( int num, String code, double base_amount, boolean enabled)
    {
        super(num, (byte) 0, code, enabled);
        fixedAmount = base_amount;
        setAmount(base_amount);

    } // new FixedTariffItem(...)

} // class FixedTariffItem
