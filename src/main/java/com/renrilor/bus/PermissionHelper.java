/*
 * Static helpers for runtime permissions. findDenied lists the permissions not yet granted,
 * requestPermissions asks only for those, and allGranted reads the result array handed back to an
 * activity's onRequestPermissionsResult. Below Android M every permission is treated as granted.
 */
package com.renrilor.bus;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper extends Activity {
    /**
     * Returns true when nothing needs asking. When a request is sent it returns false and the
     * outcome arrives later under requestCode; an exception while requesting also gives false.
     */
    public static boolean requestPermissions(Activity activity, int requestCode, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] deniedPermissions = findDenied(activity, permissions);
        boolean granted = false;
        try {
            if (deniedPermissions.length > 0) {
                ActivityCompat.requestPermissions(activity, deniedPermissions, requestCode);
            } else {
                granted = true;
            }
            return granted;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An empty array, as from a cancelled request, counts as denied.
     */
    public static boolean allGranted(int[] grantResults) {
        if (grantResults.length < 1) {
            return false;
        }
        // A single entry other than PERMISSION_GRANTED fails the whole set, e.g. {GRANTED, DENIED}
        // gives false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String[] findDenied(Context context, String... permissions) {
        List<String> deniedList = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return deniedList.toArray(new String[0]);
        }
        if (context == null) {
            return deniedList.toArray(new String[1]);
        }
        try {
            for (String permission : permissions) {
                if (b.g.a.a_2.a(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedList.add(permission);
                }
            }
        } catch (Exception e) {
            deniedList.add("");
        }
        return deniedList.toArray(new String[deniedList.size()]);
    }
}
