/*
 * Checks how TaxometerManager.calculateCost combines the taximeter total, the late cost, the order
 * services, the rebate, the order discount, rounding, the minimum price and a manual price set by
 * the driver. Each test sets the fields and setters on the singleton, then reads both the total
 * and the stored discount amounts.
 */
package ru.calbeto.taxi.driver.app.order;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaxometerManagerTest {

	static TaxometerManager manager() {
		// initialize is called with the application and two nulls; the order id is set before any
		// cost is computed.
		TaxometerManager.initialize(RuntimeEnvironment.getApplication(), null, null);
		TaxometerManager tm = TaxometerManager.getInstance();
		tm.setOrderId("42");
		return tm;
	}

	@Test
	public void totalAddsServicesThenTakesRebateAndOrderDiscountThenRounds() {
		TaxometerManager tm = manager();
		tm.taxometerTotal = 400.0;
		tm.lateCost = 50.0;
		tm.addOrderService(new FixedTariffItem(1, "Багаж", 100.0, false));
		// 10% of taximeter + services (500, late cost left out) = 50
		tm.setRebate((byte) 1, 10.0, "Акция");
		// the order discount rule is negated: -10% of 500 = -50
		tm.setOrderDiscount(new TariffRule(-1, "Скидка", (byte) 3, TariffRule.TYPE_PERCENT, 10.0, true));
		tm.setRoundingStep(100.0);
		tm.setRoundingMode((byte) 1);
		// 400 + 100 − 50 − 50 + 50 (late cost) = 450, which the step of 100 with mode 1 takes to
		// 500.
		assertEquals(500.0, tm.calculateCost(), 1e-9);
		assertEquals(-50.0, tm.orderDiscountAmount, 1e-9);

		// A minimum above the total is the floor.
		tm.setPrices(800.0, 700.0);
		// The second argument of setPrices acts as the minimum here: 700 is above the 500 total,
		// so 700 is returned.
		assertEquals(700.0, tm.calculateCost(), 1e-9);
	}

	@Test
	public void manualPriceReplacesTheTotalAndTheDiscountIsCappedByIt() {
		TaxometerManager tm = manager();
		tm.taxometerTotal = 400.0;
		tm.setDiscount("Выигрыш", TariffKind.KIND_FIRST, 10.0, true, 0);
		// The manual price is kept on the OrderJournal singleton, not on the manager.
		OrderJournal.getInstance().setDriverSetCostManual(true);
		OrderJournal.getInstance().setDriverManualCost(300.0);
		assertEquals(300.0, tm.calculateCost(), 1e-9);
		// The 10% discount is taken from the manual 300 rather than from the 400 taximeter total.
		assertEquals(30.0, tm.discountAmount, 1e-9);

		tm.setDiscount("Выигрыш", TariffKind.KIND_SECOND, 500.0, true, 0);
		tm.calculateCost();
		// A fixed discount of 500 is cut down to the 300 price.
		assertEquals(300.0, tm.discountAmount, 1e-9);
	}
}
