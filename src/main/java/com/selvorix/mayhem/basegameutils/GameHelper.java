/*
 * Tracks one games-client sign-in from its start to its outcome. connect starts the client, and
 * the client calls back into onConnected, onConnectionSuspended or onConnectionFailed. A failure
 * may launch the result's resolution activity under RC_RESOLVE, or end in giveUp. The connecting,
 * resolving, userInitiatedSignIn and signInCancelled flags are the state these steps share, and
 * every outcome reaches the listener through notifyListener. Two values in GAMEHELPER_SHARED_PREFS
 * last across runs: whether to connect on start, and the count of cancelled sign-ins.
 */
package com.selvorix.mayhem.basegameutils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Sign-in state of the games client, driven by BaseGameActivity's lifecycle. It is both the
 * client's connection listener and its connection-failure listener.
 */
public final class GameHelper implements GoogleApiClient.ConnectionCallbacks,
      GoogleApiClient.OnConnectionFailedListener {
   static final String TAG = "GameHelper";
   /**
    * Request code given to startResolutionForResult, so the result of the resolution can be told
    * apart from other activity results.
    */
   static final int RC_RESOLVE = 9001;
   public Activity activity;
   public Context appContext;
   int requestedClients;
   /**
    * While false, logDebug drops every message; errors and warnings are logged either way.
    */
   boolean debugLog = false;
   boolean setupDone = false;
   SignInListener listener;
   GoogleApiClient.Builder apiClientBuilder;
   public GoogleApiClient apiClient;
   Games.GamesOptions gamesOptions;
   Handler handler;
   boolean connectOnStart = false;
   public boolean connecting = false;
   boolean resolving = false;
   boolean userInitiatedSignIn = false;
   boolean signInCancelled = false;
   /**
    * An automatic sign-in goes to the resolution only while the stored cancellation count is below
    * this.
    */
   int maxAutoSignInAttempts = 3;
   public SignInFailureReason signInFailureReason;
   ConnectionResult connectionResult;

   /**
    * The no-argument Handler binds to the Looper of the thread that builds the helper.
    */
   public GameHelper(Activity activity, int requestedClients) {
      this.activity = activity;
      this.requestedClients = requestedClients;
      this.handler = new Handler();
   }

   public void logDebug(String message) {
      if (debugLog) {
         Log.d(TAG, "GameHelper: " + message);
      }
   }

   static void logError(String message) {
      Log.e(TAG, "*** GameHelper ERROR: " + message);
   }

   static void logWarn(String message) {
      Log.w(TAG, "!!! GameHelper WARNING: " + message);
   }

   /**
    * Logs and then throws IllegalStateException whenever setupDone is still false.
    */
   void checkSetup(String method) {
      if (!setupDone) {
         String message = "GameHelper error: Operation attempted without setup: " + method
               + ". The setup() method must be called before attempting any other operation.";
         logError(message);
         throw new IllegalStateException(message);
      }
   }

   /**
    * Stored, because onStart reads only the preference.
    */
   public void setConnectOnStart(boolean connectOnStart) {
      logDebug("Forcing mConnectOnStart=" + connectOnStart);
      this.connectOnStart = connectOnStart;
      // commit writes synchronously, so the preference is stored by the time this returns.
      appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0).edit()
            .putBoolean("KEY_CONNECT_ON_START", connectOnStart).commit();
   }

   int getSignInCancellations() {
      return appContext.getSharedPreferences("GAMEHELPER_SHARED_PREFS", 0)
            .getInt("KEY_SIGN_IN_CANCELLATIONS", 0);
   }

   /**
    * Callers set connecting before calling this.
    */
   void connect() {
      // When already connected, it returns and leaves connecting as it was.
      if (apiClient.isConnected()) {
         logDebug("Already connected.");
         return;
      }
      logDebug("Starting connection.");
      connecting = true;
      apiClient.connect();
   }

   void resolveConnectionResult() {
      // A resolution already in progress is not started a second time.
      if (resolving) {
         logDebug("We're already expecting the result of a previous resolution.");
         return;
      }
      if (activity == null) {
         logDebug("No need to resolve issue, activity does not exist anymore");
         return;
      }
      if (connectionResult.hasResolution()) {
         logDebug("Result has resolution. Starting it.");
         try {
            // Set before launching, so a second failure that arrives before the result comes back
            // stops at the first check.
            resolving = true;
            connectionResult.startResolutionForResult(activity, RC_RESOLVE);
         } catch (IntentSender.SendIntentException e) {
            logDebug("SendIntentException, so connecting again.");
            // The resolution could not be launched, so the plain connection is tried again.
            connect();
         }
      } else {
         logDebug("resolveConnectionResult: result has no resolution. Giving up.");
         giveUp(new SignInFailureReason(connectionResult.getErrorCode()));
      }
   }

   void giveUp(SignInFailureReason reason) {
      // Clears the connect-on-start preference, so the next start makes no automatic attempt.
      setConnectOnStart(false);
      if (apiClient.isConnected()) {
         apiClient.disconnect();
      }
      signInFailureReason = reason;
      connecting = false;
      notifyListener(false);
   }

   void notifyListener(boolean success) {
      logDebug("Notifying LISTENER of sign-in " + (success ? "SUCCESS" : "FAILURE"));
      if (listener != null) {
         if (success) {
            listener.onSignInSucceeded();
         } else {
            listener.onSignInFailed();
         }
      }
   }

   @Override
   public void onConnected(Bundle connectionHint) {
      logDebug("onConnected: connected!");
      signInFailureReason = null;
      userInitiatedSignIn = false;
      connecting = false;
      notifyListener(true);
   }

   @Override
   public void onConnectionSuspended(int cause) {
      logDebug("onConnectionSuspended, cause=" + cause);
      // A suspension reaches the listener as a failed sign-in.
      connecting = false;
      notifyListener(false);
   }

   /**
    * The result is kept, so a later user-initiated sign-in resumes its resolution.
    */
   @Override
   public void onConnectionFailed(ConnectionResult result) {
      logDebug("onConnectionFailed");
      connectionResult = result;
      boolean resolve;
      // A user-initiated sign-in always resolves and a cancelled one never does. Otherwise, with
      // maxAutoSignInAttempts at 3, a stored count of 2 resolves and a count of 3 only reports
      // failure.
      if (userInitiatedSignIn) {
         resolve = true;
      } else if (signInCancelled) {
         resolve = false;
      } else {
         resolve = getSignInCancellations() < maxAutoSignInAttempts;
      }
      if (resolve) {
         resolveConnectionResult();
      } else {
         // Without a resolution the attempt ends here as a failure, while the result stays stored.
         connecting = false;
         notifyListener(false);
      }
   }
}
