/*
 * Selects the list row at the host's selectedIndex, then resets selectedIndex to -1 and
 * selectedRouteId to empty.
 */
package com.renrilor.bus;

//** 선택 상태 초기화 */
class ClearPendingSelectionTask implements Runnable {

	final StopSearchMapFragment host;
	
	ClearPendingSelectionTask(StopSearchMapFragment fragment) {
		this.host = fragment;
	}
	
	@Override
	public void run() {
		// The index is read here, before it is set to -1 below.
		this.host.resultList.setSelection(this.host.selectedIndex);
		this.host.resultList.requestFocusFromTouch();
		this.host.selectedIndex = -1;
		this.host.selectedRouteId = "";
	}
}
