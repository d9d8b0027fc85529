/*
 * Periodic scheduler task for the map. Each run refreshes the route tracker, if there is one, and
 * sends a PacketType35 with the client id when that id is positive.
 */
package ru.calbeto.taxi.driver.fragments;

import ru.calbeto.event.ScheduledTask;
import ru.calbeto.taxi.driver.message.PacketType35;
import ru.calbeto.taxi.driver.service.ServiceBus;

class MapRefreshCallback implements ScheduledTask {

	final MapFragment owner;

	MapRefreshCallback(final MapFragment mapFragment) {
		this.owner = mapFragment;
	}

	@Override
	public boolean isDone() {
		// It never reports done, so it keeps running until the fragment unregisters it.
		return false;
	}

	@Override
	public int getPeriod() {
		return 10 * 1000;
	}

	@Override
	public void execute() {
		if (owner.routeTracker != null) {
			owner.routeTracker.update();
		}

		if (owner.clientId > 0) {
			ServiceBus.getInstance().send(new PacketType35(owner.clientId));
		}
	}
}
