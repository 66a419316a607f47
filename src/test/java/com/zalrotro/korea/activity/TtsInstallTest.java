/*
 * Checks the speech-engine install prompt the splash opens when no engine package is installed. OK
 * opens the engine's store page, or its web page when no store activity resolves, and registers a
 * package-added receiver on the application. Cancel closes without one, and an installed engine
 * skips the prompt. The engine lives in a static field of ZalrotroApplication, so a @Before hook
 * clears it by reflection. listening() checks whether any receiver on the application matches a
 * package-added broadcast for the engine.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.ZalrotroApplication;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/** The speech-engine install prompt the splash opens when no engine is installed. */
public class TtsInstallTest extends AppTestBase {

    /**
     * The package the splash looks for and the one whose store page the prompt opens.
     */
    private static final String ENGINE = "com.google.android.tts";

    /** The engine is static in the application class, so each test starts without one. */
    @Before
    public void noEngine() throws Exception {
        // The field is static, so null is both the target object and the value set.
        Field f = ZalrotroApplication.class.getDeclaredField("tts");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Main_Activity runSplash() throws Exception {
        // The splash opens Start_Activity first; this check removes it from the queue, so follow
        // then finds the prompt when the engine is missing.
        Main_Activity splash = Robolectric.buildActivity(Main_Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        waitUntil(splash::isFinishing);
        assertEquals(Start_Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        return splash;
    }

    private static void installEngine() {
        PackageInfo info = new PackageInfo();
        info.packageName = ENGINE;
        // Makes the package manager report the engine as installed, which is all the splash checks
        // for.
        shadowOf(AppContext.getContext().getPackageManager()).installPackage(info);
    }

    private static Intent added(String pkg) {
        return new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
    }

    private static boolean listening() {
        return !shadowOf(ZalrotroApplication.getInstance()).getReceiversForIntent(added(ENGINE)).isEmpty();
    }

    private static void broadcast(Intent intent) {
        // The broadcast is queued on the main looper; idle() delivers it before the test reads the
        // result.
        AppContext.getContext().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okOpensStoreAndPicksUpTheEngineInstall() throws Exception {
        TTSInstall_Activity prompt = follow(runSplash(), TTSInstall_Activity.class);
        prompt.findViewById(R.id.ib_ok).performClick();
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + ENGINE, store.getDataString());
        assertTrue(prompt.isFinishing());
        assertTrue(listening());
        // checkActivities(true) makes starting an intent that resolves to nothing fail, so the
        // store intent fails and the prompt falls back to the web page registered next.
        prompt = follow(runSplash(), TTSInstall_Activity.class);    // OK on a second launch, without a store app
        shadowOf(ZalrotroApplication.getInstance()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ENGINE));
        shadowOf(AppContext.getContext().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        prompt.findViewById(R.id.ib_ok).performClick();
        assertEquals(web.getDataString(), shadowOf(prompt).getNextStartedActivity().getDataString());
        // After OK on two launches only one receiver is registered.
        assertEquals(1, shadowOf(ZalrotroApplication.getInstance()).getReceiversForIntent(added(ENGINE)).size());

        // A package-added broadcast for any other package leaves the engine unset and the receiver
        // registered.
        broadcast(added("com.example.other"));
        assertNull(ZalrotroApplication.getTts());
        assertTrue(listening());

        installEngine();
        // Once the engine is installed, its package-added broadcast creates the engine and
        // unregisters the receiver.
        broadcast(added(ENGINE));
        assertNotNull(ZalrotroApplication.getTts());
        assertTrue(!listening());
    }

    @Test
    public void cancelClosesWithoutListening() throws Exception {
        TTSInstall_Activity prompt = follow(runSplash(), TTSInstall_Activity.class);
        prompt.findViewById(R.id.ib_cancel).performClick();
        assertTrue(prompt.isFinishing());
        // Cancel starts no store page.
        assertNull(shadowOf(prompt).getNextStartedActivity());
        assertTrue(!listening());
    }

    @Test
    public void installedEngineSkipsPromptAndStartsSpeech() throws Exception {
        installEngine();
        Main_Activity splash = runSplash();
        // With the engine installed the splash starts no prompt after Start_Activity and creates
        // the engine itself.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotNull(ZalrotroApplication.getTts());
    }
}
