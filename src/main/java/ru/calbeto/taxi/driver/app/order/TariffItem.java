/*
 * Base for priced tariff entries, holding a type byte, code, number, enabled flag, the last
 * computed amount and a units count.
 */
package ru.calbeto.taxi.driver.app.order;

public class TariffItem
{
    byte  type;

    String  code;
    public boolean enabled;
    public  int number;
    double amount;
    /**
     * Stays 0 until a subclass's calculateAmount sets it to the truncated distance or base amount.
     */
    protected int units = 0;

    protected TariffItem(int number_x, byte type_x, String code_x, boolean enabled_x)
    {
        type  = type_x;
        code  = code_x;
        number = number_x;
        enabled = enabled_x;
    }

    public final byte getType() { return type; }
    public final  void   setAmount(double s) { amount = s; }
    public final String getCode() { return code; }
    public final int getNumber() { return  number; }
    public final double getAmount() { return amount;}

    /**
     * Returns this same object, so FixedTariffItem and TariffRule, which do not override it, are
     * shared rather than copied.
     */
    public TariffItem copyItem() { return this; }

} // class TariffItem
