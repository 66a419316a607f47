package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The anagram game driven through its grid: a round solves, save and resume, hints, lives and the end. */
public class WordGameTest extends AppTestBase {

    private WordGame_Activity game;
    private GridView grid;

    private void open() {
        game = Robolectric.buildActivity(WordGame_Activity.class).setup().get();
        grid = game.findViewById(R.id.g_gv_puzzle);
    }

    private TextView cellView(int p) {
        return grid.getAdapter().getView(p, null, grid).findViewById(R.id.charbutton);
    }

    private String row(int r) {
        StringBuilder s = new StringBuilder();
        for (int k = 0; k < 4; k++) s.append(cellView(4 * r + k).getText());
        return s.toString();
    }

    private void tap(int p) {
        View v = grid.getChildAt(p - grid.getFirstVisiblePosition());
        grid.performItemClick(v != null ? v : grid.getAdapter().getView(p, null, grid), p, 0);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** The words of a round that starts after word id `from`, sorted. */
    private static List<String> words(int from) {
        List<String> w = new ArrayList<>();
        for (int i = 1; i <= 4; i++) w.add(AppUtils.getWord(from + i));
        w.sort(null);
        return w;
    }

    /** The board's rows, sorted; all letters on the board, or of the given words, sorted. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>(Arrays.asList(row(0), row(1), row(2), row(3)));
        rows.sort(null);
        return rows;
    }

    private String letters() {
        return letters(rows());
    }

    private static String letters(List<String> words) {
        char[] c = String.join("", words).toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    /** Swaps letters into place row by row (a row that spells a word is tapped twice to lock it); returns the swaps. */
    private int solve(List<String> targets) {
        int swaps = 0;
        List<String> left = new ArrayList<>(targets);
        Set<Integer> done = new HashSet<>();
        while (!left.isEmpty()) {
            int c = -1;
            for (int r = 0; r < 4; r++) {
                if (done.contains(r)) continue;
                if (left.remove(row(r))) {
                    done.add(r);
                    tap(4 * r);
                    tap(4 * r);
                    c = -2;
                    break;
                }
                if (c == -1) c = r;
            }
            if (c < 0) continue;
            String w = left.get(0);
            int k = 0;
            while (row(c).charAt(k) == w.charAt(k)) k++;
            int q = 4 * c + k + 1;
            while (done.contains(q / 4) || cellView(q).getText().charAt(0) != w.charAt(k)) q++;
            tap(4 * c + k);
            tap(q);
            swaps++;
        }
        return swaps;
    }

    @Test
    public void roundSolvesThenSavesAndResumes() throws Exception {
        installWordData();
        open();
        assertEquals(letters(words(1)), letters());
        assertEquals("1", text(R.id.current_level));
        // past 10 moves a life is lost, the moves refill and the round bonus counts 1 chance instead of 10
        int chances = solve(words(1)) > 10 ? 1 : 10;
        int moves = Integer.parseInt(text(R.id.totalnumber));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // 3 words at 15, the last one ((speedFactor 1 + moves) * chances) * 25 + 1
        int score = Integer.parseInt(text(R.id.solvednumber));
        assertEquals(45 + (1 + moves) * chances * 25 + 1, score);
        assertEquals("2", text(R.id.current_level));
        assertEquals(5, AppPrefs.getStartGameAddr());
        assertEquals(letters(words(5)), letters());

        game.findViewById(R.id.g_tb_game_play).performClick();
        assertTrue(game.isFinishing());
        assertTrue(AppPrefs.getListData());

        open();
        assertEquals(game.getString(R.string.loadsavedgame), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(score), text(R.id.solvednumber));
        assertEquals("2", text(R.id.current_level));
        assertEquals(letters(words(5)), letters());
    }

    @Test
    public void backOnTheLastStageDialogStillStartsTheNextRound() throws Exception {
        installWordData();
        AppPrefs.setGameLevel(1001); // past the top stage
        open();
        solve(words(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        IntentForResult last = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(7, last.requestCode);
        ExitWord_Activity dialog = Robolectric.buildActivity(ExitWord_Activity.class, last.intent).setup().get();
        pressBack(dialog);
        shadowOf(game).receiveResult(last.intent, shadowOf(dialog).getResultCode(), null);
        assertEquals(letters(words(5)), letters());
    }

    /** Opens the hint dialog from the hint button, picks an option and returns its result to the game. */
    private void hint(int option) {
        game.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(6, asked.requestCode);
        ExitWord_Activity dialog = Robolectric.buildActivity(ExitWord_Activity.class, asked.intent).setup().get();
        dialog.findViewById(option).performClick();
        dialog.findViewById(R.id.ib_ok).performClick();
        shadowOf(game).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
    }

    @Test
    public void hintsMarkOneWordOrSolveAllForFiveCoins() throws Exception {
        installWordData();
        RelayPointPrefs.setRelayPoint(6);
        open();

        // one word: its four letters are marked for one coin; asking again before a tap is free
        for (int i = 0; i < 2; i++) {
            hint(R.id.oneWord);
            List<String> marked = new ArrayList<>();
            for (int p = 0; p < 16; p++)
                if (cellView(p).getCurrentTextColor() == Color.YELLOW) marked.add(cellView(p).getText().toString());
            assertTrue(words(1).stream().anyMatch(w -> letters(Arrays.asList(w)).equals(letters(marked))));
            assertEquals("5", text(R.id.g_ib_coin));
        }

        // solve all: five coins, every word in a row, taps do nothing, next starts the following round
        hint(R.id.answer);
        assertEquals("0", text(R.id.g_ib_coin));
        assertEquals(0, RelayPointPrefs.getRelayPoint());
        assertEquals(words(1), rows());
        tap(0);
        tap(1);
        assertEquals("10", text(R.id.totalnumber));
        assertEquals(View.GONE, game.findViewById(R.id.g_ib_keyboard_key_hint).getVisibility());
        game.findViewById(R.id.g_ib_keyboard_key_next).performClick();
        assertEquals(View.VISIBLE, game.findViewById(R.id.g_ib_keyboard_key_hint).getVisibility());
        assertEquals(letters(words(5)), letters());

        // no coins left: the hint button opens the free-coin screen
        game.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        IntentForResult free = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(FreeCoin_Activity.class.getName(), free.intent.getComponent().getClassName());
        assertEquals(2345, free.requestCode);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndSubmitsTheBest() throws Exception {
        installWordData();
        AppPrefs.setNickName("Wren");
        AppPrefs.setWordNickName("Wren12345");
        // a game saved three times with one life lost and 1500 points, as the play button stores it
        AppPrefs.setListData(true);
        AppPrefs.setSaveGame("1--3--1--1--1500");
        open();

        // a fourth save is refused
        game.findViewById(R.id.g_tb_game_play).performClick();
        assertFalse(game.isFinishing());
        assertEquals(game.getString(R.string.checksavernumber), ShadowToast.getTextOfLatestToast());

        // two cells of one row whose swap spells no word either way
        int a = -1, b = -1;
        for (int r = 0; r < 4 && b < 0; r++) {
            for (int k = 1; k < 4 && b < 0; k++) {
                String w = row(r), t = w.charAt(k) + w.substring(1, k) + w.charAt(0) + w.substring(k + 1);
                if (w.charAt(0) != w.charAt(k) && !words(1).contains(w) && !words(1).contains(t)) {
                    a = 4 * r;
                    b = a + k;
                }
            }
        }
        // the same cell twice costs no move
        tap(a);
        tap(a);
        assertEquals("10", text(R.id.totalnumber));
        for (int i = 0; i < 11; i++) {
            tap(a);
            tap(b);
        }
        assertEquals(game.getString(R.string.usechance), ShadowToast.getTextOfLatestToast());
        assertEquals("10", text(R.id.totalnumber));
        for (int i = 0; i < 11; i++) {
            tap(a);
            tap(b);
        }

        IntentForResult end = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(RankingWord_Activity.class.getName(), end.intent.getComponent().getClassName());
        assertEquals(33, end.requestCode);
        assertFalse(AppPrefs.getListData());
        assertEquals(1500, AppPrefs.getBestWordScore());
        assertEquals(1500, AppPrefs.getMyCurrentPoint());
        assertTrue(AppPrefs.getWordTotalScore().startsWith("Wren--1500--ALPHA--1000"));

        // the ranking lists the submitted best; its OK starts a new game
        RankingWord_Activity ranking = Robolectric.buildActivity(RankingWord_Activity.class, end.intent).setup().get();
        ListView list = ranking.findViewById(R.id.lv_word);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        boolean listed = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            listed |= ((TextView) v.findViewById(R.id.name_item)).getText().toString().equals("Wren")
                    && ((TextView) v.findViewById(R.id.score_item)).getText().toString().equals("1,500");
        }
        assertTrue(listed);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ranking.findViewById(R.id.ib_ok).performClick();
        shadowOf(game).receiveResult(end.intent, shadowOf(ranking).getResultCode(), null);
        assertEquals("0", text(R.id.solvednumber));
        assertEquals("1", text(R.id.current_level));
    }
}
