/*
 * Checks the riddle game against riddle.dat, read straight from the source tree. The activity
 * shows a riddle, record() finds which record of the file holds that text, and answer() gives the
 * words to type. The file is read as fixed 107-byte records: an 80-byte EUC-KR riddle field, then
 * a 20-byte answer field whose first ';'-separated entry is typed. settle() runs two seconds of
 * the main looper so the delayed move to the next riddle happens before the assertions. start()
 * must run first in each test, since text() and slot() read views of the activity it builds.
 */
package com.zalrotro.korea.activity;

import static com.zalrotro.korea.activity.NationQuizTest.type;
import static com.zalrotro.korea.activity.NationQuizTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The riddle game: riddles from riddle.dat, the consonant hint and the reveal, the timed run. */
public class RiddleTest extends AppTestBase {

    /**
     * Rebuilt by start() in each test; every view helper reads from it.
     */
    private Riddle_Activity riddle;

    @Test
    public void rightAnswerAdvancesToTheNextRiddle() throws Exception {
        start();
        String shown = text(R.id.g_tv_keyboard_input);
        // The record number is found from the on-screen text, not assumed, so the test works
        // whichever riddle the activity chooses first.
        int record = record(shown);
        type(riddle, answer(record));
        // The next riddle is posted with a delay, so nothing has changed until the looper is
        // advanced.
        settle();
        // The score and the stored riddle address both equal the solved record's number. For
        // example, solving record 5 shows "5", stores 5 and then shows record 6, so riddles run in
        // file order.
        assertEquals(String.valueOf(record), text(R.id.score));
        assertEquals(record, AppPrefs.getRiddleGameAddr());
        assertEquals(record + 1, record(text(R.id.g_tv_keyboard_input)));
        // The input slots are emptied for the new riddle.
        assertEquals("", slot(0));
    }

    @Test
    public void hintRevealAndWrongAnswerFollowTheRules() throws Exception {
        RelayPointPrefs.setRelayPoint(3);
        AppPrefs.setUseSound(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer shadow is collected as it is created, so the first one's state can be
        // checked after a second sound is played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        start();
        String shown = text(R.id.g_tv_keyboard_input);
        String answer = answer(record(shown));
        riddle.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        // After one hint the counter shows "2", and the first slot holds the consonant the game
        // supplies.
        assertEquals("2", text(R.id.g_ib_hint));
        assertEquals("ㅊ", slot(0));

        String wrong = "";
        // Builds a wrong answer as long as the real one by walking g_ib_keyboard_key_0, _1, … and
        // keeping only keys whose text does not occur in the answer. The typed string therefore
        // shares no letter with the answer.
        for (int k = 0; wrong.length() < answer.length(); k++) {
            String key = view(riddle, "g_ib_keyboard_key_" + k).getText().toString();
            if (!answer.contains(key)) wrong += key;
        }
        type(riddle, wrong);
        settle();
        // A wrong answer keeps the same riddle on screen and leaves the hinted consonant in place.
        assertEquals(shown, text(R.id.g_tv_keyboard_input));
        assertEquals("ㅊ", slot(0));
        // the wrong answer's sound gets a new player; the one it replaces is released
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // With points left, the clear key reveals the answer's first letter, shows the usetwopoint
        // message and empties the relay points. The game then moves on, so after settling a
        // different riddle is shown.
        riddle.findViewById(R.id.g_ib_keyboard_key_clear).performClick();
        assertEquals(riddle.getString(R.string.usetwopoint), ShadowToast.getTextOfLatestToast());
        assertEquals(answer.substring(0, 1), slot(0));
        assertEquals(0, RelayPointPrefs.getRelayPoint());
        settle();
        assertNotEquals(shown, text(R.id.g_tv_keyboard_input));

        // With no points left, the hint only shows the needpause message: no letter is given and
        // the counter reads "0".
        riddle.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        assertEquals(riddle.getString(R.string.needpause), ShadowToast.getTextOfLatestToast());
        assertEquals("", slot(0));
        assertEquals("0", text(R.id.g_ib_hint));
    }

    @Test
    public void timedRunEndsAndRestarts() throws Exception {
        start();
        String shown = text(R.id.g_tv_keyboard_input);
        // One letter is typed before the timer runs out; the restart check below depends on it
        // being discarded.
        view(riddle, "g_ib_keyboard_key_0").performClick();
        // Running 101 seconds takes the timer past its limit, and the bar stops at 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101));
        assertEquals(100, ((ProgressBar) riddle.findViewById(R.id.g_pb_keyboard_limited_time)).getProgress());
        // When time is up, the keyboard is hidden, OK is removed and the end-of-game panel
        // (mini_button) appears.
        assertEquals(View.INVISIBLE, riddle.findViewById(R.id.g_ib_keyboard).getVisibility());
        assertEquals(View.GONE, riddle.findViewById(R.id.g_ib_ok).getVisibility());
        assertEquals(View.VISIBLE, riddle.findViewById(R.id.mini_button).getVisibility());

        // Restart brings back the keyboard and the same riddle, not a new one.
        riddle.findViewById(R.id.ib_restart).performClick();
        assertEquals(View.VISIBLE, riddle.findViewById(R.id.g_ib_keyboard).getVisibility());
        assertEquals(View.GONE, riddle.findViewById(R.id.mini_button).getVisibility());
        assertEquals(shown, text(R.id.g_tv_keyboard_input));
        // One idle pass runs the first timer tick, so the bar starts again at 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ProgressBar) riddle.findViewById(R.id.g_pb_keyboard_limited_time)).getProgress());
        // the letter typed as the time ran out is gone, so the answer is taken
        type(riddle, answer(record(shown)));
        settle();
        assertEquals(record(shown) + 1, record(text(R.id.g_tv_keyboard_input)));

        riddle.findViewById(R.id.ib_finish).performClick();
        assertTrue(riddle.isFinishing());
    }

    /**
     * The word data is installed before the activity is built, because setup() already loads a
     * riddle.
     */
    private void start() throws Exception {
        installWordData();
        riddle = Robolectric.buildActivity(Riddle_Activity.class).setup().get();
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private String text(int id) {
        return ((TextView) riddle.findViewById(id)).getText().toString();
    }

    /**
     * Slot i is the view whose resource name is "keyboard" followed by i, looked up by name.
     */
    private String slot(int i) {
        return view(riddle, "keyboard" + i).getText().toString();
    }

    private static byte[] data() throws Exception {
        // A path relative to the project directory, so the tests must run with that directory as
        // the working directory.
        return Files.readAllBytes(Paths.get("src/main/assets/Zalrotro/wordDir/riddle.dat"));
    }

    /** The record of riddle.dat whose riddle text is on screen. */
    private static int record(String shown) throws Exception {
        byte[] d = data();
        // Starts at record 1, so record 0 is never matched, and scans only whole records; a
        // 1070-byte file gives records 1 to 9. The first record whose trimmed riddle text appears
        // in the shown string wins.
        for (int r = 1; r < d.length / 107; r++) {
            if (shown.contains(new String(d, r * 107, 80, "EUC-KR").trim())) return r;
        }
        // The test fails here if no record's text is on screen.
        throw new AssertionError("no riddle shown: " + shown);
    }

    private static String answer(int record) throws Exception {
        // The answer field starts 80 bytes into the record; for record 3 it is bytes 401 to 420.
        // Only the part before the first ';' is returned.
        return new String(data(), record * 107 + 80, 20, "EUC-KR").trim().split(";")[0];
    }
}
