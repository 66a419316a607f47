/*
 * Checks the word game's ranking screen, opened with an empty intent after the current score and
 * the best are set in AppPrefs. Online, the screen lists the GameServer's ranking, which the test
 * seeds by sending two bests with CategoryApiRequester. Rows are read back through the list
 * adapter as "name score", with scores grouped by thousands. The other tests cover when the rate
 * button is offered, the stored list shown when the ConnectivityManager reports no active network,
 * and the error toast when the server is stopped.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.network.CategoryApiRequester;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The word ranking: the server's list when online, the stored list offline, the rate button. */
public class RankingWordTest extends AppTestBase {

    /** Opens the ranking as the word game does at its end, for a player with this score and best. */
    private static RankingWord_Activity open(int score, int best) {
        AppPrefs.setMyCurrentPoint(score);
        AppPrefs.setBestWordScore(best);
        // The intent carries no extras, so the screen takes score and best only from AppPrefs.
        return Robolectric.buildActivity(RankingWord_Activity.class, new Intent()).setup().get();
    }

    private static List<String> rows(Activity ranking) {
        ListView list = ranking.findViewById(R.id.lv_word);
        List<String> rows = new ArrayList<>();
        // An unset adapter yields an empty list, which waitUntil can keep polling and which the
        // server-down case expects.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.name_item)).getText() + " "
                    + ((TextView) v.findViewById(R.id.score_item)).getText());
        }
        return rows;
    }

    @Test
    public void listsTheServerRankingAndOffersRating() throws Exception {
        AppPrefs.setNickName("Heron");
        AppPrefs.setWordNickName("Heron12345");
        // two word-game bests, sent as the word game sends them
        new CategoryApiRequester("Stork12345", "4", "3000", 1);
        // Names are sent with a digit suffix, as in Heron12345, and listed without it, as in
        // Heron.
        new CategoryApiRequester("Heron12345", "4", "2000", 1);
        RankingWord_Activity ranking = open(2000, 2000);
        waitUntil(() -> rows(ranking).contains("Heron 2,000"));
        List<String> rows = rows(ranking);
        int stork = rows.indexOf("Stork 3,000");
        // The higher score is listed earlier.
        assertTrue(stork >= 0 && stork < rows.indexOf("Heron 2,000"));
        // the player's own row is the highlighted one
        ListView list = ranking.findViewById(R.id.lv_word);
        View heron = list.getAdapter().getView(rows.indexOf("Heron 2,000"), null, list).findViewById(R.id.back_color);
        View other = list.getAdapter().getView(stork, null, list).findViewById(R.id.back_color);
        // The player's row gets the blue drawable and the other rows null_button.
        assertEquals(R.drawable.n_img_common_blue04, shadowOf(heron.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.null_button, shadowOf(other.getBackground()).getCreatedFromResId());
        // The score view has a leading space and thousands grouping.
        assertEquals(" 2,000", ((TextView) ranking.findViewById(R.id.tv_game_score)).getText().toString());

        View rate = ranking.findViewById(R.id.merit);
        assertEquals(View.VISIBLE, rate.getVisibility());
        shadowOf(ranking.getApplication()).checkActivities(true); // no store app: the tap keeps the screen and the offer
        rate.performClick();
        // A store launch that finds no handler leaves the rated flag unset.
        assertFalse(AppPrefs.getWordRateApp());
        shadowOf(ranking.getApplication()).checkActivities(false);
        rate.performClick();
        Intent store = shadowOf(ranking).getNextStartedActivity();
        // The store intent names the app's own package.
        assertEquals("market://details?id=" + ranking.getPackageName(), store.getDataString());
        assertEquals(View.INVISIBLE, rate.getVisibility());
        assertTrue(AppPrefs.getWordRateApp());

        // OK answers only after a second
        View ok = ranking.findViewById(R.id.ib_ok);
        assertFalse(ok.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ok.performClick();
        assertTrue(ranking.isFinishing());
        // OK finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(ranking).getResultCode());
    }

    @Test
    public void rateIsOfferedOnlyForANewBestAboveFiveHundredNotYetRated() {
        // A score of 500 is not above five hundred; 1500 is not a new best against 2000; 2000
        // against 2000 counts as new but is refused here because the player has already rated.
        assertEquals(View.INVISIBLE, open(500, 100).findViewById(R.id.merit).getVisibility());
        assertEquals(View.INVISIBLE, open(1500, 2000).findViewById(R.id.merit).getVisibility());
        AppPrefs.setWordRateApp(true);
        assertEquals(View.INVISIBLE, open(2000, 2000).findViewById(R.id.merit).getVisibility());
    }

    @Test
    public void offlineShowsTheStoredWordListAndServerDownShowsNetworkError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is kept so it can be restored; a null active network makes the
        // screen treat the device as offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Stored offline list of five name and score pairs joined by "--"; it is shown in that
        // order with grouped scores.
        AppPrefs.setWordTotalScore("Wren--1500--ALPHA--1000--EAGLE--800--LION--600--TIGER--400");
        RankingWord_Activity offline = open(1500, 1500);
        String off = offline.getString(R.string.internet_off);
        assertEquals(off, ShadowToast.getTextOfLatestToast());
        assertEquals("Wren 1,500", rows(offline).get(0));
        assertEquals(5, rows(offline).size());
        // rating needs the network
        offline.findViewById(R.id.merit).performClick();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.merit).getVisibility());
        assertFalse(AppPrefs.getWordRateApp());
        // The failed rating tap raises the internet_off toast again.
        assertEquals(off, ShadowToast.getTextOfLatestToast());

        // The network comes back while the server is stopped, so this case exercises the request
        // failure rather than the offline path.
        shadowOf(cm).setActiveNetworkInfo(online);
        GameServer.stop();
        try {
            RankingWord_Activity down = open(0, 100);
            waitUntil(() -> "Network error!".equals(ShadowToast.getTextOfLatestToast()));
            // The error leaves the list without rows, and the screen stays open.
            assertTrue(rows(down).isEmpty());
            assertFalse(down.isFinishing());
        } finally {
            GameServer.start();
        }
    }
}
