package com.renrilor.bus;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * OK of the "need version update" dialog: opens this app's page in the store and closes the
 * launcher, which cannot go on with the old version.
 */
class UpdateRequiredListener implements DialogInterface.OnClickListener {
    final LauncherActivity launcher;

    UpdateRequiredListener(LauncherActivity launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        launcher.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + launcher.getPackageName())));
        launcher.finish();
    }
}
