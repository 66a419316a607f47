/*
 * Drives the word-game guide from the main menu under Robolectric. The main looper is advanced by
 * hand so the demo's timed steps run. The first test shows the first tap on the menu's word-game
 * button opening the guide for a result. After Finish, it hands the guide's result code back to
 * the menu and checks that the menu starts the game and that a second tap starts it directly. The
 * second test restarts the demo during and after a run, then leaves by Back.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/** The word-game guide: its demo plays, Finish marks it seen and the menu then opens the game directly. */
public class GuideDemoTest extends AppTestBase {

    /**
     * The demo moves only when this is called: it runs every main-looper message due within the
     * next ms milliseconds.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int background(Activity a, int id) {
        // Gives the drawable resource id the background was created from, so demo frames compare
        // directly with R.drawable ids.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Pops the next activity the menu started for a result; it is null if the tap started none
     * that way.
     */
    private static IntentForResult clickWordGame(Start_Activity start) {
        start.findViewById(R.id.tb_wordgame).performClick();
        return shadowOf(start).getNextStartedActivityForResult();
    }

    @Test
    public void demoPlaysAndFinishMakesTheMenuOpenTheGame() {
        Start_Activity start = Robolectric.buildActivity(Start_Activity.class).setup().get();
        IntentForResult asked = clickWordGame(start);
        assertEquals(GuideDemo_Activity.class.getName(), asked.intent.getComponent().getClassName());
        // The guide is built from the exact intent the menu sent, so any extras in it reach the
        // guide.
        GuideDemo_Activity guide = Robolectric.buildActivity(GuideDemo_Activity.class, asked.intent).setup().get();
        // After 1.1 s the demo is running; 12 s more carries it past its last step, which leaves
        // help8 and help_msg4 on screen.
        idle(1100);
        assertTrue(guide.animating);
        idle(12000);
        assertFalse(guide.animating);
        assertEquals(R.drawable.help8, background(guide, R.id.help_img));
        assertEquals(R.drawable.help_msg4, background(guide, R.id.help_msgimg));

        guide.findViewById(R.id.ib_finish).performClick();
        assertTrue(guide.isFinishing());
        assertTrue(AppPrefs.getWordGameHelpGuide());
        // Separately built activities do not pass results to each other, so the guide's result
        // code is delivered to the menu by hand; the menu answers by starting the game.
        shadowOf(start).receiveResult(asked.intent, shadowOf(guide).getResultCode(), null);
        IntentForResult game = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(WordGame_Activity.class.getName(), game.intent.getComponent().getClassName());

        // seen: the button now opens the game itself
        IntentForResult next = clickWordGame(start);
        assertEquals(WordGame_Activity.class.getName(), next.intent.getComponent().getClassName());
        // The direct launch uses the same request code as the launch that followed the guide.
        assertEquals(game.requestCode, next.requestCode);
    }

    @Test
    public void restartWaitsForTheDemoAndBackLeavesItUnseen() {
        GuideDemo_Activity guide = Robolectric.buildActivity(GuideDemo_Activity.class).setup().get();
        idle(500);
        // A restart at 0.5 s, while the demo runs, is not ignored: 3.5 s later the message image
        // is help_msg1, and a second restart at that point changes nothing at once.
        guide.findViewById(R.id.ib_restart).performClick();
        idle(3500);
        assertEquals(R.drawable.help_msg1, background(guide, R.id.help_msgimg));
        guide.findViewById(R.id.ib_restart).performClick();
        assertEquals(R.drawable.help_msg1, background(guide, R.id.help_msgimg));

        idle(12000);
        // one demo only: two clicks in each of steps 1 to 4, one in step 5
        assertEquals(9, shadowOf(guide.soundPool).getResourcePlaybacks(R.raw.click).size());
        // Once the demo is over, restart resets the message to help_msg immediately and the demo
        // is animating again 1.1 s later.
        guide.findViewById(R.id.ib_restart).performClick();
        assertEquals(R.drawable.help_msg, background(guide, R.id.help_msgimg));
        idle(1100);
        assertTrue(guide.animating);

        // Leaving by Back finishes the guide without setting the seen flag that Finish sets.
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
        assertFalse(AppPrefs.getWordGameHelpGuide());
    }
}
