/*
 * Selects the list row at the host's selectedIndex, then clears selectedIndex to -1 and
 * selectedRouteId to empty.
 */
package com.renrilor.bus;

//** 선택 상태 초기화 */
class ResetPendingSelectionTask implements Runnable {

	final StopSearchMapFragment host;
	
	ResetPendingSelectionTask(StopSearchMapFragment fragment) {
		this.host = fragment;
	}
	
	@Override
	public void run() {
		// The index is used here, before it is reset below.
		this.host.resultList.setSelection(this.host.selectedIndex);
		this.host.resultList.requestFocusFromTouch();
		this.host.selectedIndex = -1;
		this.host.selectedRouteId = "";
	}
}
