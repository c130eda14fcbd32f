/*
 * Restarts the activity's search with type 3 and the activity's resultCode, passing no keyword,
 * location or stop code.
 */
package com.renrilor.bus;

class LocationSearchRunnable  implements Runnable {
    final LocationResultActivity activity;
    LocationSearchRunnable(LocationResultActivity activity){
        this.activity = activity;
    }
    @Override
    public void run(){
        this.activity.startSearch(3, null, null, null, this.activity.resultCode);
    }
}
