/*
 * Runs the order journal's sendNow on a separate thread and logs anything it throws, so a failure
 * does not end the thread unrecorded.
 */
package ru.calbeto.taxi.driver.app.order;

import ru.calbeto.taxi.driver.util.ErrorLog;

class CheckAndSendThread extends Thread
{
	final OrderJournal owner;

	CheckAndSendThread(OrderJournal owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		try
		{
			owner.sendNow();
		}
		catch (Throwable th)
		{
			ErrorLog.log("CheckAndSendAsync", th);
		}
	}
}
