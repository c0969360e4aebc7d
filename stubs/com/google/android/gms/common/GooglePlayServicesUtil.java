// Stand-in for the Play services client class GooglePlayServicesUtil, which talks to the Play services app (not present here): it answers available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    /** ConnectionResult.SUCCESS */
    private static final int SUCCESS = 0;

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always reports success, whereas the real method checks the installed Play services app.
        return SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
