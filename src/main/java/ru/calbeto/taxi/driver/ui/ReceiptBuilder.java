/*
 * Assembles a receipt (list item type 12) as a Vector of PricingItem rows, which getLines returns.
 * Each public append method adds labelled lines whose texts come from ResourceStore string codes;
 * rows built by appendLine and appendLabelValue end with resource 60 after the value. Amounts are
 * Doubles cut to int by intValue, so fractions are dropped. The printed flag is shared by
 * appendDistance, appendWaiting and appendOptionalFares: whichever first reaches its total step
 * adds the total line, and the others then skip it.
 */
package ru.calbeto.taxi.driver.ui;

import android.content.Context;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ru.calbeto.taxi.driver.app.fare.FareResult;
import ru.calbeto.taxi.driver.app.fare.FareSegment;
import ru.calbeto.taxi.driver.app.order.FareCalculator;
import ru.calbeto.taxi.driver.app.order.Tariff;
import ru.calbeto.taxi.driver.cache.ResourceStore;
import ru.calbeto.taxi.driver.ui.pricing.DistancePricingItem;
import ru.calbeto.taxi.driver.ui.pricing.PricingItem;
import ru.calbeto.taxi.driver.ui.pricing.SingleTariffPricingItem;
import ru.calbeto.taxi.driver.ui.pricing.TariffPricingItem;
import ru.calbeto.taxi.driver.util.FormatUtils;
import ru.calbeto.taxi.driver.util.NumberUtils;

public class ReceiptBuilder extends ItemListView
{

    /**
     * Rows kept in the order they were appended; nothing here removes or reorders them.
     */
    Vector lines;
    /**
     * Starts false, and no method here clears it, so one builder adds at most one total line.
     */
    boolean printed;

    public ReceiptBuilder(String title, Vector sections, Vector orderLines, Hashtable labels)
    {
        super(-1, (byte) 0, 0, "", null, "", labels, sections, 0, orderLines, false);
        printed = false;
        type = 12;
        lines = new Vector();
    }

    public Vector getLines()
    {
        return lines;
    }

    /**
     * Later total-printing calls add nothing. The ratio (the rounding step) sets the decimals shown,
     * and distance must be non-null.
     */
    public void appendDistance(Context context, Double distance, double ratio)
    {
        if (!printed)
        {
            printed = true;
            // Unlike the other totals, this one keeps fractions, because it is formatted by
            // FormatUtils.formatNumber instead of going through intValue.
            appendLabelValue(context, ResourceStore.getString(context, (short) 69), FormatUtils.formatNumber(distance.doubleValue(), NumberUtils.getDecimals(ratio)));
        }
    }

    public void appendFares(Context context, Double totalFixed, Double waitMinutes, Double waitStep, Double minuteCount, Double minuteRate, FareCalculator minuteCalculator, Double secondCount, Double secondRate, FareCalculator secondCalculator, Double totalSeconds)
    {
        // When the wait time equals one wait step and the fixed total is nonzero, a single line
        // with totalSeconds replaces the minute and second breakdown. Only the Doubles read on the
        // chosen branch must be non-null.
        if (NumberUtils.isEqual(waitMinutes.doubleValue(), waitStep.doubleValue()) && !NumberUtils.isZero(totalFixed.doubleValue()))
        {
            appendLine(context, ResourceStore.getString(context, (short) 73), totalSeconds.intValue());
        }
        else
        {
            // Each part is added only when its count is nonzero and is followed by a bracketed
            // rate row. Example: 5 minutes at rate 3 gives resource 74, " 5" and resource 60, then
            // "(3", resource 80, " * ", the step price, resource 60 and ")".
            if (!NumberUtils.isZero(minuteCount.doubleValue()))
            {
                appendLine(context, ResourceStore.getString(context, (short) 74), minuteCount.intValue());
                appendText(context, "(" + minuteRate.intValue() + ResourceStore.getString(context, (short) 80) + " * " + minuteCalculator.getStepPrice() + ResourceStore.getString(context, (short) 60) + ")");
            }
            if (!NumberUtils.isZero(secondCount.doubleValue()))
            {
                appendLine(context, ResourceStore.getString(context, (short) 75), secondCount.intValue());
                // Unlike the minute row, this step price goes through NumberUtils.formatStepPrice.
                appendText(context, "(" + secondRate.intValue() + ResourceStore.getString(context, (short) 80) + " * " + NumberUtils.formatStepPrice(secondCalculator.getStepPrice()) + ResourceStore.getString(context, (short) 60) + ")");
            }
        }
    }

    public void appendText(Context context, String text)
    {
        // The text is added as it is, with style 0 and without resource 60.
        appendRow(text, 0);
    }

    void appendLine(Context context, String prefix, int amount)
    {
        // Example: prefix "Sum" with amount 250 gives "Sum 250" followed by resource string 60.
        addRow(new PricingItem(prefix + " " + amount + ResourceStore.getString(context, (short) 60)));
    }

    public void appendAmount(Context context, String prefix, Double amount)
    {
        // Example: 99.9 prints as 99, because intValue truncates rather than rounds.
        appendLine(context, prefix + ": ", amount.intValue());
    }

    void appendLabelValue(Context context, String label, String value)
    {
        addRow(new PricingItem(label + " " + value + ResourceStore.getString(context, (short) 60)));
    }

    public void appendWaiting(Context context, String status, boolean showWait, Double sum, Double wait, Double total)
    {
        // With showWait, the sum line (resource 79) and the wait line (resource 71) come before
        // the total; a non-empty status always comes last.
        if (showWait)
        {
            appendLine(context, ResourceStore.getString(context, (short) 79), sum.intValue());
            appendLine(context, ResourceStore.getString(context, (short) 71), wait.intValue());
        }
        if (!printed)
        {
            printed = true;
            // A blank text row separates the breakdown from the total.
            appendText(context, " ");
            appendLine(context, ResourceStore.getString(context, (short) 69), total.intValue());
        }
        if (!FormatUtils.isEmpty(status))
        {
            appendText(context, status);
        }
    }

    public void appendRoute(Context context, Tariff tariff, FareResult routeBreakdown, Double min, Double roadDistance, Double duration, FareCalculator calculator, Double distance, Double pricePerUnit)
    {
        // The heading is always added. The single-line branch needs tariffInfo.fareWithExtra, distance
        // and min all equal, with min nonzero.
        appendText(context, ResourceStore.getString(context, (short) 72));
        // Example: fareWithExtra, distance and min all equal to 300 give a single resource-73 line
        // with the integer part of pricePerUnit in place of the road and segment rows.
        if (NumberUtils.isEqual(routeBreakdown.tariffInfo.fareWithExtra, min.doubleValue()) && !NumberUtils.isZero(min.doubleValue()) && NumberUtils.isEqual(distance.doubleValue(), min.doubleValue()))
        {
            appendLine(context, ResourceStore.getString(context, (short) 73), pricePerUnit.intValue());
        }
        else
        {
            boolean flag = false;
            // A nonzero road distance gets its own DistancePricingItem row, and flag then adds a
            // blank row after the segment rows.
            if (!NumberUtils.isZero(roadDistance.doubleValue()))
            {                
                addRow(new DistancePricingItem(roadDistance.doubleValue(), duration.doubleValue(), calculator));
                flag = true;
            }
            if (routeBreakdown.items != null)
            {
                // A single segment gets one row with the rounded distance, ride and idle totals
                // whether or not it moved.
                if (routeBreakdown.items.size() == 1)
                {
                    FareSegment segment = (FareSegment) routeBreakdown.items.get(0);                    
                    // The whole tariff.rateC value is passed here, while the multi-segment branch
                    // passes only its decimal count.
                    addRow(new SingleTariffPricingItem(tariff.payType, routeBreakdown.tariffInfo.distanceKm, routeBreakdown.tariffInfo.timeMinutes, routeBreakdown.tariffInfo.idleMinutes, segment.calculateFare(tariff), segment.schedule, tariff.rateC.doubleValue()));
                }
                else
                {
                    Enumeration enumeration = routeBreakdown.items.elements();
                    while (enumeration.hasMoreElements())
                    {
                        FareSegment segment = (FareSegment) enumeration.nextElement();
                        double d = segment.calculateFare(tariff);
                        // A segment without movement adds no row, although its fare is computed
                        // first.
                        if (segment.hasMovement())
                        {
                            addRow(new TariffPricingItem(tariff.getRouteName(segment.label), tariff.payType, tariff.rateA.doubleValue(), tariff.rateAType, tariff.rateB.doubleValue(), tariff.rateBType, segment.distanceMeters, segment.driveMillis, segment.idleMillis, d, segment.schedule, NumberUtils.getDecimals(tariff.rateC.doubleValue())));
                        }
                    }
                }
            }
            if (flag)
            {
                appendText(context, " ");
            }
        }
    }

    public void appendOptionalNote(Context context, boolean hasNote)
    {
        if (hasNote)
        {
            // Resource 70 is added as a row on its own, with no amount and no resource 60.
            lines.add(new PricingItem(ResourceStore.getString(context, (short) 70)));
        }
    }

    public void appendOptionalFares(Context context, boolean showFees, String status, boolean showWait, Double sum, Double wait, Double total)
    {
        // Works like appendWaiting, except that the sum line uses resource 70 instead of 79.
        if (showFees)
        {
            if (showWait)
            {
                appendLine(context, ResourceStore.getString(context, (short) 70), sum.intValue());
                appendLine(context, ResourceStore.getString(context, (short) 71), wait.intValue());
            }
            if (!printed)
            {
                printed = true;
                appendText(context, " ");
                appendLine(context, ResourceStore.getString(context, (short) 69), total.intValue());
            }
            if (!FormatUtils.isEmpty(status))
            {
                appendText(context, status);
            }
        }
        else if (!printed)
        {
            // Without fees, the total row shows sum rather than total and is built as plain text;
            // wait, total and status are ignored.
            printed = true;
            appendText(context, " ");
            appendText(context, ResourceStore.getString(context, (short) 69) + " " + sum.intValue() + ResourceStore.getString(context, (short) 60));
        }
    }

    public void appendRow(String text, int style)
    {
        // style is passed to the row as given; appendText always passes 0.
        lines.add(new PricingItem(text, style));
    }

    void addRow(PricingItem row)
    {
        lines.add(row);
    }

    /**
     * appendMarkedAmount, appendMarkedValue and appendMarkedFare produce identical rows: "(*)"
     * before the text, a colon, then the integer part of the value and resource 60.
     */
    public void appendMarkedAmount(Context context, String text, Double value)
    {
        appendLine(context, "(*)" + text + ": ", value.intValue());
    }

    public void appendMarkedValue(Context context, String text, Double value)
    {
        appendLine(context, "(*)" + text + ": ", value.intValue());
    }

    public void appendMarkedFare(Context context, String text, Double fare)
    {
        appendLine(context, "(*)" + text + ": ", fare.intValue());
    }

    public void appendAmountLine(Context context, String label, Double amount)
    {
        // Gives the same row as appendAmount.
        appendLine(context, label + ": ", amount.intValue());
    }
}
