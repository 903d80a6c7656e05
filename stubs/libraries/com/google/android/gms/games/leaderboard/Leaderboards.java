// Stand-in for Google Play games services (a sign-in service that cannot be had here): the
// leaderboard calls the game makes.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Declares only the calls listed here; the service's interface also has others, such as
 * submitScore and loadMoreScores.
 */
public interface Leaderboards {
    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan);

    PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score);

    PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults);

    PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults);

    interface LoadScoresResult extends Result {
        LeaderboardScoreBuffer getScores();
    }

    interface SubmitScoreResult extends Result {
    }
}
