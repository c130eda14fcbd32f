/*
 * Moves the host's result list selection to the first row and gives the list focus from touch.
 */
package com.renrilor.bus;

//** 포커스 제어 */
class FocusFirstEntryTask implements Runnable
{
	final StopSearchMapFragment host;
	
	FocusFirstEntryTask(StopSearchMapFragment fragment)
	{
		this.host = fragment;
	}
	
	@Override
	public void run()
	{
		this.host.resultList.setSelection(0);
		this.host.resultList.requestFocusFromTouch();
	}
}
