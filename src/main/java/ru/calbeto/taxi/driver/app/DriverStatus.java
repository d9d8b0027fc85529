/*
 * Holds one driver status entry: label, code, count, distance and the enabled and valid flags.
 */
package ru.calbeto.taxi.driver.app;

public class DriverStatus {

	public boolean enabled;

	public int code;
	public String label;
	public int count;
	public double distance;
	public boolean valid;

	public DriverStatus(boolean enabled, int code, String label, int count,
			double distance, boolean checkValid) {
		super();
		this.enabled = enabled;
		this.code = code;
		this.label = label;
		this.count = count;
		this.distance = distance;
		// Valid only when checkValid is set and distance is zero or more; for example, distance -1
		// gives false even with checkValid true.
		this.valid = checkValid && !(distance < 0);
	}

}
