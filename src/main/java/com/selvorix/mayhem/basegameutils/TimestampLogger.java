/*
 * Handles a leaderboard score load by taking the timestamp of the first returned score as
 * LevelGenerator.clockMillis. It also builds two Los Angeles time calendars, one for now and one
 * for that timestamp, and passes both to LevelGenerator.endOfWeek. An OK result with no scores
 * calls MainActivity.submitDefaultScore instead, and a result with any other status changes
 * nothing.
 */
package com.selvorix.mayhem.basegameutils;

import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.level.LevelGenerator;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Takes the timestamp of the first loaded leaderboard score as the game clock.
 */
public final class TimestampLogger implements ResultCallback {
	
	@Override
	public final void onResult(Result result) {
		Leaderboards.LoadScoresResult r = (Leaderboards.LoadScoresResult) result;
		LeaderboardScore score;
		String message = "result: " + r.getStatus().getStatusCode();
		if (r.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
			LeaderboardScoreBuffer scores = r.getScores();
			int count = scores.getCount();
			if (count > 0) {
				score = scores.get(0);
				// The clock is set from the score's timestamp in milliseconds before any of the
				// calendar work below.
				LevelGenerator.clockMillis = score.getTimestampMillis();
				message = "timeStamp: " + score.getTimestampMillis();
				TimeZone timeZonePST = TimeZone.getTimeZone("America/Los_Angeles");
			    SimpleDateFormat dateTimeFormatterUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    dateTimeFormatterUS.setTimeZone(timeZonePST);
			    // cal1 keeps the current time, while cal3 is moved to the score's timestamp on the
			    // next line; both use the US locale.
			    Calendar cal1 = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"), Locale.US);
			    Calendar cal3 = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"), Locale.US);
			    cal3.setTimeInMillis(score.getTimestampMillis());
			    message = dateTimeFormatterUS.getTimeZone().getDisplayName() + " " + dateTimeFormatterUS.format(cal1.getTime()) + " long " + cal1.getTime().getTime();
			    message = dateTimeFormatterUS.getTimeZone().getDisplayName() + " " + dateTimeFormatterUS.format(cal3.getTime()) + " long " + cal3.getTime().getTime();
			    LevelGenerator.endOfWeek(cal1);
				LevelGenerator.endOfWeek(cal3);
			    message =  dateTimeFormatterUS.getTimeZone().getDisplayName() + " " + dateTimeFormatterUS.format(cal1.getTime()) + " long " + cal1.getTime().getTime();
			    message = dateTimeFormatterUS.getTimeZone().getDisplayName() + " " + dateTimeFormatterUS.format(cal3.getTime()) + " long " + cal3.getTime().getTime();
			} else {
				// An empty leaderboard gets a default score submitted, and the clock is not set.
				MainActivity.submitDefaultScore();
			}
			// The buffer is closed on both OK paths, after the first score has been read.
			scores.close();
		}
	}

	
}
