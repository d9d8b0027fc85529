package ru.calbeto.taxi.driver.ui;

import java.util.Hashtable;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;

public class FareBreakdown extends ItemListView
{

    public FareBreakdown(String key, Hashtable labels)
    {
        // Code 88 is paired with the server's table88Hash. No fare parts are set until setBase,
        // setFees or setPayment runs.
        super(false, -1, key, null, null, 0, null, labels, "", 0, (short) 88, ServerConfig.getInstance().table88Hash, (short) 0, 0, false, false, (byte) 0);
        hasBase = false;
        hasExtras = false;
        hasNote = false;
        type = 11;
    }
    Double baseFare;
    Double surcharge;
    boolean hasBase;
    Double waitFee;
    Double tollFee;
    Double airportFee;
    boolean hasExtras;
    String note;
    Double distance;
    byte tariff;
    int rateCode;
    boolean hasNote;
    Double customFare;
    double ratio;

    /**
     * This throws NullPointerException until setBase has stored non-null values. isBaseSet only
     * reports that setBase ran. Example: base 150.0 and surcharge 30.0 give 180.0.
     */
    public Double getTotal()
    {
        return baseFare.doubleValue() + surcharge.doubleValue();
    }

    public Double getSurcharge()
    {
        return surcharge;
    }

    public boolean isBaseSet()
    {
        return hasBase;
    }

    public Double getWaitFee()
    {
        return waitFee;
    }

    public Double getTollFee()
    {
        return tollFee;
    }

    public Double getAirportFee()
    {
        return airportFee;
    }

    public boolean isExtrasSet()
    {
        return hasExtras;
    }

    public boolean isNoteSet()
    {
        return hasNote;
    }

    public String getNote()
    {
        return note;
    }

    public int getRateCode()
    {
        return rateCode;
    }

    public byte getTariff()
    {
        return tariff;
    }

    public Double getCustomFare()
    {
        // A null custom fare falls back to AppConfig.defaultFare, so setCustomFare(null) restores
        // the default.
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

    public void setBase(Double base, Double extra)
    {
        // Each setter raises its flag even when given null values.
        hasBase = true;
        baseFare = base;
        surcharge = extra;
    }

    public void setFees(Double wait, Double toll, Double airport)
    {
        hasExtras = true;
        waitFee = wait;
        tollFee = toll;
        airportFee = airport;
    }

    public void setPayment(String paymentNote, Double dist, byte paymentType, int rate)
    {
        hasNote = true;
        note = paymentNote;
        distance = dist;
        tariff = paymentType;
        rateCode = rate;
    }
}
