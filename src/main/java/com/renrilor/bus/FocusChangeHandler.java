/*
 * Switches the host's screen as the watched view gains or loses focus. On focus it shows the
 * search panel, stops the auto refresh and resets the selection and view state; when focus is lost
 * it hides the panel and shows the traffic button again.
 */
package com.renrilor.bus;

import android.view.View;

//** 포커스 변경 처리 */
class FocusChangeHandler implements View.OnFocusChangeListener {

	final StopSearchMapFragment host;

	FocusChangeHandler(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		//포커스 있음
		if (hasFocus)
		{
			//버튼 처리
			this.host.searchFrame.setVisibility(View.VISIBLE);
			this.host.trafficButton.setVisibility(View.GONE);

			//자동 갱신 정지
			if (this.host.handler != null)
			{
				this.host.handler.removeCallbacks(this.host.refreshRunnable);
				// handler is set to null after refreshRunnable is removed, so the null check above
				// skips this on later focus events.
				this.host.handler = null;
			}

			//변수 초기화
			this.host.followDefaultView = true;
			this.host.searchMode = 0;
			this.host.viewState = 0;
			this.host.selectedStop = null;
			this.host.selectedIndex = -1;
			this.host.selectedRouteId = "";
			this.host.lastLocation = null;

			//목록 처리
			this.host.resultFrame.setVisibility(View.GONE);
		}
		else
		{
			//화면 정리
			this.host.searchFrame.setVisibility(View.GONE);
			this.host.trafficButton.setVisibility(View.VISIBLE);
		}
	}
}
