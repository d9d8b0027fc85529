package ru.calbeto.taxi.driver.fragments;

import java.util.Vector;

import ru.calbeto.taxi.driver.ServerConfig;
import ru.calbeto.taxi.driver.ui.RangeItem;

class MenuItems extends Vector {

	final BaseCommandFragment owner;

	MenuItems(BaseCommandFragment owner) {
		super();
		this.owner = owner;
		// Always starts with one RangeItem built from the server's table83Hash.
		add(new RangeItem(83, ServerConfig.getInstance().table83Hash));
	}
	
}
