// Stand-in for Google Play games services (a sign-in service that cannot be had here).
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
