// Stand-in for Google Play games services (a sign-in service that cannot be had here): keeps the
// submitted scores in memory, per leaderboard and time span, and answers loads from them. The
// only player is the local one who signed in.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalLeaderboards implements Leaderboards {
    public static final String ACTION_SHOW = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final Player LOCAL_PLAYER = () -> "local-player";
    private static final String LOCAL_NAME = "Local Player";
    private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);
    /** Best score of each player, keyed by leaderboard id and time span. */
    private final Map<String, Map<String, LeaderboardScore>> boards = new HashMap<>();

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /**
     * The intent only names an action; the service's intent opens its own leaderboard screen.
     */
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        requireConnected(client);
        return new Intent(ACTION_SHOW);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return getAllLeaderboardsIntent(client).putExtra("leaderboard_id", leaderboardId);
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId, int timeSpan) {
        return getLeaderboardIntent(client, leaderboardId).putExtra("time_span", timeSpan);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId,
            long score) {
        requireConnected(client);
        long now = System.currentTimeMillis();
        // Writes the score to all three spans, and nothing here ever clears them; the service
        // resets its daily and weekly boards.
        for (int span = LeaderboardVariant.TIME_SPAN_DAILY; span <= LeaderboardVariant.TIME_SPAN_ALL_TIME; span++) {
            Map<String, LeaderboardScore> board = boards.computeIfAbsent(leaderboardId + "/" + span, k -> new HashMap<>());
            LeaderboardScore best = board.get(LOCAL_PLAYER.getPlayerId());
            if (best == null || best.rawScore() < score) {
                board.put(LOCAL_PLAYER.getPlayerId(), new LeaderboardScore("", score, LOCAL_NAME, LOCAL_PLAYER, now));
            }
        }
        SubmitScoreResult result = () -> OK;
        return new PendingResult<>(result);
    }

    /**
     * leaderboardCollection is ignored, as the local player is the only holder; the service tells
     * public scores from social ones.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(client, leaderboardId, span);
        int playerIndex = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder() == LOCAL_PLAYER) {
                playerIndex = i;
            }
        }
        // maxResults is not held to the service's range of 1 to 25.
        int from = Math.max(0, Math.min(playerIndex - maxResults / 2, ranked.size() - maxResults));
        return page(ranked, from, maxResults);
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId,
            int span, int leaderboardCollection, int maxResults) {
        return page(ranked(client, leaderboardId, span), 0, maxResults);
    }

    private List<LeaderboardScore> ranked(GoogleApiClient client, String leaderboardId, int span) {
        requireConnected(client);
        List<LeaderboardScore> scores = new ArrayList<>();
        Map<String, LeaderboardScore> board = boards.get(leaderboardId + "/" + span);
        if (board != null) {
            scores.addAll(board.values());
        }
        scores.sort((a, b) -> Long.compare(b.rawScore(), a.rawScore()));
        for (int i = 0; i < scores.size(); i++) {
            scores.set(i, scores.get(i).ranked(i + 1));
        }
        return scores;
    }

    private static PendingResult<LoadScoresResult> page(List<LeaderboardScore> ranked, int from, int maxResults) {
        int to = Math.min(ranked.size(), from + maxResults);
        final LeaderboardScoreBuffer buffer = new LeaderboardScoreBuffer(new ArrayList<>(ranked.subList(from, to)));
        LoadScoresResult result = new LoadScoresResult() {
            public com.google.android.gms.common.api.Status getStatus() {
                return OK;
            }

            public LeaderboardScoreBuffer getScores() {
                return buffer;
            }
        };
        return new PendingResult<>(result);
    }
}
