/*
 * Holds the parts of a ride's fare as a list item of type 11: a base fare with an order discount,
 * taximeter readings (distance, ride time, idle time), a named discount, an optional custom fare
 * and a ratio. Each group is filled by its own setter, which also raises a has-flag that the
 * matching isXxxSet getter reports. The getters return the stored values as they are, so a group
 * read before its setter runs gives null for Double fields and zero for primitives.
 */
package ru.calbeto.taxi.driver.ui;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;

public class FareBreakdown extends ItemListView
{

    public FareBreakdown(String key, Hashtable labels)
    {
        // Code 88 is paired with the server's table88Hash. No fare parts are set until setBase,
        // setTaxometer or setDiscount runs.
        super(false, -1, key, null, null, 0, null, labels, "", 0, (short) 88, ServerConfig.getInstance().table88Hash, (short) 0, 0, false, false, (byte) 0);
        hasBase = false;
        hasTaxometer = false;
        hasDiscount = false;
        type = 11;
    }
    Double baseFare;
    Double orderDiscount;
    boolean hasBase;
    Double distanceKm;
    Double timeMinutes;
    Double idleMinutes;
    boolean hasTaxometer;
    String discountName;
    Double discountAmount;
    byte discountType;
    int discountId;
    boolean hasDiscount;
    Double customFare;
    /**
     * Stored by setRatio and returned by getRatio; nothing in this class applies it to the fare.
     */
    double ratio;

    /**
     * This throws NullPointerException until setBase has stored non-null values. isBaseSet only
     * reports that setBase ran. Example: base 150.0 and order discount -30.0 give 120.0.
     */
    public Double getTotal()
    {
        return baseFare.doubleValue() + orderDiscount.doubleValue();
    }

    public Double getOrderDiscount()
    {
        return orderDiscount;
    }

    public boolean isBaseSet()
    {
        return hasBase;
    }

    public Double getDistanceKm()
    {
        return distanceKm;
    }

    public Double getTimeMinutes()
    {
        return timeMinutes;
    }

    public Double getIdleMinutes()
    {
        return idleMinutes;
    }

    public boolean isTaxometerSet()
    {
        return hasTaxometer;
    }

    public boolean isDiscountSet()
    {
        return hasDiscount;
    }

    public String getDiscountName()
    {
        return discountName;
    }

    public int getDiscountId()
    {
        return discountId;
    }

    public byte getDiscountType()
    {
        return discountType;
    }

    public Double getCustomFare()
    {
        // A null custom fare falls back to AppConfig.defaultFare, so setCustomFare(null) brings
        // the default back.
        return customFare == null ? AppConfig.defaultFare : customFare;
    }

    public double getRatio()
    {
        return ratio;
    }

    public void setRatio(double v)
    {
        ratio = v;
    }

    public void setCustomFare(Double v)
    {
        customFare = v;
    }

    /**
     * Both values are replaced together, and a later call overwrites the earlier pair.
     */
    public void setBase(Double base, Double orderDiscount)
    {
        hasBase = true;
        baseFare = base;
        this.orderDiscount = orderDiscount;
    }

    /**
     * The three readings are replaced together; once set, the flag is never cleared by this class.
     */
    public void setTaxometer(Double distanceKm, Double timeMinutes, Double idleMinutes)
    {
        hasTaxometer = true;
        this.distanceKm = distanceKm;
        this.timeMinutes = timeMinutes;
        this.idleMinutes = idleMinutes;
    }

    /**
     * A later call overwrites all four discount fields at once while the flag stays set.
     */
    public void setDiscount(String discountName, Double discountAmount, byte discountType, int discountId)
    {
        hasDiscount = true;
        this.discountName = discountName;
        this.discountAmount = discountAmount;
        this.discountType = discountType;
        this.discountId = discountId;
    }
}
