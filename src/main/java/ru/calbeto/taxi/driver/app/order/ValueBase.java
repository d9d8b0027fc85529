/*
 * Fixed at construction as far as outside code goes. The getters are final, but the fields are
 * package-private, so order classes can still change them.
 */
package ru.calbeto.taxi.driver.app.order;

/**
 * A numbered, coded amount: one service line stored by the order journal.
 */
public class ValueBase
{
    int id;
    String code;
    double amount;

    public ValueBase(int num, String code_x, double cost)
    {
        id = num;
        code = code_x;
        amount = cost;
    }

    public final int getId() { return id; }
    public final String getCode() { return code; }
    public final double getAmount() { return amount; }

} // class ValueBase
