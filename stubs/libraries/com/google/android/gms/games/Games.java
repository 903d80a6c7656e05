// Stand-in for Google Play games services (a sign-in service that cannot be had here): the entry
// points, backed by the in-memory leaderboards and achievements of the signed-in local player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.LocalLeaderboards;

public final class Games {
    public static final Api<GamesOptions> API = new Api<>("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");
    public static final Leaderboards Leaderboards = new LocalLeaderboards();
    public static final Achievements Achievements = new Achievements();

    public static final class GamesOptions {
    }
}
