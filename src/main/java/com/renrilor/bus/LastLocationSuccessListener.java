/*
 * Receives a Location and, when it is not null, builds a camera update centred on it with the zoom
 * value read from host.map.b().b, then passes that update to host.map.a.
 */
package com.renrilor.bus;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

//** 조회 성공시 처리 */
class LastLocationSuccessListener implements c.b.a.a.i.g<Location> {

	final StopSearchMapFragment host;

	LastLocationSuccessListener(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void onSuccess(Location location)
	{
		//해당 위치로 이동
		if (location != null)
		{
			LatLng selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			float zoom = this.host.map.b().b;
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(selectedLatLng, zoom);
			this.host.map.a(cameraUpdate);
		}
	}
}
