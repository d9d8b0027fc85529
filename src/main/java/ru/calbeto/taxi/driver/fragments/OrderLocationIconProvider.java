/*
 * Resource proxy for the overlay that draws the order marker: whatever bitmap the overlay asks
 * for, it decodes the fixed order-location drawable from the fragment's resources.
 */
package ru.calbeto.taxi.driver.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.calbeto.taxi.driver.maxima.org505.disp2.R;

class OrderLocationIconProvider extends org.osmdroid.DefaultResourceProxyImpl {
	final MapFragment owner;
	int iconRes;

	OrderLocationIconProvider(final MapFragment mapFragment) {
		// The activity is taken from the fragment here, so the fragment must already be attached.
		super(mapFragment.getActivity());
		this.owner = mapFragment;
		iconRes = R.drawable.ic_order_location;
	}

	@Override
	public float getDisplayMetricsDensity() {
		return owner.getResources().getDisplayMetrics().density;
	}

	@Override
	public Bitmap getBitmap(org.osmdroid.ResourceProxy.bitmap mapTile) {
		// The requested bitmap id is ignored, and the drawable is decoded again on every call.
		return BitmapFactory.decodeResource(owner.getResources(), iconRes);
	}
}
