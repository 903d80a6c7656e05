package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.selvorix.mayhem.level.LevelGenerator;

import org.junit.Test;

import java.util.List;

/**
 * The one automatic sign-in of a process (engine.AutoSignIn); alone in its class, so its start is the
 * process's first.
 */
public class AutoSignInTest extends ServicesTest {
    @Test
    public void firstMenuStepSignsInOnceAndTheEmptyWeeklyBoardGetsTheDefaultScore() {
        // Nothing is tapped here: the first menu step of the process signs in and stores the flag
        // to connect on start.
        assertTrue(MainActivity.isSignedIn());
        assertTrue(signInPrefs().getBoolean("KEY_CONNECT_ON_START", false));
        // the weekly survival board was empty: it got the default score and gave no week clock
        List<String> board = submitted(R.string.leaderboard_survival_mode,
                LeaderboardVariant.TIME_SPAN_WEEKLY);
        assertEquals(1, board.size());
        int score = Integer.parseInt(board.get(0));
        // The default score lies in the range 10 up to, but not including, 110.
        assertTrue(score >= 10 && score < 110);
        assertEquals(0, LevelGenerator.clockMillis);

        // signed out from the games screen, the menu does not sign in again
        device.activity.onActivityResult(69, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        device.waitMs(1000);
        assertFalse(MainActivity.isSignedIn());
        // Main button 5 shows menu/main6 once signed out.
        assertTrue(button5Shows(6));
    }
}
