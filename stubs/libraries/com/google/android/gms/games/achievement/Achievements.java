// Stand-in for Google Play games services (a sign-in service that cannot be had here): keeps the
// achievements the local player unlocked, in memory.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Achievements {
    public final Set<String> unlocked = new LinkedHashSet<>();

    public void unlock(GoogleApiClient client, String id) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        unlocked.add(id);
    }
}
