/*
 * Takes the first location in a location result, stores it as the host's selectedLatLng and passes
 * a camera update for it at DEFAULT_ZOOM to host.map.a, then passes the host's locationCallback to
 * host.fusedLocationClient.a.
 */
package com.renrilor.bus;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Iterator;

//** 위치정보 수신을 위한 콜백 */
class CenterOnLocationCallback extends LocationCallback
{

	final StopSearchMapFragment host;

	CenterOnLocationCallback(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void onLocationResult(LocationResult locationResult)
	{
		if (locationResult != null)
		{
			Location pos;
			for (Iterator<Location> iterator = locationResult.getLocations().iterator(); iterator.hasNext();)
			{
				pos = iterator.next();

				//해당위치 지정
				this.host.selectedLatLng = new LatLng(pos.getLatitude(), pos.getLongitude());
				this.host.map.a(CameraUpdateFactory.newLatLngZoom(this.host.selectedLatLng, StopSearchMapFragment.DEFAULT_ZOOM));

				//업데이트 해제
				this.host.fusedLocationClient.a(this.host.locationCallback);
				// Only the first location in the list is used, and a null result does nothing.
				break;
			}
		}
	}
};
