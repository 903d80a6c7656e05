// Stand-in for Google Play services (a sign-in service that cannot be had here): the outcome of a
// failed connection; a resolution opens the sign-in screen for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final String ACTION_RESOLVE = "com.google.android.gms.common.RESOLVE";
    private final int errorCode;
    private final boolean resolvable;

    public ConnectionResult(int errorCode, boolean resolvable) {
        this.errorCode = errorCode;
        this.resolvable = resolvable;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolvable;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!resolvable) {
            throw new IntentSender.SendIntentException("no resolution");
        }
        // This opens a fixed action. The real one sends the result's PendingIntent through the
        // activity.
        activity.startActivityForResult(new Intent(ACTION_RESOLVE), requestCode);
    }
}
