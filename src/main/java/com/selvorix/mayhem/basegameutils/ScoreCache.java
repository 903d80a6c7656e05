/*
 * Turns a leaderboard score load into an array of LeaderboardEntry objects held in one static
 * field shared by every instance. onResult replaces the array on each callback, clear drops it,
 * and getScores returns that same array, which is null before a successful load and after clear.
 */
package com.selvorix.mayhem.basegameutils;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

/**
 * Keeps the last loaded page of leaderboard scores.
 */
public final class ScoreCache implements ResultCallback {

	private static LeaderboardEntry[] entries = null;

	@Override
	public final void onResult(Result result) {
		Leaderboards.LoadScoresResult r = (Leaderboards.LoadScoresResult) result;
		LeaderboardScore score;
		String message = "result: " + r.getStatus().getStatusCode();
		LeaderboardEntry[] loaded = null;
		// Any status other than STATUS_OK leaves loaded null, so a failed load also wipes the
		// earlier entries.
		if (r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
			LeaderboardScoreBuffer scores = r.getScores();
			int count = scores.getCount();
			loaded = new LeaderboardEntry[count];
			for (int i = 0; i < count; i++) {
				score = scores.get(i);
				message = "rank " + score.getDisplayRank() + " score "
						+ score.getDisplayScore() + " name "
						+ score.getScoreHolderDisplayName().replaceAll("\\W", "") + " id "
						+ score.getScoreHolder().getPlayerId();
				// Names lose every non-word character and scores lose whitespace, so "Jo Doe!"
				// becomes "JoDoe"; an empty name is then built from the score minus its last
				// character, so score "42" gives "Player4".
				loaded[i] = new LeaderboardEntry(score.getDisplayRank(),
						score.getDisplayScore().replaceAll("\\s", ""), score
								.getScoreHolderDisplayName().replaceAll("\\W", ""));
				// players without a usable display name get a generated one
				if (loaded[i].name.length() == 0 && loaded[i].score.length() != 0)
					loaded[i].name = "Player" + loaded[i].score.substring(0,loaded[i].score.length() - 1);
				
			}
			// The buffer is closed only after the loop has read every score from it.
			scores.close();
		}
		entries = loaded;
	}

	public static void clear() {
		entries = null;
	}

	public static LeaderboardEntry[] getScores() {
		return entries;
	}
}
