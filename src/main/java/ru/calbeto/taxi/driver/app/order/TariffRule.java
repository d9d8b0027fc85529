/*
 * Tariff adjustment on a base amount, either a fixed rate or a percentage of the base, optionally
 * negated; the constructor always passes enabled as true.
 */
package ru.calbeto.taxi.driver.app.order;

public class TariffRule extends  TariffItem
{
    public static byte TYPE_FIXED = 0;
    public static byte TYPE_PERCENT = 1;

    public byte calcMode;
    public double rate;

    boolean negated;

    public TariffRule(int num, String code, byte type, byte mode, double rate_x, boolean neg)
    {
        super(num, type, code, true);
        calcMode = mode;
        rate = rate_x; negated = neg;
    } // new TariffRule(...)

    /**
     * Any calcMode other than TYPE_PERCENT takes the fixed branch. Example: percent with rate 10
     * on base 250 gives 25, or -25 when negated; fixed with rate 30 and negated gives -30 whatever
     * the base.
     */
    public final double calculateAmount(double base_amount)
    {
        double a = 0;
        if( calcMode == TYPE_PERCENT )
        {
            a = rate * base_amount / 100d;
            a *= (negated ? -1 : 1);
        }
        else
        {
            a = rate * (negated ? -1 : 1);
        }
        setAmount(a);
        // units records the base amount truncated toward zero, so 250.9 becomes 250.
        units = Double.valueOf(base_amount).intValue();

        return a;
    } // calculateAmount

} // class TariffRule
