/*
 * A base reading with a type code, start and end times, display text and a running mean of added
 * samples. The protected constructor stamps both times with the server-adjusted clock, so they
 * start out equal. It is the only path that creates history.
 */
package ru.calbeto.taxi.driver.ui.gauge;

import java.util.Enumeration;
import java.util.Vector;

import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.ServerConfig;

public class Reading {

	private byte type = 0;
	double average = 0;

	public long startTime = 0;
	public long endTime = 0;

	public double value;
	public Double source;
	
	public boolean ready;
	public String text;
	public  double scale;
	public double capacity;

	Vector history;

	public long getElapsed() {
		return 0;
	}

	public Reading() {

	}

	public byte getType() {
		return type;
	}

	protected Reading(byte kind, double s, int c) {
		type = kind;
		value = 0;

		source = AppConfig.defaultSource;

		startTime = ServerConfig.getInstance().getAdjustedTime();
		endTime = startTime;
		ready = false;
		text = "0.0";
		scale = s;
		capacity = c;
		history = new Vector();

	}

	/**
	 * Keeps every sample and returns the mean over all of them; for example, samples 2 and 4 give
	 * 3. Requires the history created by the protected constructor.
	 */
	public double addSample(double val) {
		double result = 0;

		history.addElement(val);

		Enumeration e = history.elements();
		double summ = 0;
		while (e.hasMoreElements()) {
			summ += ((Double)e.nextElement()).doubleValue();
		}

		if (history.size()!= 0) result = summ / history.size();
		average = result;
		return average;
	}
	
   public void setType(byte t){
		type = t;
	}

}
