// Stand-in for Google Play games services (a sign-in service that cannot be had here).
package com.google.android.gms.games;

public interface Player {
    String getPlayerId();
}
