/*
 * Builds Start_Activity after setting prefs and checks what it shows and what it starts: the level
 * name from the month best score, relay points, the server notice, the sound toggle, background
 * cycling, the daily counter, grade-image swipes and the refresh after returns. Each start()
 * builds a fresh instance through setup(), so a value written by an earlier instance, such as
 * sound on or an acknowledged notice, is read back by the next. Screens opened for a result are
 * checked through the shadow's next started intent and its request code, and receiveResult sends
 * results back to drive the menu's result handling.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** The main menu (Start_Activity): stored state, notice, sound, backgrounds, grade swipe and its buttons. */
public class StartMenuTest extends AppTestBase {

    /**
     * Each call returns a new instance that reads the prefs as they stand at that moment.
     */
    private static Start_Activity start() {
        return Robolectric.buildActivity(Start_Activity.class,
                new Intent(AppContext.getContext(), Start_Activity.class)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Compares the resource id the background drawable was created from, so tests check which
     * drawable was set rather than its pixels.
     */
    private static int bg(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * getNextStartedActivityForResult removes the intent it returns, so each click checks only the
     * screen that click opened.
     */
    private static void click(Activity a, int id, Class<?> cls, int requestCode) {
        a.findViewById(id).performClick();
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(cls.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
    }

    /**
     * A down at (fromX, 300) and an up 10 ms later at (toX, 300 + dy); the menu judges the swipe
     * from this pair of events only.
     */
    private static void swipe(Start_Activity a, float fromX, float toX, float dy) {
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 300 + dy, 0));
    }

    private static int image(Start_Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.select_image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void menuShowsStoredStateAndOpensEveryScreen() {
        AppPrefs.setMyMonthBestScore(23000);
        RelayPointPrefs.setRelayPoint(37);
        // A non-empty stored message is shown as a notice on start.
        AppPrefs.setServerMessage("오늘 밤 12시에 서버 점검이 있습니다");
        Start_Activity a = start();

        // A month best of 23000 falls in the level shown as 고수.
        assertEquals("고수", text(a, R.id.ib_main_level));
        assertEquals("37", text(a, R.id.point_num));
        assertEquals(View.VISIBLE, a.findViewById(R.id.message_content).getVisibility());
        assertEquals("오늘 밤 12시에 서버 점검이 있습니다", text(a, R.id.is_explain));
        // OK hides the notice and replaces the stored message with "yes"; a later start shows no
        // notice for that value.
        a.findViewById(R.id.message_ok).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.message_content).getVisibility());
        assertEquals("yes", AppPrefs.getServerMessage());

        // Sound starts off by default; one click turns it on, changes the icon and stores the
        // setting.
        assertEquals(R.drawable.n_sound_off, bg(a, R.id.g_dic_sound));
        a.findViewById(R.id.g_dic_sound).performClick();
        assertEquals(R.drawable.n_sound_on, bg(a, R.id.g_dic_sound));
        assertTrue(AppPrefs.getUseSound());

        click(a, R.id.ib_main_setting, Settings_Activity.class, 2345);
        click(a, R.id.ib_main_relay, Relay_Activity.class, 1024);
        // The word-game button opens the guide (request 3333) until the help-guide flag is set,
        // then opens the game itself.
        click(a, R.id.tb_wordgame, GuideDemo_Activity.class, 3333);
        AppPrefs.setWordGameHelpGuide(true);
        click(a, R.id.tb_wordgame, WordGame_Activity.class, 0x457);
        click(a, R.id.tb_settings_nation, NationQuiz_Activity.class, 0x457);
        click(a, R.id.tb_riddle, Riddle_Activity.class, 0x457);
        click(a, R.id.freecoin, FreeCoin_Activity.class, 0x400);
        // Ranking is started without a result, so it is read with getNextStartedActivity.
        a.findViewById(R.id.tb_settings_ranking).performClick();
        assertEquals(AccessServer_Activity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A later start keeps the sound and hides the acknowledged notice.
        Start_Activity again = start();
        assertEquals(R.drawable.n_sound_on, bg(again, R.id.g_dic_sound));
        assertEquals(View.GONE, again.findViewById(R.id.message_content).getVisibility());
    }

    @Test
    public void dailyCounterAndLevelFollowTheStore() {
        // The same yyyyMMdd form the menu compares against the stored date, so today's date counts
        // as the same day.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        AppPrefs.setTodayAddress(41);
        AppPrefs.setTodayDate(today);
        // On the same day the stored number is shown zero-padded to three digits and stored plus
        // one: 41 shows "041" and stores 42.
        assertEquals("041", text(start(), R.id.ib_word_explain));
        assertEquals(42, AppPrefs.getTodayAddress());
        assertEquals("042", text(start(), R.id.ib_word_explain));
        assertEquals(43, AppPrefs.getTodayAddress());

        // A new day counts one more and wraps at 1000.
        AppPrefs.setTodayAddress(999);
        // "00" never matches today's date, so this start counts as a new day.
        AppPrefs.setTodayDate("00");
        // 999 is shown, then the stored number wraps to 1 and today's date is stored.
        assertEquals("999", text(start(), R.id.ib_word_explain));
        assertEquals(1, AppPrefs.getTodayAddress());
        assertEquals(today, AppPrefs.getTodayDate());

        // Level: the default month best is the first, a high one is capped at the last.
        assertEquals("새싹", text(start(), R.id.ib_main_level));
        AppPrefs.setMyMonthBestScore(99999);
        assertEquals("전설", text(start(), R.id.ib_main_level));
    }

    @Test
    public void titleTapCyclesBackgroundAndSettingsReturnRepaintsIt() {
        Start_Activity a = start();
        // index is the current background; each tap on the title advances it by one, wrapping at
        // the array length.
        int index = AppPrefs.getStartColor() % ResourceIds.buttonIds.length;
        // Looping the full length checks every background and ends back at index, after which
        // AppPrefs.getBackColor() again equals index.
        for (int i = 1; i <= ResourceIds.buttonIds.length; i++) {
            a.findViewById(R.id.rl_title).performClick();
            int now = (index + i) % ResourceIds.buttonIds.length;
            assertEquals(ResourceIds.buttonIds[now], bg(a, R.id.start_body));
            assertEquals(ResourceIds.imageIds[now], bg(a, R.id.g_rl_basic_image));
            assertEquals(a.getColor(ResourceIds.colorIds[now]),
                    ((ColorDrawable) a.findViewById(R.id.tb_settings_start_background).getBackground()).getColor());
            assertEquals(now, AppPrefs.getBackColor());
        }

        // The background picked in Settings is painted when Settings returns (request 2345).
        a.findViewById(R.id.ib_main_setting).performClick();
        Settings_Activity settings = follow(a, Settings_Activity.class);
        // Two taps in Settings move the start color two steps: with index 3 and 5 backgrounds,
        // picked is 0.
        settings.findViewById(R.id.setting_main).performClick();
        settings.findViewById(R.id.setting_main).performClick();
        int picked = AppPrefs.getStartColor();
        assertEquals((index + 2) % ResourceIds.buttonIds.length, picked);
        // The menu keeps its old background while Settings is open.
        assertEquals(ResourceIds.buttonIds[index], bg(a, R.id.start_body));
        // The repaint follows the request code 2345, so even a cancelled result repaints the menu
        // with the picked color.
        shadowOf(a).receiveResult(settings.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(ResourceIds.buttonIds[picked], bg(a, R.id.start_body));
        assertEquals(a.getColor(ResourceIds.colorIds[picked]),
                ((ColorDrawable) a.findViewById(R.id.tb_settings_start_background).getBackground()).getColor());
    }

    @Test
    public void swipesStepThroughGradeImagesAndWrap() {
        Start_Activity a = start();
        int[] grades = {R.drawable.grade_image1, R.drawable.grade_image2, R.drawable.grade_image3,
                R.drawable.grade_image4, R.drawable.grade_image5, R.drawable.grade_image6,
                R.drawable.grade_image7, R.drawable.grade_image8, R.drawable.grade_image9, R.drawable.grade_image10};
        int first = Arrays.stream(grades).boxed().toList().indexOf(image(a));
        // first must be at most 8 so that first + 1 is still a grade image after one left swipe.
        assertTrue(first >= 0 && first <= 8);

        // A 20 px move is below the swipe distance, and in the next one the 150 px vertical move
        // beats the 100 px horizontal one, so neither changes the image.
        swipe(a, 300, 280, 0);     // too short
        swipe(a, 300, 200, 150);   // more vertical than horizontal
        assertEquals(grades[first], image(a));
        swipe(a, 300, 100, 0);     // left: next image
        assertEquals(grades[first + 1], image(a));
        // From index first + 1, first + 1 right swipes reach index 0 and one more wraps to the
        // last image, which is back_car9 rather than grade_image10.
        for (int i = 0; i <= first + 1; i++) swipe(a, 100, 300, 0);   // right, past the first: the last
        assertEquals(R.drawable.back_car9, image(a));
        // A left swipe from the last image wraps to the first.
        swipe(a, 300, 100, 0);     // left from the last: the first
        assertEquals(R.drawable.grade_image1, image(a));
    }

    @Test
    public void returnsRefreshCoinsAndFreeCoinsNeedsNetwork() {
        Start_Activity a = start();
        RelayPointPrefs.setRelayPoint(90);
        a.findViewById(R.id.ib_main_setting).performClick();
        back(a);
        assertEquals("20", text(a, R.id.point_num));
        // The return from the riddle screen redraws the stored 90 points.
        a.findViewById(R.id.tb_riddle).performClick();
        back(a);
        assertEquals("90", text(a, R.id.point_num));
        RelayPointPrefs.setRelayPoint(140);
        a.findViewById(R.id.ib_main_relay).performClick();   // 1024 is also the free-coin code
        back(a);
        assertEquals("140", text(a, R.id.point_num));

        // The guide's return opens the word game.
        a.findViewById(R.id.tb_wordgame).performClick();
        back(a);
        IntentForResult game = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(WordGame_Activity.class.getName(), game.intent.getComponent().getClassName());
        assertEquals(0x457, game.requestCode);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the free-coin button shows the internet_off toast and starts
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.findViewById(R.id.freecoin).performClick();
        assertEquals(a.getString(R.string.internet_off), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }

    /**
     * Answers RESULT_OK to the last screen started for a result, removing it from the shadow's
     * queue.
     */
    private static void back(Start_Activity a) {
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }
}
