// Stand-in for Google Play games services (a sign-in service that cannot be had here): one
// player's score on a leaderboard page.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {
    private final String rank;
    private final long score;
    private final String holderName;
    private final Player holder;
    private final long timestamp;

    LeaderboardScore(String rank, long score, String holderName, Player holder, long timestamp) {
        this.rank = rank;
        this.score = score;
        this.holderName = holderName;
        this.holder = holder;
        this.timestamp = timestamp;
    }

    long rawScore() {
        return score;
    }

    LeaderboardScore ranked(int rankNumber) {
        return new LeaderboardScore(String.valueOf(rankNumber), score, holderName, holder, timestamp);
    }

    public String getDisplayRank() {
        return rank;
    }

    /**
     * Shows the raw score with US digit grouping, 1234567 as "1,234,567"; the service formats it
     * by the leaderboard's own settings.
     */
    public String getDisplayScore() {
        return String.format(java.util.Locale.US, "%,d", score);
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public Player getScoreHolder() {
        return holder;
    }

    public long getTimestampMillis() {
        return timestamp;
    }
}
