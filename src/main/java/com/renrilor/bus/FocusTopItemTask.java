/*
 * Puts the host's result list back on its top row and requests focus for it from touch mode when
 * run as a Runnable.
 */
package com.renrilor.bus;

//** 상위부분 선택 */
class FocusTopItemTask implements Runnable
{
    final StopSearchMapFragment host;

    FocusTopItemTask(StopSearchMapFragment fragment)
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
