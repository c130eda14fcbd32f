/*
 * When a dialog button is pressed, opens the system location source settings screen through the
 * host's startActivity; the dialog and the button index are not read.
 */
package com.renrilor.bus;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

//** 위치 설정 처리 */
class LocationSettingsListener implements DialogInterface.OnClickListener {

	final StopSearchMapFragment host;

	LocationSettingsListener(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		//위치 설정 화면 열기
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		this.host.startActivity(intent);
	}
}
