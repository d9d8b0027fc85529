/*
 * A plain holder with public fields and no constructor, so until it is filled the flags are false,
 * the coordinates 0.0 and the references null.
 */
package ru.calbeto.taxi.driver.app.order;

/**
 * An order as taken, with what OrderState copies into TaxometerManager besides the order itself:
 * the dispatcher's phone and the two addresses' coordinates, each with a flag telling whether it
 * is known.
 */
public class OrderData
{
	public DriverOrder order;
	public String dispatcherPhone;
	public boolean deliveryFlag;
	public double deliveryLat;
	public double deliveryLon;
	public boolean pickupFlag;
	public double pickupLat;
	public double pickupLon;
}
