/*
 * Turns a metered amount into a fare: basePrice covers everything up to threshold, and each
 * stepLength units beyond it add stepPrice pro rata. NumberUtils.round is applied to the input
 * with roundStep and roundMode, and to a result beyond threshold with maxPrice and maxMode.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.util.NumberUtils;

public class FareCalculator {
    int threshold;
    double basePrice;
    double stepPrice;
    int stepLength;
    double roundStep;
    double maxPrice;
    byte roundMode;
    byte maxMode;

    public FareCalculator(int n, double baseP, double stepP, int stepLen, byte roundM, double roundS, byte maxM, double maxP) {
        this.threshold = n;
        this.basePrice = baseP;
        this.stepPrice = stepP;
        this.stepLength = stepLen;
        this.roundStep = roundS;
        this.maxPrice = maxP;
        this.roundMode = roundM;
        this.maxMode = maxM;
    }

    /**
     * A distance below 1e-5 in magnitude costs 0, not basePrice. Otherwise the distance is first
     * rounded with roundStep and roundMode. Up to threshold, the fare is basePrice, unrounded.
     */
    public double calcFare(double val) {
        double fare;
        if (Math.abs(val) < 1.0E-5D) {
            fare = 0.0D;
        } else {
            val = NumberUtils.round(val, this.roundStep, this.roundMode);
            fare = this.basePrice;
            // Worked case: threshold 2, basePrice 100, stepPrice 10, stepLength 1 and a rounded
            // value of 5 give 100 + 3 / 1 * 10 = 130 before the final rounding. stepLength must be
            // non-zero, since 0 makes the division infinite.
            if (Math.max(0.0D, val - (double) this.threshold) > 0.0D) {
                fare = Math.max(0.0D, val - (double) this.threshold);
                double price = this.stepPrice;
                int length = this.stepLength;
                fare = this.basePrice + fare / (double) length * price;
                fare = NumberUtils.round(fare, this.maxPrice, this.maxMode);
            }
        }

        return fare;
    }

    public final int getThreshold() {
        return this.threshold;
    }

    public final double getBasePrice() {
        return this.basePrice;
    }

    public final double getStepPrice() {
        return this.stepPrice;
    }

    final double getRoundStep() {
        return this.roundStep;
    }

    final byte getRoundMode() {
        return this.roundMode;
    }
}
