/*
 * Receives a leaderboard score submission result and reads its status code without acting on it,
 * so nothing follows a submission that uses this callback.
 */
package com.selvorix.mayhem;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.leaderboard.Leaderboards;

final class ScoreLogger implements ResultCallback {
	
    ScoreLogger() {
    }

    @Override
	public final void onResult(Result result) {
        Leaderboards.SubmitScoreResult score = (Leaderboards.SubmitScoreResult) result;
        new StringBuilder("result: ").append(score.getStatus().getStatusCode());
        score.getStatus().getStatusCode();
    }
}
