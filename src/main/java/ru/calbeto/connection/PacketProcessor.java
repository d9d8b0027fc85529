package ru.calbeto.connection;

import java.util.Iterator;
import java.util.Vector;

import ru.calbeto.net.packet.Packet;
import ru.calbeto.net.packet.PacketException;
import ru.calbeto.taxi.driver.AppConfig;
import ru.calbeto.taxi.driver.util.ErrorLog;
import ru.calbeto.taxi.driver.util.Logger;

/**
 * Runs on its own thread, draining the channel's incoming queue and offering each packet to the
 * registered handlers in order.
 */
public class PacketProcessor implements Runnable {

	protected volatile boolean stopped = false;

	Object handlersLock =  new Object();
	Vector handlers = new Vector();
	
	/**
	 * Static and shared by every instance; stop() interrupts whatever thread is stored here.
	 */
	static volatile Thread processorThread;
	
	protected ErrorHandler errorHandler;
	
	protected SocketConnection channel;
	
	/**
	 * Static switch: while set, the first packet polled raises an exception, so that packet is
	 * dropped without reaching any handler.
	 */
	public static boolean disabled;

	Object waitLock = new Object();
	static Object stopLock = new Object();
	
	public PacketProcessor(SocketConnection channel, ErrorHandler errorHandler) {
		this.channel = channel;
		this.errorHandler = errorHandler;
	}
	
	public void stop() {
		stopped = true;
		// будим и убиваем поток
		synchronized (stopLock) {
			if(processorThread != null)
				processorThread.interrupt();
		}
	}
	
	/**
	 * Duplicates are ignored, so a handler added twice still sees each packet only once.
	 */
	public void addHandler(PacketHandler handler) {
		synchronized (handlersLock) {
			if(!handlers.contains(handler))
				handlers.add(handler);
		}
	}

	@Override
	public void run() {
		
		if (AppConfig.isDebug()) {
			Logger.logDebug("\u0417\u0430\u043f\u0443\u0441\u043a\u0430\u0435\u043c AppPacketProcessor");
		}
		
		while(!stopped) {
			try {
				// Copy taken under the lock so the idle check and the dispatch below do not hold
				// handlersLock while addHandler may change the list.
				Vector currentHandlers = new Vector();
				synchronized (handlersLock) {
					for(Iterator it = handlers.iterator(); it.hasNext();) {
						currentHandlers.add((PacketHandler)it.next());
					}
				}
				
				// Idle only when there are no handlers and nothing is queued; the wait is capped
				// at 500 ms so the stopped flag gets rechecked.
				if(currentHandlers.size() == 0 && channel.queueSize() == 0) {
					// Нет списка обработчиков, ничего не делаем и ждём
					// Нам здесь нечего делать без обработчиков	
					try {
						synchronized (waitLock) {
							waitLock.wait(500);	
						}
					} catch (InterruptedException e) {
						// An interrupt from stop() goes straight back to the loop condition.
						continue;
					}
				}

				while(channel.queueSize() > 0) {
					// достаём первый пакет
					Packet packet = null;

					try {
						if (channel.queueSize() > 0) {
							packet = channel.pollPacket();
						}
					} catch (PacketException ex) {
						errorHandler.handleParseError(ex);
						packet = null;
					}

					// A parse error leaves packet null; skip it and keep draining the queue.
					if (packet == null) {

						Logger.logDebugIfEnabled("packet is null");

						continue;
					}

					// Если установлен флаг не обрабатываем пакет
					if(disabled) {
						// Leaves the drain loop; the outer catch logs it and the 500 ms sleep is
						// skipped for this pass.
						throw new Exception("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u0444\u043b\u0430\u0433 disable - \u043f\u0430\u043a\u0435\u0442 \u043d\u0435 \u043e\u0431\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u0435\u043c");
					}
					
					if (AppConfig.isDebug()) {
						Logger.logInfo("<~: " + packet.describe());
					}

					// Считаем пакет обработанным после первого обработчика
					//  принявшего этот пакет к обработке
					for(Iterator it = currentHandlers.iterator(); it.hasNext();)
						if(((PacketHandler)it.next()).handle(packet))
							break;

				} // пакетов больше нет
				
				// Pause between drain passes; an interrupt here is only logged, and the loop then
				// rechecks stopped.
				try {
					// спим 500 мс
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Logger.logException(e);
				}
			
			} catch (Throwable e) {
				// A failure in one pass never ends the thread; the loop runs until stopped is set.
				e.printStackTrace();

				if(channel == null) {
					errorHandler.handleError(e);
				}
				if (AppConfig.isDebug()) {
					ErrorLog.log("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0435 \u043f\u0430\u043a\u0435\u0442", e);
				}
			}
		}
	}
}
