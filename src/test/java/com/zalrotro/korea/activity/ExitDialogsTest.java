/*
 * Robolectric tests of the two exit dialogs. Each dialog is reached either from a real Back press
 * in the word game or by starting it directly with the extras_dialog_type a caller would set.
 * Results are routed by hand: the test reads the dialog's result code and passes it to the game
 * with receiveResult. The tests cover Exit_Activity's type 2 and the no-extra case, and
 * ExitWord_Activity's Back exit and types 6 and 7. The type 6 hint choice reads and writes
 * AppPrefs' hint type and the RelayPointPrefs coin count.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Exit_Activity (the relay's exit) and ExitWord_Activity (the word game's exit, hint choice and last stage). */
public class ExitDialogsTest extends AppTestBase {

    /** Starts a dialog with the extras its caller puts in. */
    private static <T extends Activity> T dialog(Class<T> cls, int type) {
        // Only the type extra is set; the dialog under test reads everything else from
        // preferences.
        Intent it = new Intent(AppContext.getContext(), cls).putExtra("extras_dialog_type", type);
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    @Test
    public void wordGameBackOpensExitAndOkClosesTheGame() throws Exception {
        // The word data is copied into files/Zalrotro before the game is built, since AppUtils
        // reads words.dat from there.
        installWordData();
        WordGame_Activity game = Robolectric.buildActivity(WordGame_Activity.class).setup().get();
        pressBack(game);
        ExitWord_Activity exit = follow(game, ExitWord_Activity.class);
        // Back only starts the dialog; the game keeps running until a RESULT_OK comes back.
        assertFalse(game.isFinishing());
        exit.findViewById(R.id.ib_cancel).performClick();
        // A cancel result returned to the game must leave it open.
        shadowOf(game).receiveResult(exit.getIntent(), shadowOf(exit).getResultCode(), null);
        assertFalse(game.isFinishing());

        pressBack(game);
        exit = follow(game, ExitWord_Activity.class);
        assertEquals(exit.getString(R.string.exit_msg), text(exit, R.id.tv_explain));
        // On the plain exit the hint options and the coin note are hidden, unlike type 6 below.
        assertEquals(View.GONE, visibility(exit, R.id.oneWord));
        assertEquals(View.GONE, visibility(exit, R.id.coin_explain));
        exit.findViewById(R.id.ib_ok).performClick();
        assertTrue(exit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(exit).getResultCode());
        // Only this OK result makes the game finish, which is what the Back exit relies on.
        shadowOf(game).receiveResult(exit.getIntent(), Activity.RESULT_OK, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void relayExitShowsItsImagesAndMessageOtherTypesKeepTheLayout() {
        // Type 2 is the relay's exit: the message is visible and both image views get the relay
        // icon and title drawables.
        Exit_Activity relay = dialog(Exit_Activity.class, 2);
        assertEquals(View.VISIBLE, visibility(relay, R.id.tv_exit_msg));
        assertEquals(relay.getString(R.string.exit_msg), text(relay, R.id.tv_exit_msg));
        assertEquals(R.drawable.img_popup_relay_icn,
                shadowOf(relay.findViewById(R.id.iv_exit_icon).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.img_popup_relay_text,
                shadowOf(relay.findViewById(R.id.iv_exit_title).getBackground()).getCreatedFromResId());
        relay.findViewById(R.id.ib_cancel).performClick();
        assertTrue(relay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(relay).getResultCode());

        // With no extra at all, the message stays hidden and the icon view gets no background, so
        // the layout's defaults stand.
        Exit_Activity plain = Robolectric.buildActivity(Exit_Activity.class).setup().get();
        assertEquals(View.GONE, visibility(plain, R.id.tv_exit_msg));
        assertNull(plain.findViewById(R.id.iv_exit_icon).getBackground());
        plain.findViewById(R.id.ib_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(plain).getResultCode());
    }

    @Test
    public void hintChoiceStoresTheTypeAndTheAnswerNeedsFiveCoins() {
        // Type 6 opens with oneWord already selected and hint type 1 already stored. Tapping
        // answer moves the selection and stores 2.
        ExitWord_Activity d = dialog(ExitWord_Activity.class, 6);
        assertEquals(d.getString(R.string.select_msg), text(d, R.id.tv_explain));
        assertEquals(View.VISIBLE, visibility(d, R.id.coin_explain));
        // space1 is hidden on this type, which is how the layout makes room for the coin note.
        assertEquals(View.GONE, visibility(d, R.id.space1));
        assertTrue(d.findViewById(R.id.oneWord).isSelected());
        assertEquals(1, AppPrefs.getHintType());
        d.findViewById(R.id.answer).performClick();
        assertTrue(d.findViewById(R.id.answer).isSelected());
        assertTrue(!d.findViewById(R.id.oneWord).isSelected());
        assertEquals(2, AppPrefs.getHintType());
        d.findViewById(R.id.oneWord).performClick();
        assertEquals(1, AppPrefs.getHintType());
        d.findViewById(R.id.ib_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());

        // Four coins is one short of the five the answer needs.
        RelayPointPrefs.setRelayPoint(4);
        d = dialog(ExitWord_Activity.class, 6);
        d.findViewById(R.id.answer).performClick();
        assertEquals(d.getString(R.string.useupcoin), ShadowToast.getTextOfLatestToast());
        // A refused answer clears both selections and stores hint type 0, so no hint is pending.
        assertTrue(!d.findViewById(R.id.answer).isSelected() && !d.findViewById(R.id.oneWord).isSelected());
        assertEquals(0, AppPrefs.getHintType());
        d.findViewById(R.id.ib_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
    }

    @Test
    public void lastStageAnimatesAndOffersOnlyTheHintButton() {
        // Type 7 is the last stage: OK, cancel and answer are all hidden, leaving the hint button
        // as the only way out.
        ExitWord_Activity d = dialog(ExitWord_Activity.class, 7);
        assertEquals(d.getString(R.string.stage_last), text(d, R.id.tv_explain));
        assertEquals(View.GONE, visibility(d, R.id.ib_ok));
        assertEquals(View.GONE, visibility(d, R.id.ib_cancel));
        assertEquals(View.GONE, visibility(d, R.id.answer));
        AnimationDrawable girl = (AnimationDrawable) d.findViewById(R.id.girl_image).getBackground();
        assertNotNull(girl);
        // The animation is already running after setup, without any tap.
        assertTrue(girl.isRunning());
        d.findViewById(R.id.ib_hint).performClick();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }
}
