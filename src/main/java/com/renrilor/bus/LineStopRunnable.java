/*
 * Re-runs the stop search for the row saved in selectedIndex. It sets searchType 6, then calls
 * search type 4 with that row's stopCd and lineCode, the same call the item-click handler makes,
 * so selectedIndex must already be set.
 */
package com.renrilor.bus;

import org.json.JSONObject;

class LineStopRunnable implements Runnable{
    final LineResultActivity activity;
    LineStopRunnable(LineResultActivity activity){
        this.activity = activity;
    }
    @Override
    public void run(){
        this.activity.searchType = 6;
        try {
            JSONObject select = this.activity.mainData.getJSONObject(this.activity.selectedIndex);
            this.activity.search(4, null, null, select.getString("stopCd"), this.activity.lineCode);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
