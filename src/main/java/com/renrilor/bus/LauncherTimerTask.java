/*
 * Ends the launcher's splash delay. It runs on the Timer's own thread, cancels that timer, clears
 * splashShowing and lets proceedIfReady decide whether to move on.
 */
package com.renrilor.bus;

import java.util.TimerTask;

class LauncherTimerTask extends TimerTask {
    final LauncherActivity launcher;
    LauncherTimerTask(LauncherActivity launcher){
        this.launcher = launcher;
    }
    @Override
    public void run(){
        this.launcher.timer.cancel();
        this.launcher.splashShowing = false;
        this.launcher.proceedIfReady();
    }
}
