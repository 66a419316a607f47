/*
 * Launches the splash as the system would and lets 2.5 seconds of main-looper time pass so its
 * logo animation ends. It then checks that the word file was written and the data version set to 1
 * before the main menu opens, and prints the menu's visible texts by walking its view tree.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.time.Duration;

/** The app's own start: the splash installs the word data and opens the main menu, which it prints. */
public class StartAppTest extends AppTestBase {

    @Test
    public void splashInstallsDataAndOpensMainMenu() throws Exception {
        // Unlike the splash tests, setup() also makes the activity visible.
        Main_Activity splash = Robolectric.buildActivity(Main_Activity.class).setup().get();
        // Moving the clock 2500 ms runs the animation and any delayed main-thread tasks up to that
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitUntil(splash::isFinishing);

        File words = new File(AppContext.getContext().getFilesDir(), "Zalrotro/korData/words.dat");
        assertTrue(words.exists());
        assertEquals(1, AppPrefs.getDataVersion());

        Start_Activity start = follow(splash, Start_Activity.class);
        StringBuilder screen = new StringBuilder("Screen: " + start.getClass().getSimpleName() + "\n");
        collectTexts(start.getWindow().getDecorView(), screen);
        System.out.println(screen);
        assertTrue(screen.toString().contains("Screen: Start_Activity"));
    }

    /**
     * Depth-first walk of the view tree: an invisible or gone view is skipped along with all of
     * its children, and empty TextViews add nothing. Buttons are TextViews, so their labels are
     * printed too.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
