package com.renrilor.bus;

import com.google.android.gms.maps.model.LatLng;

//** 카메라 위치 변경 처리 */
class CameraIdleListener implements com.google.android.gms.maps.c_2.a_2 {

	final StopSearchMapFragment host;

	CameraIdleListener(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void i()
	{
		//현재 위치 처리
		float zoom = this.host.map.b().b;
		// When followDefaultView is off, this idle event only turns it back on and drops
		// lastLocation, so stops reload on the next idle.
		if (this.host.followDefaultView)
		{
			// Below zoom 15, markers are cleared instead of nearby stops being loaded.
			if (zoom < 15.0f)
			{
				//원거리 표시시 마크 클리어
				this.host.clearMarkers();
			}
			else
			{
				//마커가 없으면 위치 초기화
				if (this.host.markers.size() <= 0) {
					this.host.lastLocation = null;
				}

				//카메라 센터 확인
				LatLng point = this.host.map.b().a;
				this.host.updateNearbyStops(point);
			}
		}
		else
		{
			//사용자 스크롤시 처리
			this.host.followDefaultView = true;
			this.host.lastLocation = null;
		}
	}
}
