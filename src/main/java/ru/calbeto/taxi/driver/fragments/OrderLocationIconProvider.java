package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

class OrderLocationIconProvider implements org.osmdroid.b_2 {
	final MapFragment owner;
	int iconRes;

	OrderLocationIconProvider(final MapFragment mapFragment) {
		this.owner = mapFragment;
		iconRes = R.drawable.ic_order_location;
	}

	@Override
	public float a() {
		return owner.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap a(org.osmdroid.c_2 mapTile) {
		return BitmapFactory.decodeResource(owner.getResources(), iconRes);
	}
}
