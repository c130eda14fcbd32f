/*
 * Handles a tap on a row of the line result list. After the activity's debounce and searching
 * guards pass, it stops any pending refresh and starts a stop search of type 4 for that row's
 * stopCd on the activity's lineCode.
 */
package com.renrilor.bus;

import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

class LineResultItemClickListener implements android.widget.AdapterView.OnItemClickListener {
    final LineResultActivity activity;

    LineResultItemClickListener(LineResultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Uses the activity's lastClickTime, so taps less than 300 ms apart are dropped.
        if ((System.currentTimeMillis() - this.activity.lastClickTime) < 300) {
            return;
        }
        this.activity.lastClickTime = System.currentTimeMillis();
        if (this.activity.searching) return;
        // Removes the pending refreshRunnable and drops the handler, so no refresh fires during
        // the new search.
        if (this.activity.mHandler != null) {
            this.activity.mHandler.removeCallbacks(this.activity.refreshRunnable);
            this.activity.mHandler = null;
        }
        this.activity.searchType = 6;
        // The tapped position indexes mainData directly, so the list rows must follow mainData
        // order. A bad index or a row without stopCd throws and is only printed.
        this.activity.selectedIndex = i;
        try {
            JSONObject select = this.activity.mainData.getJSONObject(this.activity.selectedIndex);
            this.activity.search(4, null, null, select.getString("stopCd"), this.activity.lineCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
