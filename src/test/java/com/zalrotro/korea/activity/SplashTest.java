/*
 * Drives the splash (Main_Activity) through launches against a running GameServer and checks four
 * things. Word data is recopied only after the stored data version is reset, and the server's
 * version, notice and daily state land in the prefs. The update prompt's buttons act as expected,
 * and a stopped server still lets the splash move on. The helpers keep one order: clear the stored
 * version name and run the logo's first frame, wait for the server's answer, end the logo
 * animation at 2500, then wait for the splash to finish into Start_Activity.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.animation.Transformation;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.PrefsStore;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The splash on later runs: recopy only on a new data version, the server's answers, the update prompt. */
public class SplashTest extends AppTestBase {

    /**
     * startSplash always stores "" first, so the null default is never returned and the isEmpty()
     * checks in the waits cannot fail on null.
     */
    private static String versionName() {
        return PrefsStore.getInstance().getString("latestversion_name", null);
    }

    /**
     * Starts the splash without drawing it and runs the first frame of the logo drop, which sends the version
     * request; the drop ends only at drop(splash, 2500), after the stand-in has answered.
     */
    private static Main_Activity startSplash() {
        // Clearing the name first makes a later non-empty value prove that this launch's answer
        // arrived, not a value left by an earlier run.
        AppPrefs.setLatestVersionName("");
        // Stops at resume instead of setup(), which would also make the activity visible; the logo
        // animation is stepped only through drop.
        Main_Activity splash = Robolectric.buildActivity(Main_Activity.class).create().start().postCreate(null).resume().get();
        drop(splash, 0);
        return splash;
    }

    private static void drop(Main_Activity splash, long time) {
        // getTransformation takes an absolute time and the first call fixes the start, so 0 begins
        // the animation and 2500 is measured from that start.
        splash.findViewById(R.id.iv_main_zalrotro).getAnimation().getTransformation(time, new Transformation());
    }

    /**
     * The version answer must be stored before the drop ends, and Start_Activity must be the
     * splash's next screen before the next launch starts.
     */
    private static Main_Activity runSplash() throws Exception {
        Main_Activity splash = startSplash();
        waitUntil(() -> !versionName().isEmpty());
        drop(splash, 2500);
        waitUntil(splash::isFinishing);
        follow(splash, Start_Activity.class);
        return splash;
    }

    @Test
    public void laterRunRecopiesOnlyWhenDataVersionChanges() throws Exception {
        runSplash();
        assertEquals("1.0.00", versionName());
        // The stored notice must equal the trimmed contents of the server's notice file, so
        // surrounding whitespace in the file does not matter.
        String notice = new String(Files.readAllBytes(Paths.get("stubs/gameserver/files/messagespeed.txt")), "UTF-8").trim();
        // The notice and daily point arrive from background requests, hence the waits instead of
        // plain asserts.
        waitUntil(() -> notice.equals(AppPrefs.getServerMessage()));
        waitUntil(() -> PrefsStore.getInstance().getInt("daily_point", 0) == 300);
        assertEquals(25, RelayPointPrefs.getRelayPoint());

        File riddle = new File(AppContext.getContext().getFilesDir(), "Zalrotro/wordDir/riddle.dat");
        // A second launch with the same data version must not rewrite the deleted file and must
        // not grant the 25 relay points again.
        assertTrue(riddle.delete());
        runSplash();
        assertFalse(riddle.exists());
        assertEquals(25, RelayPointPrefs.getRelayPoint());

        // Resetting the stored version to 0 makes the next launch recopy: the file returns, the
        // version is back to 1 and relay points go from 25 to 30.
        AppPrefs.setDataVersion(0);
        runSplash();
        assertTrue(riddle.exists());
        assertEquals(1, AppPrefs.getDataVersion());
        assertEquals(30, RelayPointPrefs.getRelayPoint());
    }

    /** The launch stats reset the daily points only when today's user count differs from the stored one. */
    @Test
    public void dailyStateResetsOnlyOnANewTodayCount() {
        AppPrefs.setTodayUserCount(1);
        AppPrefs.setDailyPoint(120);
        // Only create() runs, so the test hands the stats answer straight to jsonCallback instead
        // of going through the server.
        Main_Activity splash = Robolectric.buildActivity(Main_Activity.class).create().get();
        // The result value is itself JSON text, so its inner quotes are escaped once for JSON and
        // once for Java; the first count is today's, the second the total.
        String stats = "{\"result\":\"[{\\\"count\\\":%d},{\\\"count\\\":9}]\"}";   // today, total
        // Today's count 1 equals the stored 1, so the daily point keeps its 120; the answer with 2
        // then resets it to 300.
        splash.jsonCallback.onResponse(String.format(stats, 1));
        assertEquals(120, PrefsStore.getInstance().getInt("daily_point", 0));
        splash.jsonCallback.onResponse(String.format(stats, 2));
        assertEquals(300, PrefsStore.getInstance().getInt("daily_point", 0));
    }

    /**
     * The stand-in serves latest data version 000, which no stored data version is below; the prompt
     * is reached by handing the splash's own version callback an answer with a higher version.
     */
    private static Main_Activity promptSplash() throws Exception {
        // The word data is installed and marked version 1 up front, so this launch copies nothing.
        installWordData();
        AppPrefs.setDataVersion(1);
        Main_Activity splash = startSplash();
        waitUntil(() -> !versionName().isEmpty());
        // Given after the server's own answer is stored, so this version is the one in force when
        // the drop ends.
        splash.versionCallback.onResult("v1.0.01005");
        drop(splash, 2500);
        // With the prompt shown the splash stays open, waiting for OK or Cancel.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_content).getVisibility());
        assertFalse(splash.isFinishing());
        return splash;
    }

    @Test
    public void updatePromptOpensStoreOrGoesOn() throws Exception {
        Main_Activity splash = promptSplash();
        // OK opens the app's store page with a VIEW intent and closes the splash.
        splash.findViewById(R.id.ib_ok).performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalrotro.korea.speedrelay", store.getDataString());
        assertTrue(splash.isFinishing());

        splash = promptSplash();
        // Cancel dismisses the prompt and the splash goes on to the main menu.
        splash.findViewById(R.id.ib_cancel).performClick();
        follow(splash, Start_Activity.class);
    }

    @Test
    public void serverDownShowsNetworkErrorAndGoesOn() throws Exception {
        // The finally block restarts the server so that later tests still get answers.
        GameServer.stop();
        try {
            Main_Activity splash = startSplash();
            waitUntil(() -> "Network error!".equals(ShadowToast.getTextOfLatestToast()));
            drop(splash, 2500);
            waitUntil(splash::isFinishing);
            follow(splash, Start_Activity.class);
            // With no answer the stored name stays the "" set at start, while the locally
            // installed data still stands at version 1.
            assertEquals("", versionName());
            assertEquals(1, AppPrefs.getDataVersion());
        } finally {
            GameServer.start();
        }
    }
}
