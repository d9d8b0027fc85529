/*
 * Runs MmsQueue.sendNextPart once on a worker thread, logging any exception instead of letting it
 * escape.
 */
package app.mms;

import ru.calbeto.taxi.driver.util.ErrorLog;

class MmsSendTask implements Runnable {
	final MmsQueue owner;
	
	MmsSendTask(MmsQueue owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			owner.sendNextPart();
		} catch(Exception e) {
			ErrorLog.log("Ошибка при отправке очередной части MMS", e);
		}
	}
}
