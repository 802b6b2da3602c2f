// Stand-in for Google Play games' Games.Leaderboards (sign-in service, not served here): the
// leaderboards intent names a leaderboards screen; submitScore logs the score.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    private Games() {
    }

    public static final class Leaderboards {
        public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

        private Leaderboards() {
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient apiClient) {
            return new Intent(ACTION_SHOW_LEADERBOARDS);
        }

        public static void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            Log.i("Games", "submitScore " + leaderboardId + " " + score);
        }
    }
}
