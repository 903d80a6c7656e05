package com.selvorix.mayhem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.selvorix.mayhem.basegameutils.ScoreCache;
import com.selvorix.mayhem.engine.GameContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;
import java.util.Set;

/** Leaderboards and achievements at the end of a level, on the games services stand-in. */
public class LeaderboardTest extends ServicesTest {
    /**
     * The board's second sprite is the leaderboard button, and the intent it starts must carry
     * request code 69.
     */
    private IntentForResult leaderboardButton() {
        tap(game.sprites[1]);
        IntentForResult started = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(69, started.requestCode);
        return started;
    }

    @Test
    public void levelEndSubmitsTheScoreDrawsTheScoresAroundThePlayerAndOpensTheLeaderboard() {
        signInFromMenu();
        startRun(1);
        playFromIntro();
        // moveTimer holds the score that gets submitted, so 4321 goes to the all-time normal-mode
        // board grouped as "4,321".
        game.player.moveTimer.setValue(4321);
        clearLevel();
        assertEquals(List.of("4,321"), submitted(R.string.leaderboard_normal_mode,
                LeaderboardVariant.TIME_SPAN_ALL_TIME));
        countBoard();
        // The loaded page's first row is the local player, drawn as rank and name, "1
        // LocalPlayer", beside the score.
        assertEquals("LocalPlayer", ScoreCache.getScores()[0].name);
        List<String> drawn = texts(game);
        assertTrue(drawn.toString(), drawn.contains("1 LocalPlayer") && drawn.contains("4,321"));

        IntentForResult leaderboard = leaderboardButton();
        assertEquals("leaderboard_normal_mode", leaderboard.intent.getStringExtra("leaderboard_id"));
        // The all-time board opens without a time_span extra, while the survival board below
        // carries the weekly span.
        assertFalse(leaderboard.intent.hasExtra("time_span"));
    }

    @Test
    public void survivalEndUsesTheWeeklySurvivalLeaderboard() {
        signInFromMenu();
        startSurvival();
        game.player.moveTimer.setValue(500);
        loseLastLife();
        assertEquals("500", submitted(R.string.leaderboard_survival_mode,
                LeaderboardVariant.TIME_SPAN_WEEKLY).get(0));
        countBoard();
        assertEquals("500", ScoreCache.getScores()[0].score);

        IntentForResult leaderboard = leaderboardButton();
        assertEquals("leaderboard_survival_mode", leaderboard.intent.getStringExtra("leaderboard_id"));
        assertEquals(LeaderboardVariant.TIME_SPAN_WEEKLY, leaderboard.intent.getIntExtra("time_span", -1));
    }

    @Test
    public void signedOutBoardOffersSignInAndThenRequestsTheLeaderboard() {
        // The restart under false brings up the board signed out, offering sign-in in place of
        // scores.
        restart(false);
        startRun(0);
        playFromIntro();
        clearLevel();
        countBoard();
        assertTrue(texts(game).contains("Sign in with Google"));
        // The tap at the screen's horizontal centre, at height 84, lands on the sign-in text.
        tapAt(GameContext.screenWidth / 2, 84);
        assertTrue(waitUntil(MainActivity::isSignedIn, 500));
        // Right after signing in no page is cached yet, so the board shows the request text.
        assertNull(ScoreCache.getScores());
        List<String> drawn = texts(game);
        assertTrue(drawn.toString(), drawn.contains("Requesting leaderboard..."));
        assertFalse(drawn.contains("Sign in with Google"));
    }

    @Test
    public void clearingLevel42UnlocksBabyStepsAndTheDifficultysAchievement() {
        signInFromMenu();
        startRun(2);
        playFromIntro();
        // Setting the level counter to 42 on difficulty 2 unlocks the level achievement and only
        // that difficulty's own achievement.
        game.rng.setValue(42);
        clearLevel();
        Set<String> unlocked = Games.Achievements.unlocked;
        assertTrue(unlocked.contains("achievement_baby_steps"));
        assertTrue(unlocked.contains("achievement_hardcore_bomber"));
        assertFalse(unlocked.contains("achievement_novice_bomber"));
        assertFalse(unlocked.contains("achievement_real_bomber"));
    }

    @Test
    public void gameOverUnlocksDontGiveUp() {
        signInFromMenu();
        startRun(0);
        playFromIntro();
        loseLastLife();
        assertTrue(Games.Achievements.unlocked.contains("achievement_dont_give_up"));
    }
}
