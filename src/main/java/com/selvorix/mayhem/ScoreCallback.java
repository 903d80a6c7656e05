/*
 * Handles the result of a leaderboard score submission and, when the games service reports
 * STATUS_OK, opens the top-scores view through MainActivity.showTopScores; other status codes lead
 * to nothing.
 */
package com.selvorix.mayhem;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.Leaderboards;

final class ScoreCallback implements ResultCallback {
	
    ScoreCallback() {
    }

    @Override
	public final void onResult(Result result) {
        Leaderboards.SubmitScoreResult submitScoreResult = (Leaderboards.SubmitScoreResult) result;
        new StringBuilder("result: ").append(submitScoreResult.getStatus().getStatusCode());
        if (submitScoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
            MainActivity.showTopScores();
        }
    }
}
