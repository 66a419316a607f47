/*
 * Draws the game screens on a 360 x 640 dp xhdpi phone with native graphics and checks them from
 * real pixels and view positions. Each screen is reached as a player reaches it: open() builds the
 * start menu, clicks a button and follows the activity that click starts. The checks share a few
 * helpers. fits() tests each view's size and bounds against the decor view. apart() tests
 * left-to-right gaps between views. hasWord() counts dark pixels in a view's background to tell a
 * labelled image from a blank one. pixel() and readable() compare colours that have been drawn.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.network.ApiRequester;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Each screen as a new player sees it on a 360 x 640 dp phone: rows, texts and buttons readable and reachable. */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLayoutTest extends AppTestBase {

    private static Bitmap draw(View v) {
        // The view must already be laid out: a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** The window as drawn now, laid out; Robolectric draws no frames, so its drawing time is set to the clock here. */
    private static Bitmap window(Activity a) {
        // Idling first runs pending layout and posted work, so the bitmap shows the state after
        // the last click.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        return draw(root);
    }

    /** The drawn colour inside a view's top-left corner, clear of its text (and a button's inset). */
    private static int pixel(Bitmap window, View v) {
        // The point sampled is 12 px right and 16 px down from the view's top-left corner in
        // window coordinates.
        return pixel(window, v, 12, 16);
    }

    private static int pixel(Bitmap window, View v, int dx, int dy) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // getPixel throws if the offset point falls outside the bitmap, so the sampled view must
        // lie at least that far inside the window.
        return window.getPixel(at[0] + dx, at[1] + dy);
    }

    /** Dark (text) pixels in a drawable: a plain placeholder has none, a word has many. */
    private static int ink(Drawable d) {
        // Uses the drawable's intrinsic size, so a drawable without one, such as a plain
        // ColorDrawable, makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, b.getWidth(), b.getHeight());
        d.draw(new Canvas(b));
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++) if ((b.getPixel(x, y) >>> 24) > 200 && (b.getPixel(x, y) & 0xff) < 80) n++;
        return n;
    }

    private static void hasWord(Activity a, int... ids) {
        // More than 20 dark pixels are needed. A failure is reported with the view's resource
        // name.
        for (int id : ids) assertTrue(a.getResources().getResourceEntryName(id), ink(a.findViewById(id).getBackground()) > 20);
    }

    /** Each view has a size and lies inside the window. */
    private static void fits(Activity a, int... ids) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        for (int id : ids) {
            View v = a.findViewById(id);
            int[] at = new int[2];
            v.getLocationInWindow(at);
            String name = a.getResources().getResourceEntryName(id);
            // The width and height must be positive and the left edge non-negative. The right and
            // bottom edges are then bounded by the decor view's size.
            assertTrue(name, v.getWidth() > 0 && v.getHeight() > 0 && at[0] >= 0);
            assertTrue(name, at[0] + v.getWidth() <= root.getWidth() && at[1] + v.getHeight() <= root.getHeight());
        }
    }

    /** Side-by-side texts leave room between them. */
    private static void apart(Activity a, int... ids) {
        for (int i = 1; i < ids.length; i++) {
            int[] l = new int[2], r = new int[2];
            a.findViewById(ids[i - 1]).getLocationInWindow(l);
            a.findViewById(ids[i]).getLocationInWindow(r);
            // Views are compared in the order given. Each must start strictly to the right of the
            // previous one's right edge: one at x 10 with width 100 forces the next to x 111 or
            // beyond. Vertical positions are not checked.
            assertTrue(a.getResources().getResourceEntryName(ids[i]), r[0] > l[0] + a.findViewById(ids[i - 1]).getWidth());
        }
    }

    /**
     * Relative luminance as in WCAG: each sRGB channel is linearised and weighted (red from bits
     * 16–23, green from 8–15, blue from 0–7). The 0.05 of the contrast-ratio formula is added
     * here, so a ratio is simply a quotient.
     */
    private static double luminance(int c) {
        double l = 0, w[] = {0.2126, 0.7152, 0.0722};
        for (int i = 0; i < 3; i++) {
            double v = (c >> (16 - 8 * i) & 255) / 255.0;
            l += w[i] * (v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4));
        }
        return l + 0.05;
    }

    private static void readable(int text, int back) {
        double a = luminance(text), b = luminance(back);
        // Needs a ratio of at least 3. Black on white gives 1.05 / 0.05 = 21; two equal colours
        // give 1.
        assertTrue("contrast " + Math.max(a, b) / Math.min(a, b), Math.max(a, b) / Math.min(a, b) >= 3);
    }

    private static Start_Activity menu() {
        return Robolectric.buildActivity(Start_Activity.class).setup().get();
    }

    private static <T extends Activity> T open(int button, Class<T> cls) {
        Start_Activity start = menu();
        start.findViewById(button).performClick();
        // The screen comes from the intent the click started, so a button that starts nothing or
        // another class fails inside follow().
        return follow(start, cls);
    }

    @Test
    public void rankingsShowRowsOkAndTheOpenTab() throws Exception {
        new ApiRequester("하늘별빛" + "12345", "1", "5400", 1);
        AccessServer_Activity ranking = open(R.id.tb_settings_ranking, AccessServer_Activity.class);
        ListView list = ranking.findViewById(R.id.lv_word);
        // the relay tab, tapped once the server's rows are in, lists them
        waitUntil(() -> list.getChildCount() > 0 || !ranking.findViewById(R.id.bt_ranking2).performClick());
        fits(ranking, R.id.lv_word, R.id.ib_ok, R.id.bt_ranking1, R.id.bt_ranking2, R.id.bt_ranking3);

        Bitmap b = window(ranking);
        int open = pixel(b, ranking.findViewById(R.id.bt_ranking2));
        // The open tab is drawn in its own colour, while the two closed tabs share one colour.
        // Tapping tab 3 moves the open colour to it.
        assertNotEquals(open, pixel(b, ranking.findViewById(R.id.bt_ranking1)));
        assertEquals(pixel(b, ranking.findViewById(R.id.bt_ranking1)), pixel(b, ranking.findViewById(R.id.bt_ranking3)));
        ranking.findViewById(R.id.bt_ranking3).performClick();
        b = window(ranking);
        assertEquals(open, pixel(b, ranking.findViewById(R.id.bt_ranking3)));
        assertNotEquals(open, pixel(b, ranking.findViewById(R.id.bt_ranking2)));
    }

    @Test
    public void menuTextsStandApartAndFreeCoinOffersAndSoundSayWhatTheyAre() {
        Start_Activity start = menu();
        // The level, explanation and point texts of the menu must sit in that order from left to
        // right, with gaps between them.
        apart(start, R.id.ib_main_level, R.id.ib_word_explain, R.id.point_num);
        fits(start, R.id.ib_main_setting, R.id.g_dic_sound);
        // The sound button must carry a word both before and after it is toggled.
        hasWord(start, R.id.g_dic_sound);
        start.findViewById(R.id.g_dic_sound).performClick();
        hasWord(start, R.id.g_dic_sound);

        start.findViewById(R.id.freecoin).performClick();
        FreeCoin_Activity free = follow(start, FreeCoin_Activity.class);
        // OK on the free-coin screen is tapped before its three file rows are measured.
        free.findViewById(R.id.ib_ok).performClick();
        fits(free, R.id.file0, R.id.file1, R.id.file2);
        hasWord(free, R.id.file0, R.id.file1, R.id.file2);
        Bitmap b = window(free);
        // The first two file rows must be drawn in different colours.
        assertNotEquals(pixel(b, free.findViewById(R.id.file0)), pixel(b, free.findViewById(R.id.file1)));
    }

    @Test
    public void quizAndRiddleRowsFitTheScreen() throws Exception {
        installWordData();
        NationQuiz_Activity quiz = open(R.id.tb_settings_nation, NationQuiz_Activity.class);
        fits(quiz, R.id.g_ib_keyboard_key_back, R.id.g_ib_keyboard_key_hint, R.id.g_ib_keyboard_key_clear,
                R.id.g_ib_keyboard_key_pass, R.id.g_ib_ok);

        Riddle_Activity riddle = open(R.id.tb_riddle, Riddle_Activity.class);
        // The riddle keyboard row is checked without a pass key.
        fits(riddle, R.id.g_ib_keyboard_key_back, R.id.g_ib_keyboard_key_hint, R.id.g_ib_keyboard_key_clear, R.id.g_ib_ok);
        apart(riddle, R.id.g_ib_hint, R.id.score);
        hasWord(riddle, R.id.g_dic_sound);
    }

    @Test
    public void guideShowsItsTokensAndFirstMessage() {
        GuideDemo_Activity guide = open(R.id.tb_wordgame, GuideDemo_Activity.class);
        fits(guide, R.id.tok_img0, R.id.tok_img1, R.id.tok_img01, R.id.tok_img11, R.id.tok_img02, R.id.tok_img22,
                R.id.tok_img03, R.id.tok_img33, R.id.tok_img05, R.id.help_msgimg);
    }

    /** Picks a hint option in the dialog the hint button opens and returns it to the game; gives the dialog. */
    private static ExitWord_Activity hint(WordGame_Activity game, int... taps) {
        // The hint button starts ExitWord_Activity for a result. The dialog is built from that
        // same intent, the given options are tapped and then OK. Its result code is passed back to
        // the game with no data, as the system would do.
        game.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        ExitWord_Activity dialog = Robolectric.buildActivity(ExitWord_Activity.class, asked.intent).setup().get();
        for (int id : taps) dialog.findViewById(id).performClick();
        dialog.findViewById(R.id.ib_ok).performClick();
        shadowOf(game).receiveResult(asked.intent, shadowOf(dialog).getResultCode(), null);
        return dialog;
    }

    @Test
    public void wordGameCoinsComeBackSolvedLettersReadAndHintChoicesLookApart() throws Exception {
        installWordData();
        // Six points to start with. After a one-word hint the coin shows "5", so that hint costs
        // one point here.
        RelayPointPrefs.setRelayPoint(6);
        AppPrefs.setWordGameHelpGuide(true);
        WordGame_Activity game = open(R.id.tb_wordgame, WordGame_Activity.class);
        apart(game, R.id.totalnumber, R.id.solvednumber);
        hasWord(game, R.id.select_explain);

        View coin = game.findViewById(R.id.g_ib_coin);
        // The coin's colour before the hint. After the fade and a second of idling it must look
        // the same again.
        int shown = pixel(window(game), coin);
        hint(game, R.id.oneWord);
        window(game);   // the fade starts on this frame
        RelayTest.idle(1000);
        assertEquals("5", ((TextView) coin).getText().toString());
        assertEquals(shown, pixel(window(game), coin));

        ExitWord_Activity dialog = hint(game, R.id.oneWord, R.id.answer);
        Bitmap b = window(dialog);
        // With two options picked, they must be drawn in different colours.
        assertNotEquals(pixel(b, dialog.findViewById(R.id.oneWord)), pixel(b, dialog.findViewById(R.id.answer)));

        GridView grid = game.findViewById(R.id.g_gv_puzzle);
        // getView rebuilds cell 0 using the current child as its convert view. The cell must use
        // the white back, and its letter must reach a 3:1 contrast against a pixel of that back.
        View cell = grid.getAdapter().getView(0, grid.getChildAt(0), grid);
        assertEquals(R.drawable.test_white_back, shadowOf(cell.findViewById(R.id.char_back).getBackground()).getCreatedFromResId());
        readable(((TextView) cell.findViewById(R.id.charbutton)).getCurrentTextColor(), draw(cell).getPixel(4, 4));
    }

    @Test
    public void relayScoreReadsAndItsKeysCarryWordsAlsoAfterRestore() throws Exception {
        installWordData();
        // The controller is kept so this activity can be destroyed later and rebuilt from the
        // menu.
        ActivityController<Relay_Activity> c = RelayTest.fromMenu();
        Relay_Activity r = c.get();
        apart(r, R.id.g_tv_keyboard_score, R.id.cyclehit_point);
        TextView score = r.findViewById(R.id.g_tv_keyboard_score);
        // The background is sampled at (1, 1) inside the score view, clear of the digits.
        readable(score.getCurrentTextColor(), pixel(window(r), score, 1, 1));
        hasWord(r, R.id.g_ib_keyboard_key_hint);
        assertTrue(ink(((ImageButton) r.findViewById(R.id.g_ib_input_arms)).getDrawable()) > 20);

        r.findViewById(R.id.g_ib_keyboard_key_hint).performClick();
        // The first four entries are weapons, each armed in turn; the fifth is the cancel button,
        // which is only measured.
        int[] arms = {R.id.g_arm_3, R.id.g_arm_4, R.id.g_arm_saja, R.id.g_arm_joker, R.id.g_mission_cancel};
        fits(r, arms);
        for (int i = 0; i < 4; i++) {
            RelayTest.arm(r, arms[i]);
            hasWord(r, R.id.g_ib_input_arms);
        }

        // Play is toggled, the activity is torn down and then opened again. It must come back
        // showing the pause drawable with its word, and its row must still fit.
        r.findViewById(R.id.g_tb_game_play).performClick();
        c.pause().stop().destroy();
        r = RelayTest.fromMenu().get();
        assertEquals(R.drawable.n_btn_study_pause, shadowOf(r.findViewById(R.id.g_tb_game_play).getBackground()).getCreatedFromResId());
        hasWord(r, R.id.g_tb_game_play);
        fits(r, R.id.g_tb_game_play, R.id.g_ib_input_arms, R.id.g_ib_keyboard_key_hint, R.id.g_ib_keyboard_key_enter);
    }
}
