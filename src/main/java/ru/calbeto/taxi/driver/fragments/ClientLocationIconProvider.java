package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

class ClientLocationIconProvider implements org.osmdroid.b_2 {
	final MapFragment owner;
	int iconRes;

	ClientLocationIconProvider(final MapFragment mapFragment) {
		this.owner = mapFragment;
		iconRes = R.drawable.ic_client_location;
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
