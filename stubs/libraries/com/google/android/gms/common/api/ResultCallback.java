// Stand-in for Google Play services (a sign-in service that cannot be had here).
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
