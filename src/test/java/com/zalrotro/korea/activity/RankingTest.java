/*
 * Tests the relay's result screen, opened either by the relay itself or directly with AppPrefs
 * preset. The first test plays three joker words and lets the relay clock run out. It opens the
 * ranking from the relay's intent and then polls with waitUntil. The polling runs until the
 * submitted weekly score comes back in the online ranking's relay tab, and the ranking's result
 * then restarts the relay. The other tests cover a local new record with its rating offer, the
 * cases in which no submission toast appears, and a stopped GameServer.
 */
package com.zalrotro.korea.activity;

import static com.zalrotro.korea.activity.RelayTest.idle;
import static com.zalrotro.korea.activity.RelayTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The relay's result screen (job 7): score, local top five, the weekly submission and its buttons. */
public class RankingTest extends AppTestBase {

    static Ranking_Activity open() {
        // Clears earlier toasts so the latest-toast checks see only what this screen raised; a
        // null toast then means it raised none.
        ShadowToast.reset();
        return Robolectric.buildActivity(Ranking_Activity.class).setup().get();
    }

    static String board(ListView list) {
        // Builds each row through the adapter and writes "name score" with the score's commas
        // removed, one row per line, so "Ranker 330\n" matches a whole row.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            s.append(text(v, R.id.name_item)).append(' ').append(text(v, R.id.score_item).replace(",", "")).append('\n');
        }
        return s.toString();
    }

    @Test
    public void weeklyBestIsSubmittedAndComesBackInTheRelayTab() throws Exception {
        installWordData();
        AppPrefs.setNickName("Ranker");
        AppPrefs.setNamePassword(54321);
        Relay_Activity relay = RelayTest.fromMenu().get();
        for (String w : new String[] {"공기", "대사", "무지"}) { // two letters meet no mission: 110 each
            RelayTest.arm(relay, R.id.g_arm_joker);
            RelayTest.say(relay, w);
            idle(6000);
        }
        String score = text(relay, R.id.g_tv_keyboard_score);
        // 301 s of looper time runs the relay clock out, and the relay starts the ranking with
        // request code 5.
        idle(301000);
        ShadowActivity.IntentForResult next = shadowOf(relay).getNextStartedActivityForResult();
        assertEquals(5, next.requestCode);
        ShadowToast.reset();
        Ranking_Activity ranking = Robolectric.buildActivity(Ranking_Activity.class, next.intent).setup().get();
        assertEquals(ranking.getString(R.string.myweekranking), text(ranking, R.id.tv_score_title));
        assertEquals(score, text(ranking, R.id.tv_game_score));
        assertEquals("330", score);
        // The player's 330 is shown in the row after TIGER's in the local top five.
        assertEquals("TIGER Ranker 330", text(ranking, R.id.tv_ranking_name_3) + " "
                + text(ranking, R.id.tv_ranking_name_4) + " " + text(ranking, R.id.tv_ranking_score_4));
        assertEquals(ranking.getString(R.string.joinrecord), ShadowToast.getTextOfLatestToast());
        // The ranking asked for after the submission ends with the player's own best.
        waitUntil(() -> AppPrefs.getLastPoint() == Integer.parseInt(score));

        // A separate online ranking screen is opened to read what the server now holds.
        AccessServer_Activity rankings = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();
        ListView list = rankings.findViewById(R.id.lv_word);
        waitUntil(() -> {
            // Each poll taps the relay tab again to request a fresh list, until that list includes
            // the player's row.
            rankings.findViewById(R.id.bt_ranking2).performClick();
            return board(list).contains("Ranker " + score + "\n");
        });

        // Restart only answers after 1.5 s.
        assertFalse(ranking.findViewById(R.id.ib_restart).isEnabled());
        idle(1500);
        ranking.findViewById(R.id.ib_restart).performClick();
        assertTrue(ranking.isFinishing());
        // The ranking's result code and intent are handed back by hand; the relay stays open and
        // 100 ms later shows a single row and a score of 0.
        shadowOf(relay).receiveResult(next.intent, shadowOf(ranking).getResultCode(), shadowOf(ranking).getResultIntent());
        assertFalse(relay.isFinishing());
        idle(100);
        assertEquals(1, RelayTest.rows(relay).getCount());
        assertEquals("0", text(relay, R.id.g_tv_keyboard_score));
    }

    @Test
    public void localNewRecordOffersRatingAndFinishEndsTheRelay() {
        AppPrefs.setStartMan(0);
        AppPrefs.setNewHighScore(true);
        AppPrefs.setMyCurrentPoint(1200);
        // The stored top five is written as name and score pairs joined by "--"; TIGER, the fifth
        // pair, shows in the fourth name and score views.
        AppPrefs.setTotalScore("Eagle--1200--ALPHA--1000--EAGLE--800--LION--600--TIGER--400");
        Ranking_Activity ranking = open();
        assertEquals(ranking.getString(R.string.myranking), text(ranking, R.id.tv_score_title));
        assertEquals("TIGER 400", text(ranking, R.id.tv_ranking_name_4) + " " + text(ranking, R.id.tv_ranking_score_4));
        assertEquals(ranking.getString(R.string.mynewrecord), ShadowToast.getTextOfLatestToast());
        View rate = ranking.findViewById(R.id.merit);
        assertEquals(View.VISIBLE, rate.getVisibility());
        shadowOf(ranking.getApplication()).checkActivities(true); // no store app: the tap keeps the screen and the offer
        rate.performClick();
        assertEquals(View.VISIBLE, rate.getVisibility());
        shadowOf(ranking.getApplication()).checkActivities(false);
        rate.performClick();
        assertEquals("market://details?id=com.zalrotro.korea.speedrelay", shadowOf(ranking).getNextStartedActivity().getDataString());
        assertEquals(View.INVISIBLE, rate.getVisibility());
        assertEquals(View.INVISIBLE, open().findViewById(R.id.merit).getVisibility()); // rated once is enough

        idle(1500);
        // Finish answers after the same 1.5 s wait as restart.
        ranking.findViewById(R.id.ib_finish).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ranking).getResultCode());
        // The result intent carries relay_finish set to 0; the default of -1 would show that the
        // extra is missing.
        assertEquals(0, shadowOf(ranking).getResultIntent().getIntExtra("relay_finish", -1));
        assertTrue(ranking.isFinishing());
    }

    @Test
    public void weeklyScoreIsKeptFromTheServerForABannedNameOrNoNewBest() {
        AppPrefs.setMyCurrentPoint(2000);
        AppPrefs.setNickName("superAdmin");
        Ranking_Activity ranking = open();
        // The screen refuses this nickname with the changenickname toast.
        assertEquals(ranking.getString(R.string.changenickname), ShadowToast.getTextOfLatestToast());
        AppPrefs.setNickName("Keeper");
        // When the stored last point equals the score, opening the screen raises no toast.
        AppPrefs.setLastPoint(2000);
        open();
        assertNull(ShadowToast.getTextOfLatestToast());
        AppPrefs.setLastPoint(0);
        // With the last point cleared and the name check value equal to the score, no toast is
        // raised either.
        AppPrefs.setUserNameCheck(2000);
        open();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownShowsNetworkError() throws Exception {
        AppPrefs.setMyCurrentPoint(2000);
        // The server is stopped for this test only; the finally block restarts it so later tests
        // find it up.
        GameServer.stop();
        try {
            Ranking_Activity ranking = open();
            // The error arrives asynchronously, so the toast is polled for rather than read once.
            waitUntil(() -> "Network error!".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ranking.isFinishing());
        } finally {
            GameServer.start();
        }
    }
}
