package ru.calbeto.taxi.driver.activity;

import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.ui.RangeItem;

class CustomizingItemList extends Vector {
	final ActivityCustomizing customizing;

	CustomizingItemList(ActivityCustomizing customizing) {
		super();
		this.customizing = customizing;

		// The list always starts with exactly one range item, seeded from the shared server
		// config's table83Hash.
		add(new RangeItem(83,
				ServerConfig.getInstance().table83Hash));

	}
}
