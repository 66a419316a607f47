/*
 * Robolectric tests of the ranking screen against the game server running in-process. Most tests
 * first post scores through ApiRequester and CategoryApiRequester. Each then builds
 * AccessServer_Activity and runs the main looper until the list shows the expected rows. Every
 * rows call taps a tab before reading, so each read also switches tabs; shown reads the current
 * list without switching. The stored month string in AppPrefs supplies data when the server is
 * stopped. A paused executor lets one test decide when server replies arrive.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.network.ApiRequester;
import com.zalrotro.korea.network.CategoryApiRequester;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The online rankings: word game, relay and monthly tabs from the game's server and the stored list. */
public class AccessServerTest extends AppTestBase {

    private AccessServer_Activity ranking;

    @Test
    public void submittedScoresShowInTheirTabs() throws Exception {
        // Names are posted with a five-digit suffix that does not appear in the rows. ApiRequester
        // scores show under bt_ranking2 and CategoryApiRequester scores under bt_ranking1.
        new ApiRequester("별하" + "12345", "1", "5400", 1);
        new ApiRequester("솔빛" + "12345", "1", "3100", 1);
        new CategoryApiRequester("솔빛" + "12345", "4", "4300", 1);
        ranking = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();

        waitUntil(() -> rows(R.id.bt_ranking2).contains("별하 5,400"));
        List<String> relay = rows(R.id.bt_ranking2);
        // Rows are ordered by score, highest first, and scores are formatted with thousands
        // separators: 5400 reads "5,400".
        assertTrue(relay.indexOf("별하 5,400") < relay.indexOf("솔빛 3,100"));
        waitUntil(() -> rows(R.id.bt_ranking1).contains("솔빛 4,300"));
        // 별하 was posted only through ApiRequester, so its score must not leak into the other tab.
        assertFalse(rows(R.id.bt_ranking1).toString().contains("별하"));
        // The month reply is written to the stored string, so waiting on that string ensures
        // bt_ranking3 has its data. Its rows read month, name and score, with the month in
        // week_item.
        waitUntil(() -> AppPrefs.getTotalMonthScore().startsWith("1월--별빛--2400"));
        assertEquals(List.of("1월 별빛 2,400", "2월 바람 1,800"), rows(R.id.bt_ranking3));
    }

    @Test
    public void scoresOfThreeHundredOrLessAreLeftOut() throws Exception {
        // 300 is the cutoff and the bound is inclusive: 300 and 250 are dropped, while 301 and 900
        // are listed.
        new ApiRequester("이슬" + "12345", "1", "300", 1);
        new ApiRequester("여름" + "12345", "1", "301", 1);
        new CategoryApiRequester("이슬" + "12345", "4", "250", 1);
        new CategoryApiRequester("여름" + "12345", "4", "900", 1);
        ranking = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();

        waitUntil(() -> rows(R.id.bt_ranking2).contains("여름 301"));
        waitUntil(() -> rows(R.id.bt_ranking1).contains("여름 900"));
        assertFalse(rows(R.id.bt_ranking2).toString().contains("이슬"));
        assertFalse(rows(R.id.bt_ranking1).toString().contains("이슬"));
    }

    @Test
    public void serverDownShowsNetworkErrorAndStoredLists() throws Exception {
        // Two months are stored, but with the server down only the first entry, 5월, appears in the
        // tab.
        AppPrefs.setTotalMonthScore("5월--하늘--900--6월--바다--700");
        GameServer.stop();
        try {
            ranking = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();
            waitUntil(() -> "Network error!".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(rows(R.id.bt_ranking2).isEmpty());
            assertEquals(List.of("5월 하늘 900"), rows(R.id.bt_ranking3));
            // bt_ranking1 still shows a first row of EAGLE 1,000 even though the server is stopped
            // and nothing was posted.
            assertEquals("EAGLE 1,000", rows(R.id.bt_ranking1).get(0));
            ranking.findViewById(R.id.ib_ok).performClick();
            assertTrue(ranking.isFinishing());
        } finally {
            // Restarts the server even when an assertion above fails.
            GameServer.start();
        }
    }

    @Test
    public void lateRepliesFillTheShownTabAndLeaveOtherTabsAlone() throws Exception {
        // Tasks submitted after the override wait in this executor until runAll runs every one
        // queued at that moment.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests); // the server's replies come only when let through
        AppPrefs.setTotalMonthScore("5월--하늘--900--6월--바다--700");
        ranking = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();
        // The month tab is chosen before any reply, so the replies that arrive afterwards are the
        // late ones under test.
        ranking.findViewById(R.id.bt_ranking3).performClick();
        requests.runAll();
        waitUntil(() -> AppPrefs.getTotalMonthScore().startsWith("1월")); // the last reply, after the relay ranking's
        // The stored string now begins with 1월, yet the shown list keeps the row it drew from the
        // old string when the tab was tapped.
        assertEquals(List.of("5월 하늘 900"), shown());
        new ApiRequester("별하" + "12345", "1", "5400", 1);
        // A second screen on its default tab checks the opposite case: a reply arriving after the
        // first draw does fill the tab on view.
        ranking = Robolectric.buildActivity(AccessServer_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the timer draws tab 2 before the reply
        requests.runAll();
        waitUntil(() -> shown().contains("별하 5,400"));
    }

    /** Taps a tab and reads its rows as the list shows them: tag (where shown), name and score. */
    private List<String> rows(int tab) {
        ranking.findViewById(tab).performClick();
        return shown();
    }

    /** The rows the list shows now. */
    private List<String> shown() {
        ListView list = ranking.findViewById(R.id.lv_word);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing no convertView builds a fresh row for each position, so the ListView need
            // not be laid out to read its contents.
            View row = adapter.getView(i, null, list);
            TextView week = row.findViewById(R.id.week_item);
            // week_item is only visible on some tabs, so the row text gets a leading tag only when
            // it is shown.
            rows.add((week.getVisibility() == View.VISIBLE ? week.getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.name_item)).getText() + " "
                    + ((TextView) row.findViewById(R.id.score_item)).getText());
        }
        return rows;
    }
}
