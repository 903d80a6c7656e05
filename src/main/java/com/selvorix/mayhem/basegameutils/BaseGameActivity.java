/*
 * Runs a Play Games sign-in lifecycle through a GameHelper that the activity creates lazily and
 * feeds from its own lifecycle callbacks. onCreate builds the GoogleApiClient once. onStart
 * connects it or schedules a failure report. onStop disconnects it, and onActivityResult finishes
 * a resolution that the helper started. All sign-in state lives in GameHelper fields plus two keys
 * in the "GAMEHELPER_SHARED_PREFS" preferences file, which persist across launches. onCreate must
 * run before onStart, getApiClient or beginUserInitiatedSignIn, since each of these reads the
 * helper or its client without creating them.
 */
package com.selvorix.mayhem.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;

public abstract class BaseGameActivity extends FragmentActivity implements SignInListener {
   /**
    * Copied into the helper only when getGameHelper first creates it, so it has to be set before
    * that call (for example in a subclass constructor) to have any effect.
    */
   protected boolean debugLogEnabled = false;
   protected GameHelper helper;
   /**
    * Bitmask of clients to build; onCreate acts only on bit 1 (Games API and scope) and bit 8
    * (Drive API with app-folder scope), so the default of 1 requests games alone.
    */
   protected int requestedClients = 1;

   public BaseGameActivity() {
   }

   protected BaseGameActivity(int requestedClients) {
      super();
      this.requestedClients = requestedClients;
   }

   /**
    * Creates the helper on first call and returns the same instance afterwards; the debug flag is
    * applied once, at creation.
    */
   public final GameHelper getGameHelper() {
      if (this.helper == null) {
         this.helper = new GameHelper(this, this.requestedClients);
         GameHelper helper = this.helper;
         helper.debugLog = this.debugLogEnabled;
         if (helper.debugLog) {
            helper.logDebug("Debug log enabled.");
         }
      }

      return this.helper;
   }

   /**
    * Completes helper setup: the listener becomes this activity, and the client is built from a
    * pending builder or a fresh one. A second setup on the same helper throws
    * IllegalStateException because setupDone is already true.
    */
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      if (this.helper == null) {
         this.getGameHelper();
      }

      GameHelper helper = this.helper;
      if (helper.setupDone) {
         String message = "GameHelper: you cannot call GameHelper.setup() more than once!";
         GameHelper.logError(message);
         throw new IllegalStateException(message);
      } else {
         helper.listener = this;
         helper.logDebug("Setup: requested clients: " + helper.requestedClients);
         if (helper.apiClientBuilder == null) {
            if (helper.setupDone) {
               String message = "GameHelper: you called GameHelper.createApiClientBuilder() after calling setup. You can only get a client builder BEFORE performing setup.";
               GameHelper.logError(message);
               throw new IllegalStateException(message);
            }

            // The helper is passed as both the connection-callbacks and the connection-failed
            // listener, so connect results go back into GameHelper.
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(helper.activity, helper, helper);
            // For example, requestedClients = 9 has both bits set and gets both the Games and the
            // Drive app-folder APIs.
            if ((helper.requestedClients & 1) != 0) {
               builder.addApi(Games.API, helper.gamesOptions);
               builder.addScope(Games.SCOPE_GAMES);
            }

            if ((helper.requestedClients & 8) != 0) {
               builder.addScope(Drive.SCOPE_APPFOLDER);
               builder.addApi(Drive.API);
            }

            helper.apiClientBuilder = builder;
         }

         helper.apiClient = helper.apiClientBuilder.build();
         // The builder is dropped once built and setupDone is raised, so this path runs at most
         // once per helper.
         helper.apiClientBuilder = null;
         helper.setupDone = true;
      }
   }

   protected void onStart() {
      super.onStart();
      GameHelper helper = this.helper;
      // Reattached on every start because onStop clears helper.activity.
      helper.activity = this;
      helper.appContext = this.getApplicationContext();
      helper.logDebug("onStart");
      helper.checkSetup("onStart");
      // Defaults to false, so a fresh install does not connect automatically. setConnectOnStart
      // stores true after beginUserInitiatedSignIn and false after a cancelled resolution.
      helper.connectOnStart = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).getBoolean("KEY_CONNECT_ON_START", false);
      if (helper.connectOnStart) {
         if (helper.apiClient.isConnected()) {
            Log.w("GameHelper", "GameHelper: client was already connected on onStart()");
         } else {
            helper.logDebug("Connecting client.");
            helper.connecting = true;
            helper.apiClient.connect();
         }
      } else {
         helper.logDebug("Not attempting to connect becase mConnectOnStart=false");
         helper.logDebug("Instead, reporting a sign-in failure.");
         // The failure reaches the listener one second later through the helper's handler, not
         // from inside onStart.
         helper.handler.postDelayed(new DelayedSignInFailure(helper), 1000L);
      }
   }

   protected void onStop() {
      super.onStop();
      GameHelper helper = this.helper;
      helper.logDebug("onStop");
      helper.checkSetup("onStop");
      if (helper.apiClient.isConnected()) {
         helper.logDebug("Disconnecting client due to onStop");
         helper.apiClient.disconnect();
      } else {
         helper.logDebug("Client already disconnected when we got onStop.");
      }

      // Clearing these flags means a result arriving after the stop is ignored by
      // onActivityResult's connecting check.
      helper.connecting = false;
      helper.resolving = false;
      helper.activity = null;
   }

   /**
    * Handles only RC_RESOLVE results. resolving is cleared before any branch, and the result is
    * acted on only while a connection attempt is in progress. OK and RECONNECT_REQUIRED retry the
    * connection, CANCELED stops auto sign-in, and any other code gives up with a failure reason.
    */
   public void onActivityResult(int requestCode, int responseCode, Intent data) {
      super.onActivityResult(requestCode, responseCode, data);
      GameHelper helper = this.helper;
      StringBuilder builder = (new StringBuilder("onActivityResult: req=")).append(requestCode == GameHelper.RC_RESOLVE ? "RC_RESOLVE" : String.valueOf(requestCode)).append(", resp=");
      String message = ResultCodeNames.activityResponse(responseCode);
      helper.logDebug(builder.append(message).toString());
      if (requestCode != GameHelper.RC_RESOLVE) {
         helper.logDebug("onActivityResult: request code not meant for us. Ignoring.");
      } else {
         helper.resolving = false;
         if (!helper.connecting) {
            helper.logDebug("onActivityResult: ignoring because we are not connecting.");
         } else if (responseCode == Activity.RESULT_OK) {
            helper.logDebug("onAR: Resolution was RESULT_OK, so connecting current client again.");
            helper.connect();
         } else if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
            helper.logDebug("onAR: Resolution was RECONNECT_REQUIRED, so reconnecting.");
            helper.connect();
         } else if (responseCode == Activity.RESULT_CANCELED) {
            helper.logDebug("onAR: Got a cancellation result, so disconnecting.");
            // A cancel turns off connect-on-start, clears the pending attempt, disconnects, bumps
            // the stored cancellation count (e.g. 2 becomes 3) and reports failure to the
            // listener.
            helper.signInCancelled = true;
            helper.setConnectOnStart(false);
            helper.userInitiatedSignIn = false;
            helper.signInFailureReason = null;
            helper.connecting = false;
            helper.apiClient.disconnect();
            int previousCancellations = helper.getSignInCancellations();
            int cancellations = helper.getSignInCancellations() + 1;
            SharedPreferences.Editor editor = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit();
            editor.putInt("KEY_SIGN_IN_CANCELLATIONS", cancellations);
            // commit writes synchronously, so the new count is stored before the listener is
            // notified.
            editor.commit();
            helper.logDebug("onAR: # of cancellations " + previousCancellations + " --> " + cancellations + ", max " + helper.maxAutoSignInAttempts);
            helper.notifyListener(false);
         } else {
            helper.logDebug("onAR: responseCode=" + ResultCodeNames.activityResponse(responseCode) + ", so giving up.");
            // The reason pairs the error code of the stored connectionResult with the activity
            // response code.
            helper.giveUp(new SignInFailureReason(helper.connectionResult.getErrorCode(), responseCode));
         }
      }
   }

   /**
    * Throws instead of returning null when setup has not produced a client.
    */
   public final GoogleApiClient getApiClient() {
      GoogleApiClient apiClient;
      if (this.helper.apiClient == null) {
         apiClient = null;
      } else {
         apiClient = this.helper.apiClient;
      }

      if (apiClient == null) {
         throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
      } else {
         return apiClient;
      }
   }

   /**
    * True only once setup has built a client and that client reports connected; false before
    * setup.
    */
   public final boolean isSignedInToGames() {
      boolean signedIn;
      if (this.helper.apiClient != null && this.helper.apiClient.isConnected()) {
         signedIn = true;
      } else {
         signedIn = false;
      }

      return signedIn;
   }

   /**
    * Resets the stored cancellation count and turns on connect-on-start before choosing a path. If
    * already connected it reports success at once. If a connection is in progress it only warns.
    * Otherwise it starts a user-initiated attempt.
    */
   public final void beginUserInitiatedSignIn() {
      GameHelper helper = this.helper;
      helper.logDebug("beginUserInitiatedSignIn: resetting attempt count.");
      SharedPreferences.Editor editor = helper.appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit();
      editor.putInt("KEY_SIGN_IN_CANCELLATIONS", 0);
      editor.commit();
      helper.signInCancelled = false;
      helper.setConnectOnStart(true);
      if (helper.apiClient.isConnected()) {
         GameHelper.logWarn("beginUserInitiatedSignIn() called when already connected. Calling listener directly to notify of success.");
         helper.notifyListener(true);
      } else if (helper.connecting) {
         GameHelper.logWarn("beginUserInitiatedSignIn() called when already connecting. Be patient! You can only call this method after you get an onSignInSucceeded() or onSignInFailed() callback. Suggestion: disable the sign-in button on startup and also when it's clicked, and re-enable when you get the callback.");
      } else {
         helper.logDebug("Starting USER-INITIATED sign-in flow.");
         helper.userInitiatedSignIn = true;
         // A connectionResult kept from an earlier failed attempt is resolved directly rather than
         // starting a new connect.
         if (helper.connectionResult != null) {
            helper.logDebug("beginUserInitiatedSignIn: continuing pending sign-in flow.");
            helper.connecting = true;
            helper.resolveConnectionResult();
         } else {
            helper.logDebug("beginUserInitiatedSignIn: starting new sign-in flow.");
            helper.connecting = true;
            helper.connect();
         }
      }

   }
}
