/*
 * Holds the outcome of a fare calculation: distance, time, zone, order count, waiting state and
 * minutes, base, extra, wait and total costs, discount, the rate items, server and manual costs, a
 * comment and three flags. Values are set only in the constructors and read through getters, but
 * the fields are package-private, so code in this package can still change them.
 */
package ru.calbeto.taxi.driver.app.order;

import java.util.Vector;

public class TariffResult
{
    double  distance;
    double  time;
    boolean waiting;

    double waitCost;
    double baseCost;
    double extraCost;
    double discount;
    double totalCost;

    int waitMinutes;
    int freeMinutes;

    int zone;
    int count;

    /**
     * getRates hands out this same Vector, so changes a caller makes to it show up in this result.
     */
    Vector  rates;

    /**
     * Set only by the second constructor; false with the first.
     */
    boolean fixedPrice;
    boolean completed;
    double costFromServer;
    double manualCost;
    String comment;
    boolean manual;

    /**
     * Arguments map to fields by position and several runs share a type, such as the five doubles
     * from waiting_cost to total_amount and the two minute ints, so a swapped pair still compiles;
     * tariff_margin lands in discount, zone_code in zone, order_count in count, length in distance
     * and duration in time.
     */
    public TariffResult( Vector rates, double length, double duration, int zone_code, int order_count,
                         boolean is_waiting, double waiting_cost,
                         double  tariff_margin, double  base_amount, double  extra_amount, double   total_amount,
                         int wait_mins, int free_mins, boolean completed, double cost_from_server, double manual_cost, String comment, boolean manual)
    {
        this.rates = rates;
        distance = length;
        time = duration;

        zone = zone_code;
        count = order_count;

        waiting = is_waiting;
        waitCost = waiting_cost;

        discount = tariff_margin;
        baseCost = base_amount;
        extraCost = extra_amount;
        totalCost = total_amount;

        waitMinutes = wait_mins;
        freeMinutes = free_mins;

        this.completed = completed;
        costFromServer = cost_from_server;
        this.manualCost = manual_cost;
        this.comment = comment;
        this.manual = manual;
    } // TariffResult(rates ...)

    /**
     * Same as the first constructor with fixed_price inserted between free_mins and completed, two
     * adjacent booleans; the delegation runs first, then only fixedPrice is set.
     */
    public TariffResult( Vector rates, double length, double duration, int zone_code, int order_count,
                         boolean is_waiting, double waiting_cost,
                         double  tariff_margin, double  base_amount, double  extra_amount, double   total_amount,
                         int wait_mins, int free_mins,  boolean fixed_price, boolean completed, double cost_from_server, double manual_cost, String comment, boolean manual)
    {
        this(rates, length, duration, zone_code, order_count, is_waiting, waiting_cost, tariff_margin, base_amount, extra_amount, total_amount, wait_mins, free_mins, completed, cost_from_server, manual_cost, comment, manual);
        fixedPrice = fixed_price;
    } // TariffResult(...fixed price)


    public final Vector getRates() { return rates; }
    public final double getDistance() { return distance; }
    public final double getTime() { return time; }
    public final int    getZone() { return zone; }
    public final int    getCount() { return  count; }

    public final int getWaitMinutes() { return  waitMinutes; }
    public final int getFreeMinutes() { return freeMinutes; }

    public final boolean isWaiting() { return waiting; }
    public final double getWaitCost() { return  waitCost; }

    public final double getBaseCost() { return baseCost; }
    public final double getExtraCost() { return extraCost; }
    public final double getTotalCost() { return totalCost; }
    public final double getDiscount() { return discount; }

    public final boolean isFixedPrice() { return fixedPrice; }

    public final boolean isCompleted() { return completed; }
    public final double getCostFromServer() { return costFromServer; }

    public final double getManualCost() { return manualCost; }
    public String getComment() { return  comment; }
    public boolean isManual() { return manual; }

} // class TariffResult
