/*
 * ValueBase with an extra double: num, code and cost go to the ValueBase constructor, and value_x
 * is kept for getValue.
 */
package ru.calbeto.taxi.driver.app.order;

public class ValueEntry extends  ValueBase
{
    double value;

    public ValueEntry(int num, String code, double cost, double value_x)
    {
        super(num, code, cost);
        value = value_x;
    }

    public final double getValue() { return value; }

} // class ValueEntry
