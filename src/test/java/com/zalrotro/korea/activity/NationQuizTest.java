/*
 * Plays the consonant quiz through its views. Each test reinstalls the word data, opens the quiz
 * and works out the expected answer only from what the screen shows. It then taps the syllable
 * keys and the OK, hint, back, clear, pass and restart buttons, and checks the level, coin and
 * input texts. answerOnScreen matches each quiz word's initial consonants against the visible
 * slots and its syllables against the 14 keys. hintOf finds the reading the question should show
 * for an answer. The static view and type helpers find views by resource name, so other quiz tests
 * can reuse them.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.network.AppUtils;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The consonant (nation) quiz: syllable keys into the answer, coin hints, pass and restart. */
public class NationQuizTest extends AppTestBase {

    /**
     * Syllables counted as filler keys when more than one quiz word fits the screen; the candidate
     * containing fewer of them is taken as the answer.
     */
    private static final String FILLERS = "각나대론물바수이자차통포화가농도마비상아지";

    /**
     * The quiz under test; each start() replaces it with a freshly built one.
     */
    private NationQuiz_Activity quiz;

    @Test
    public void rightAnswerAdvancesTheQuiz() throws Exception {
        start();
        String answer = answerOnScreen();
        String question = question();
        // The question shown must be reading 3 of the quiz word whose reading 1 is the answer.
        assertEquals(hintOf(answer), question);
        type(answer);
        quiz.findViewById(R.id.g_ib_ok).performClick();
        // Runs two seconds of delayed main-looper work before the level and the next question are
        // read.
        settle();
        assertEquals("1", text(R.id.currentlevel));
        assertEquals("", text(R.id.g_tv_keyboard_input));
        assertNotEquals(answer, answerOnScreen());
        assertEquals(hintOf(answerOnScreen()), question());
        assertNotEquals(question, question());
    }

    /** The question the empty answer field shows. */
    private String question() {
        // The question lives in the input field's hint, not in its text, and is trimmed before
        // comparison.
        return ((TextView) quiz.findViewById(R.id.g_tv_keyboard_input)).getHint().toString().trim();
    }

    private static String hintOf(String answer) {
        // Scans the quiz word indices in order and returns reading 3 of the first whose reading 1
        // equals the answer; a null result makes the caller's comparison with the question fail.
        for (int id : AppUtils.getWordIndices(2)) {
            if (AppUtils.getReading(id, 1).equals(answer)) return AppUtils.getReading(id, 3);
        }
        return null;
    }

    @Test
    public void hintsCostCoinsAndLeaveOneSyllableHidden() throws Exception {
        start();
        String answer = answerOnScreen();
        // Twelve taps exceed the nine slots, so the quiz's own limit decides how many reveals
        // happen and what they cost.
        for (int i = 0; i < 12; i++) quiz.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        int hidden = 0;
        for (int i = 0; i < answer.length(); i++) {
            TextView slot = slot(i);
            assertEquals(View.VISIBLE, slot.getVisibility());
            // A slot counts as hidden when its text differs from the answer's syllable at the same
            // index; each slot must still be visible.
            if (!slot.getText().toString().equals(answer.substring(i, i + 1))) hidden++;
        }
        assertEquals(1, hidden);
        // The balance expected is 20 minus the answer length, e.g. 17 after a three-syllable
        // answer, and the coin view shows the same number.
        assertEquals(20 - answer.length(), RelayPointPrefs.getRelayPoint());
        assertEquals(String.valueOf(20 - answer.length()), text(R.id.currentcoin));

        RelayPointPrefs.setRelayPoint(0);
        // A fresh quiz with zero coins: the hint tap only raises the useupcoin toast, the first
        // slot stays invisible and the balance stays at 0.
        start();
        quiz.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        assertEquals(quiz.getString(R.string.useupcoin), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, slot(0).getVisibility());
        assertEquals(0, RelayPointPrefs.getRelayPoint());
    }

    @Test
    public void wrongAnswerKeepsQuestionAndPassRestartMoveOn() throws Exception {
        start();
        String answer = answerOnScreen();
        type(answer);
        // Back removes only the last typed syllable; clear then empties the whole input.
        quiz.findViewById(R.id.g_ib_keyboard_key_back).performClick();
        assertEquals(answer.substring(0, answer.length() - 1), text(R.id.g_tv_keyboard_input));
        quiz.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        assertEquals("", text(R.id.g_tv_keyboard_input));

        String extra = "";
        // Finds the first key, from key 0 upward, whose syllable the answer does not contain; the
        // loop starts from the empty string, which every string contains, so at least one key is
        // read.
        for (int k = 0; answer.contains(extra); k++) extra = view(quiz, "g_ib_keyboard_key_" + k).getText().toString();
        type(answer + extra);
        // The answer plus one extra syllable is wrong, so the level stays 0 and the same question
        // remains.
        quiz.findViewById(R.id.g_ib_ok).performClick();
        settle();
        assertEquals("0", text(R.id.currentlevel));
        assertEquals(answer, answerOnScreen());

        quiz.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        // Pass moves to another question without raising the level.
        quiz.findViewById(R.id.g_ib_keyboard_key_pass).performClick();
        assertEquals("0", text(R.id.currentlevel));
        String next = answerOnScreen();
        assertNotEquals(answer, next);

        type(next);
        quiz.findViewById(R.id.g_ib_ok).performClick();
        settle();
        assertEquals("1", text(R.id.currentlevel));
        // Restart brings the level from 1 back to 0.
        quiz.findViewById(R.id.ib_restart).performClick();
        assertEquals("0", text(R.id.currentlevel));
    }

    private void start() throws Exception {
        // The word data is reinstalled before each build, so a second start() in one test gets a
        // new quiz that reads the current prefs, e.g. the zeroed coin balance.
        installWordData();
        quiz = Robolectric.buildActivity(NationQuiz_Activity.class).setup().get();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) quiz.findViewById(id)).getText().toString();
    }

    private TextView slot(int i) {
        // Slots are the views named keyboard0 to keyboard8.
        return view(quiz, "keyboard" + i);
    }

    static TextView view(Activity a, String name) {
        // Looks an id up by its resource name in the app's package, so loops can reach numbered
        // views such as g_ib_keyboard_key_0 to g_ib_keyboard_key_13.
        return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    /** Taps, for each syllable, a free key showing it (the same key is never tapped twice). */
    static void type(Activity a, String word) {
        // One flag per key. A repeated syllable needs a second key showing it: a word like 가가
        // fails with "no key for 가" unless two keys show 가.
        boolean[] used = new boolean[14];
        for (char c : word.toCharArray()) {
            int k = 0;
            while (k < 14 && (used[k] || !view(a, "g_ib_keyboard_key_" + k).getText().toString().equals(String.valueOf(c)))) k++;
            assertTrue("no key for " + c, k < 14);
            used[k] = true;
            view(a, "g_ib_keyboard_key_" + k).performClick();
        }
    }

    private void type(String word) {
        type(quiz, word);
    }

    /**
     * The quiz country that fits the consonant slots and the keys, as a player who knows the list
     * reads it; where two fit, the one needing fewer filler keys is the answer.
     */
    private String answerOnScreen() {
        StringBuilder consonants = new StringBuilder(), keys = new StringBuilder();
        // Reads slots left to right until the first GONE slot or the ninth; INVISIBLE slots still
        // count and add their text.
        for (int i = 0; i < 9 && slot(i).getVisibility() != View.GONE; i++) consonants.append(slot(i).getText());
        // All 14 key labels joined, so a syllable's presence is a single indexOf.
        for (int k = 0; k < 14; k++) keys.append(view(quiz, "g_ib_keyboard_key_" + k).getText());
        String best = null;
        // Start value above any real count: a candidate has at most nine syllables, so it has at
        // most nine fillers.
        int bestFillers = 99;
        for (int id : AppUtils.getWordIndices(2)) {
            String w = AppUtils.getReading(id, 1);
            // Only quiz words with exactly as many syllables as visible slots are candidates.
            if (w.length() != consonants.length()) continue;
            int fillers = 0;
            boolean fits = true;
            for (int i = 0; i < w.length(); i++) {
                char c = w.charAt(i);
                // A syllable fits when some key shows it and its initial consonant matches the
                // slot. By Unicode Hangul composition, the initial index is (code − 0xAC00) / 588.
                // For example, 나 is U+B098, 0x498 is 1176, and 1176 / 588 is 2, which gives ㄴ, the
                // third entry.
                fits &= keys.indexOf(String.valueOf(c)) >= 0
                        && "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ".charAt((c - 0xAC00) / 588) == consonants.charAt(i);
                if (FILLERS.indexOf(c) >= 0) fillers++;
            }
            // The strict comparison keeps the earlier word when two fit with the same filler
            // count.
            if (fits && fillers < bestFillers) {
                best = w;
                bestFillers = fillers;
            }
        }
        // The test fails here if no quiz word fits the screen.
        assertNotNull(best);
        return best;
    }
}
