/*
 * Plays the word relay through its own views, starting from the menu's relay button. The static
 * helpers are shared with RankingTest. say types a word and presses enter, returning the toast it
 * raised. arm opens the item panel with the hint key and taps one item. answer finds a dictionary
 * word that chains from the field's hint. After the player's word, idle(6000) lets the computer
 * reply, and rows(r).getCount() counts both sides. The tests cover rejections, items, pausing with
 * save and restore, mission scoring set through the private currentMission field, grading up,
 * speech, the exit dialog, the place-name rule and the explanation language.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The word relay (job 6), played through its own views from the menu. */
public class RelayTest extends AppTestBase {

    /**
     * Runs every main-looper message due in the next ms milliseconds; the relay's timers only move
     * when this is called.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().trim();
    }

    /** Types a word into the field and presses the enter key; returns the toast it gave, if any. */
    static String say(Relay_Activity r, String word) {
        // Toasts from earlier calls are cleared, so a null return means this word raised none.
        ShadowToast.reset();
        ((EditText) r.findViewById(R.id.et_settings_input_word)).setText(word);
        r.findViewById(R.id.g_ib_keyboard_key_enter).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static void arm(Relay_Activity r, int armId) {
        // The hint key opens the item panel; the item itself is tapped second.
        r.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        r.findViewById(armId).performClick();
    }

    static ListView rows(Activity a) {
        return a.findViewById(R.id.g_lv_relay);
    }

    /** The word of a board row, as its view shows it. */
    static String row(Activity a, int i) {
        // A new view is built from the adapter on each call, and the word is split across
        // insertitem0 and insertitem1.
        View v = rows(a).getAdapter().getView(i, null, rows(a));
        return text(v, R.id.insertitem0) + text(v, R.id.insertitem1);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString().trim();
    }

    /** A word not on the board that starts with a chain syllable the field's hint shows ("x" or "x(y)"). */
    static String answer(Relay_Activity r) {
        // A head qualifies if the hint contains it anywhere, so both syllables of the "x(y)" form
        // are tried.
        String chains = ((EditText) r.findViewById(R.id.et_settings_input_word)).getHint().toString();
        Set<String> used = new HashSet<>();
        // Board rows may carry a "*" mark, as the second 가공 does below, so it is removed before
        // comparing.
        for (int i = 0; i < rows(r).getCount(); i++) used.add(row(r, i).replace("*", ""));
        String[] heads = AppUtils.loadWords();
        // Word ids for heads[i] run from starts[i] up to starts[i + 1] − 1.
        int[] starts = AppUtils.loadIndexes(10);
        for (int i = 0; i < heads.length; i++) {
            for (int id = starts[i]; chains.contains(heads[i]) && id < starts[i + 1]; id++) {
                String w = AppUtils.getReading(id, 1);
                // Skips a reading ending in "1", a word whose next entry's reading ends in "1",
                // and any word already on the board. The result is null when no hinted head offers
                // such a word.
                if (!w.endsWith("1") && !AppUtils.getReading(id + 1, 1).endsWith("1") && !used.contains(w)) return w;
            }
        }
        return null;
    }

    static ActivityController<Relay_Activity> fromMenu() {
        // Asserts that the menu tap starts Relay_Activity, then builds the relay from that intent.
        // The controller is returned so tests can pause, stop and destroy the relay.
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
        start.findViewById(R.id.ib_main_relay).performClick();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(Relay_Activity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Relay_Activity.class, next).setup();
    }

    @Test
    public void relayPlaysFromMenuUntilTheClockEnds() throws Exception {
        installWordData();
        ActivityController<Relay_Activity> c = fromMenu();
        Relay_Activity r = c.get();
        assertEquals(1, rows(r).getCount());
        String first = answer(r);
        assertNull(say(r, first));
        assertEquals(2, rows(r).getCount());
        // A made-up word that does start with the last syllable of first raises relay_toast_no.
        assertEquals(r.getString(R.string.relay_toast_no), say(r, first.substring(first.length() - 1) + "뷁뷁"));
        assertNull(say(r, "  ")); // only spaces: ignored like a one-letter word
        // Whichever of 회사 and 사회 does not start with the last syllable of first, so the chain is
        // broken and not_found is raised.
        assertEquals(r.getString(R.string.not_found), say(r, first.endsWith("사") ? "회사" : "사회"));
        arm(r, R.id.g_arm_joker);
        // A joker does not let a word already on the board be played again.
        assertEquals(r.getString(R.string.relay_toast_duplicate), say(r, first));
        idle(6000);
        assertEquals(3, rows(r).getCount());
        assertEquals(first, row(r, 1));
        // The one accepted word with its reply scores at least 110.
        assertTrue(Integer.parseInt(text(r, R.id.g_tv_keyboard_score)) >= 110);

        String chains = ((EditText) r.findViewById(R.id.et_settings_input_word)).getHint().toString();
        arm(r, R.id.g_arm_hint);
        idle(500);
        String hint = text(r, R.id.tv_hint_msg);
        // The hint item shows a word whose first syllable is among the current chain syllables,
        // and the hint counter reads 19.
        assertTrue(hint, chains.contains(hint.substring(0, 1)));
        assertEquals("19", text(r, R.id.g_ib_hint));
        r.findViewById(R.id.pass_btn).performClick();
        assertNull(say(r, hint));
        assertEquals(4, rows(r).getCount());
        idle(6000);

        String score = text(r, R.id.g_tv_keyboard_score);
        // The play button pauses the game; the controller is then destroyed so the next fromMenu
        // must restore the saved game.
        r.findViewById(R.id.g_tb_game_play).performClick();
        assertTrue(r.isFinishing());
        c.pause().stop().destroy();

        r = fromMenu().get();
        assertEquals(r.getString(R.string.loadsavedgame), ShadowToast.getTextOfLatestToast());
        // The restored board keeps all five rows, the hinted word at index 3, and the score.
        assertEquals(5, rows(r).getCount());
        assertEquals(hint, row(r, 3));
        assertEquals(score, text(r, R.id.g_tv_keyboard_score));
        // The clock runs out, the relay opens the ranking, and the final score is stored as the
        // current point.
        idle(301000);
        Intent ranking = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(Ranking_Activity.class.getName(), ranking.getComponent().getClassName());
        assertEquals(Integer.parseInt(score), AppPrefs.getMyCurrentPoint());
    }

    @Test
    public void armsMissionAndLetterRunScore() throws Exception {
        installWordData();
        Relay_Activity r = fromMenu().get();
        Field mission = Relay_Activity.class.getDeclaredField("currentMission");
        // currentMission is private, so it is set through reflection.
        mission.setAccessible(true);
        mission.setInt(r, 6); // three-letter words score 50
        arm(r, R.id.g_arm_3);
        String[] words = {"가구", "가부장", "가치형태"};
        int[] scores = {110, 270, 945}; // 5 + 5, 50 + 10, 5 + 15 + 555 for lengths 2-3-4, each + 100
        for (int i = 0; i < 3; i++) {
            if (i == 2) arm(r, R.id.g_arm_saja);
            arm(r, R.id.g_arm_joker);
            assertNull(say(r, words[i]));
            idle(6000);
            assertEquals(String.valueOf(scores[i]), text(r, R.id.g_tv_keyboard_score));
            // Each reply is row 2i + 2. The first two have three letters after g_arm_3, and the
            // third has four after g_arm_saja.
            assertEquals(i < 2 ? 3 : 4, row(r, 2 * i + 2).length());
        }
        assertEquals("태자문학", row(r, 6)); // the only four-character idiom under 태
        assertEquals("17", text(r, R.id.g_ib_hint));
        assertEquals("", text(r, R.id.cyclehit_point));
    }

    @Test
    public void secondSensesAlternativesAndUsedWordsAfterRestore() throws Exception {
        installWordData();
        ActivityController<Relay_Activity> c = fromMenu();
        Relay_Activity r = c.get();
        String dup = r.getString(R.string.relay_toast_duplicate);
        String[] words = {"가방", "가공", "가공", "가공", "권력"};
        // 가공 is accepted twice, the second time listed as 가공* in row 5. A third try is refused as
        // a duplicate.
        String[] toasts = {null, null, null, dup, null};
        for (int i = 0; i < words.length; i++) {
            arm(r, R.id.g_arm_joker);
            assertEquals(toasts[i], say(r, words[i]));
            idle(6000);
        }
        assertEquals("가공*", row(r, 5));
        assertTrue(row(r, 8).startsWith("역")); // 력 has no words: the computer answers under its mapped 역
        arm(r, R.id.g_arm_joker);
        say(r, "가사");
        r.findViewById(R.id.g_tb_game_play).performClick(); // paused on the player's word
        c.pause().stop().destroy();

        r = fromMenu().get();
        assertEquals(11, rows(r).getCount()); // so the restored game starts with the computer's answer
        assertTrue(row(r, 10).startsWith("사"));
        for (String w : new String[] {"가방", "가공"}) {
            arm(r, R.id.g_arm_joker);
            // The words played before the pause are still refused after restore.
            assertEquals(dup, say(r, w));
        }
    }

    @Test
    public void clockRunsAfterARestartInModeOneAndOnceAfterAFailedRestore() throws Exception {
        installWordData();
        AppPrefs.setStartMan(1); // the player opens
        ActivityController<Relay_Activity> c = fromMenu();
        Relay_Activity r = c.get();
        idle(301000);
        // 301 s runs the clock out; RESULT_OK from the ranking restarts the game.
        Intent ranking = shadowOf(r).getNextStartedActivityForResult().intent;
        shadowOf(r).receiveResult(ranking, Activity.RESULT_OK, new Intent()); // restart
        ProgressBar bar = r.findViewById(R.id.g_pb_keyboard_limited_time);
        int before = bar.getProgress();
        idle(10000);
        // The time bar gains 10 in 10 s after the restart.
        assertEquals(before + 10, bar.getProgress());
        c.pause().stop().destroy();

        AppPrefs.setListRealyData(true); // flagged as saved, but no saved list: a fresh game starts
        bar = fromMenu().get().findViewById(R.id.g_pb_keyboard_limited_time);
        before = bar.getProgress();
        idle(10000);
        assertEquals(before + 10, bar.getProgress()); // one second a second
    }

    @Test
    public void tenAnswersGradeUp() throws Exception {
        installWordData();
        Relay_Activity r = fromMenu().get();
        String toast = null;
        // Jokers free the start; the computer answers under 기, 사, 자 or 지, which hold plenty of words.
        String[] words = {"공기", "공사", "공자", "대기", "대사", "대지", "무기", "무사", "무지", "수사"};
        for (int i = 0; i < 10; i++) {
            // The input counter counts down from 10 while the level stays 0.
            assertEquals(String.valueOf(10 - i), text(r, R.id.g_ib_input));
            assertEquals("0", text(r, R.id.current_level));
            arm(r, R.id.g_arm_joker);
            toast = say(r, words[i]);
            idle(6000);
        }
        // The tenth accepted word raises the gradeup toast, sets the level to 1 and resets the
        // counter to 10.
        assertEquals(r.getString(R.string.gradeup), toast);
        assertEquals("1", text(r, R.id.current_level));
        assertEquals("10", text(r, R.id.g_ib_input));
    }

    @Test
    public void tappedRowIsSpokenAndBackOpensTheExitDialog() throws Exception {
        installWordData();
        AppPrefs.setWordLevel(3); // an explanation language that speaks the word itself
        ((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
        try {
            Relay_Activity r = fromMenu().get();
            // Tapping row 0 speaks that row's word and marks its sol0 view as selected.
            shadowOf(rows(r)).performItemClick(0);
            assertEquals(row(r, 0), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().trim());
            assertTrue(rows(r).getAdapter().getView(0, null, rows(r)).findViewById(R.id.sol0).isSelected());

            say(r, answer(r));
            // Back opens the exit dialog of type 2 and clears the saved-game flag; the relay stays
            // open.
            pressBack(r);
            Exit_Activity exit = follow(r, Exit_Activity.class);
            assertEquals(2, exit.getIntent().getIntExtra("extras_dialog_type", 0));
            assertFalse(AppPrefs.getListRealyData());
            assertFalse(r.isFinishing());
            exit.findViewById(R.id.ib_cancel).performClick();
            // Cancel's result keeps the relay open, while OK's result, delivered with an intent,
            // finishes it.
            shadowOf(r).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), null);
            assertFalse(r.isFinishing());
            pressBack(r);
            exit = follow(r, Exit_Activity.class);
            exit.findViewById(R.id.ib_ok).performClick();
            shadowOf(r).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), new Intent());
            assertTrue(r.isFinishing());
        } finally {
            Field tts = ZalrotroApplication.class.getDeclaredField("tts");
            tts.setAccessible(true);
            tts.set(null, null);
        }
    }

    @Test
    public void longWordsMeetMissionsZeroAndEight() throws Exception {
        installWordData();
        Relay_Activity r = fromMenu().get();
        Field mission = Relay_Activity.class.getDeclaredField("currentMission");
        mission.setAccessible(true);
        String[] words = {"철도고등학교", "가격자유화"}; // six letters for mission 0 (five or more), five for mission 8
        int[] scores = {175, 395}; // 50 + 25, then 50 * combo 2 + 20, each + 100
        for (int i = 0; i < 2; i++) {
            // Mission 0 for the first word and mission 8 for the second, set through reflection.
            mission.setInt(r, 8 * i);
            arm(r, R.id.g_arm_joker);
            assertNull(say(r, words[i]));
            idle(6000);
            assertEquals(String.valueOf(scores[i]), text(r, R.id.g_tv_keyboard_score));
        }
    }

    @Test
    public void placeNameRuleRefusesPlaceNamesWhenOff() throws Exception {
        installWordData();
        for (int i = 0; i < 2; i++) {
            Select_Rule_Activity rules = Robolectric.buildActivity(Select_Rule_Activity.class).setup().get();
            // Runs posted work so the rule list has child views before one is tapped.
            idle(0);
            ListView list = rules.findViewById(R.id.lv_dicionary);
            list.performItemClick(list.getChildAt(2), 2, 2); // 지명 허용: off, then on again
            // OK stores the toggled rule before the relay is opened again.
            rules.findViewById(R.id.ib_ok).performClick();
            Relay_Activity r = fromMenu().get();
            arm(r, R.id.g_arm_joker);
            // While place names are refused, 태백시 raises entry 4 of word_type and the board keeps
            // its single row; once allowed, the word is taken and the board has two rows.
            assertEquals(i == 0 ? r.getResources().getStringArray(R.array.word_type)[4] : null, say(r, "태백시"));
            assertEquals(i + 1, rows(r).getCount());
        }
    }

    @Test
    public void explanationRowFollowsTheLanguageAndIsSpoken() throws Exception {
        installWordData();
        ((ZalrotroApplication) ZalrotroApplication.getInstance()).initTts();
        try {
            String[] shown = new String[2];
            for (int i = 0; i < 2; i++) {
                AppPrefs.setWordLevel(4 - 3 * i); // 한국어, the default on a Korean phone, then 漢字
                Relay_Activity r = fromMenu().get();
                arm(r, R.id.g_arm_joker);
                assertNull(say(r, "가격"));
                View v = rows(r).getAdapter().getView(1, null, rows(r));
                // Row 1's explanation views are read and joined into one string per language.
                shown[i] = text(v, R.id.sol1) + text(v, R.id.sentence1);
                shadowOf(rows(r)).performItemClick(1);
                // The tapped explanation row is spoken in each language.
                assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().trim().isEmpty());
            }
            // The two languages show different explanation text.
            assertNotEquals(shown[0], shown[1]);
        } finally {
            Field tts = ZalrotroApplication.class.getDeclaredField("tts");
            tts.setAccessible(true);
            tts.set(null, null);
        }
    }
}
