/*
 * Selects the row of host.searchResults that holds host.selectedStop, gives the list focus, and
 * then clears selectedStop.
 */
package com.renrilor.bus;

//** 필터 포커스 선택 */
class SelectFilteredItemTask implements Runnable
{
	final StopSearchMapFragment host;
	
	SelectFilteredItemTask(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}

	@Override
	public void run()
	{
		// The lookup has to run before selectedStop is set to null below.
		this.host.resultList.setSelection(this.host.searchResults.indexOf(this.host.selectedStop));
		this.host.resultList.requestFocusFromTouch();
		this.host.selectedStop = null;
	}
}
