/*
 * Checks how GameHelper signs MainActivity in and out: the automatic attempt at start, the sign-in
 * button, failures with and without a resolution, cancelled resolutions, and a reconnect request
 * from the leaderboards screen. record wraps the helper's listener so every success or failure
 * reported to the activity is also added, in order, to reported. resolution and answer take the
 * next activity started for a result and send a result code back to it. Each test calls restart
 * first to choose whether a stored sign-in connects on start, and record after it, because the
 * helper belongs to the newly launched activity.
 */
package com.selvorix.mayhem.basegameutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.selvorix.mayhem.MainActivity;
import com.selvorix.mayhem.ServicesTest;
import com.selvorix.mayhem.level.LevelGenerator;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/** Sign-in through GameHelper to the games services stand-in, from MainActivity. */
public class SignInTest extends ServicesTest {
    /**
     * True for each success and false for each failure, in call order; compared as a whole list,
     * so an extra or a missing report fails a test.
     */
    private final List<Boolean> reported = new ArrayList<>();
    private GameHelper helper;

    /** Notes what the helper reports to the activity, and passes it on. */
    private void record() {
        // The activity's own listener is kept and called after noting, so the menu still reacts to
        // each report.
        helper = device.activity.getGameHelper();
        SignInListener activity = helper.listener;
        helper.listener = new SignInListener() {
            public void onSignInFailed() {
                reported.add(false);
                activity.onSignInFailed();
            }

            public void onSignInSucceeded() {
                reported.add(true);
                activity.onSignInSucceeded();
            }
        };
    }

    /**
     * Request code 9001 marks the sign-in resolution; if nothing was started, reading requestCode
     * throws instead of failing an assertion.
     */
    private IntentForResult resolution() {
        IntentForResult started = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(9001, started.requestCode);
        return started;
    }

    /**
     * Sends the result code with no data to the activity, as if the started screen had closed with
     * that code.
     */
    private void answer(IntentForResult started, int resultCode) {
        shadowOf(device.activity).receiveResult(started.intent, resultCode, null);
    }

    @Test
    public void startWithoutStoredSignInReportsAFailureAfterASecond() {
        restart(false);
        record();
        // No report at 750 ms, and exactly one failure by 1000 ms.
        device.waitMs(750);
        assertEquals(List.of(), reported);
        device.waitMs(250);
        assertEquals(List.of(false), reported);
        assertFalse(MainActivity.isSignedIn());
        // Button 5 shows image 6 while signed out and image 5 once signed in.
        assertTrue(button5Shows(6));
    }

    @Test
    public void signInButtonSignsInAndALaterStartConnectsByItself() {
        restart(false);
        record();
        // Zeroed so that a positive value afterwards shows the sign-in set the week clock.
        LevelGenerator.clockMillis = 0;
        tap(menu.mainItems[5]);
        assertTrue(waitUntil(() -> button5Shows(5), 500));
        assertEquals(List.of(true), reported);
        // A successful sign-in stores connect-on-start, which is why the plain relaunch below
        // connects without the button.
        assertTrue(signInPrefs().getBoolean("KEY_CONNECT_ON_START", false));
        // the weekly survival board holds the default score of this process's first sign-in; its
        // time is the week clock now
        assertTrue(LevelGenerator.clockMillis > 0);

        // finish and launch rather than restart, which would overwrite the stored flag.
        device.finish();
        launch();
        assertTrue(MainActivity.isSignedIn());
        assertTrue(waitUntil(() -> button5Shows(5), 500));
    }

    @Test
    public void failureWithoutResolutionGivesUpAndKeepsTheError() {
        restart(false);
        record();
        // Error code 4 without a resolution: one failure is reported, no activity is started, and
        // the code is kept under KEY_LAST_ERROR.
        helper.onConnectionFailed(new ConnectionResult(4, false));
        assertEquals(List.of(false), reported);
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
        assertEquals(4, signInPrefs().getInt("KEY_LAST_ERROR", 0));
        assertFalse(MainActivity.isSignedIn());
    }

    @Test
    public void cancelledResolutionSignsOutAndIsNotRetriedAutomatically() {
        restart(false);
        record();
        // The button is touched without a game step, so the failure below comes while that sign-in
        // is under way.
        touch(menu.mainItems[5]);
        // the service needs its sign-in screen, and the player cancels it
        helper.onConnectionFailed(new ConnectionResult(4, true));
        answer(resolution(), Activity.RESULT_CANCELED);
        device.waitMs(200);
        assertFalse(MainActivity.isSignedIn());
        assertEquals(List.of(false), reported);
        // Cancelling clears connect-on-start and counts one cancellation; the same failure
        // afterwards starts no new resolution.
        assertFalse(signInPrefs().getBoolean("KEY_CONNECT_ON_START", true));
        assertEquals(1, signInPrefs().getInt("KEY_SIGN_IN_CANCELLATIONS", 0));
        assertTrue(button5Shows(6));

        helper.onConnectionFailed(new ConnectionResult(4, true));
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
    }

    @Test
    public void reconnectRequiredFromTheLeaderboardsScreenSignsOut() {
        restart(true);
        assertTrue(waitUntil(() -> button5Shows(5), 500));
        // When signed in, button 5 opens the leaderboards screen with request code 69, and a
        // reconnect-required result there signs out.
        tap(menu.mainItems[5]);
        IntentForResult leaderboards = shadowOf(device.activity).getNextStartedActivityForResult();
        assertEquals(69, leaderboards.requestCode);
        answer(leaderboards, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
        assertFalse(MainActivity.isSignedIn());
        assertFalse(signInPrefs().getBoolean("KEY_CONNECT_ON_START", true));
        assertTrue(waitUntil(() -> button5Shows(6), 500));
    }

    @Test
    public void failurePastTheAutomaticAttemptsWaitsForTheButtonWhichResumesItsResolution() {
        restart(false);
        record();
        // Three stored cancellations put the helper past its automatic attempts, so a failure with
        // a resolution is only reported and nothing is started.
        signInPrefs().edit().putInt("KEY_SIGN_IN_CANCELLATIONS", 3).commit();
        helper.onConnectionFailed(new ConnectionResult(4, true));
        assertNull(shadowOf(device.activity).getNextStartedActivityForResult());
        assertEquals(List.of(false), reported);

        // the button resumes the pending resolution instead of connecting anew
        touch(menu.mainItems[5]);
        IntentForResult first = resolution();
        device.waitMs(100);
        assertFalse(MainActivity.isSignedIn());
        // a resolution that ends in another error gives up with both codes
        answer(first, 10002);
        assertEquals(4, helper.signInFailureReason.serviceErrorCode);
        assertEquals(10002, helper.signInFailureReason.activityResultCode);
        assertEquals(4, signInPrefs().getInt("KEY_LAST_ERROR", 0));
        assertFalse(signInPrefs().getBoolean("KEY_CONNECT_ON_START", true));

        touch(menu.mainItems[5]);
        // A second touch starts a new resolution, and RESULT_OK connects; the reports are the
        // failure at the start of the test, the failure after 10002 and this success.
        answer(resolution(), Activity.RESULT_OK);
        assertTrue(waitUntil(MainActivity::isSignedIn, 200));
        assertEquals(List.of(false, false, true), reported);
    }
}
