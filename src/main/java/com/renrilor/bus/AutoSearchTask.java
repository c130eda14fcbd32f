package com.renrilor.bus;

//** 자동 검색 */
class AutoSearchTask implements Runnable
{
	final StopSearchMapFragment host;

    AutoSearchTask(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void run()
	{
		// Runs only while viewState is positive, and selectedStop must be set by then.
		// pendingRequest marks the call as a refresh.
		if (this.host.viewState > 0)
		{
			//갱신 요청을 활성화
			this.host.pendingRequest = true;

			//도착 정보를 요청
			this.host.requestArrivals(4, null, null,
					false, this.host.selectedStop.getCode(), null);
		}
	}
}
