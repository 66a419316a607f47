/*
 * Robolectric tests of FreeCoin_Activity's two ways to earn coins. The open helper builds the
 * screen and taps OK to reveal the offer list. The first test taps the video entry. The second
 * walks the store round trip for offered apps, using ShadowPackageManager to make an app look
 * installed. Balances start from what the cleared preferences give, which the assertions show to
 * be 20. AppPrefs' install string records which offers have paid.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.prefs.RelayPointPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Free coins: the rewarded video pays 50, an offered app found installed after the store pays 20. */
public class FreeCoinTest extends AppTestBase {

    /**
     * The package file1 sends the user to in the store; install() registers it later so the return
     * path finds it present.
     */
    private static final String QUIZ_APP = "com.zalrotro.korea.fivequiz.inapp";

    @Test
    public void rewardedVideoPaysFiftyCoins() {
        FreeCoin_Activity free = open().get();
        free.findViewById(R.id.file0).performClick();
        // 20 from the cleared preferences plus 50 for the video gives 70.
        assertEquals(70, RelayPointPrefs.getRelayPoint());
        assertEquals(free.getString(R.string.getcoin), ShadowToast.getTextOfLatestToast());
        assertTrue(free.isFinishing());
    }

    @Test
    public void offeredAppPaysOnlyOnceInstalledAndIsThenHidden() {
        ActivityController<FreeCoin_Activity> c = open();
        FreeCoin_Activity free = c.get();
        assertEquals(View.VISIBLE, free.findViewById(R.id.file1).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.file2).getVisibility());
        // file3 starts hidden and appears only after file1's app has paid, as the end of this test
        // checks.
        assertEquals(View.GONE, free.findViewById(R.id.file3).getVisibility());

        // Tapping file2 and coming back without its app installed pays nothing, so the balance
        // stays at 20 and the screen closes.
        free.findViewById(R.id.file2).performClick();
        ShadowActivity.IntentForResult store = shadowOf(free).getNextStartedActivityForResult();
        // Pausing and stopping mimics the user leaving for the store before the result comes back.
        c.pause().stop();
        shadowOf(free).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        assertEquals(20, RelayPointPrefs.getRelayPoint());
        assertTrue(free.isFinishing());

        c = open();
        free = c.get();
        free.findViewById(R.id.file1).performClick();
        store = shadowOf(free).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
        assertEquals("market://details?id=" + QUIZ_APP, store.intent.getDataString());
        assertEquals(9999, store.requestCode);
        c.pause().stop();
        // The app is registered while the screen is stopped, as if it had been installed from the
        // store in the meantime.
        install(QUIZ_APP);
        shadowOf(free).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
        // The payment is checked only after the screen returns to the foreground: the balance
        // rises from 20 to 40.
        c.restart().start().resume();
        assertEquals(40, RelayPointPrefs.getRelayPoint());
        // The stored install string changes to record this paid offer.
        assertEquals("1100111", AppPrefs.getInstallApp());
        assertTrue(free.isFinishing());

        free = open().get();
        // Once paid, file1 is hidden and file3 is offered beside file2.
        assertEquals(View.GONE, free.findViewById(R.id.file1).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.file2).getVisibility());
        assertEquals(View.VISIBLE, free.findViewById(R.id.file3).getVisibility());
    }

    /** Opens the screen as Start does (for a result) and taps OK to show the offers. */
    private static ActivityController<FreeCoin_Activity> open() {
        // setup runs create, start and resume, so the buttons respond before OK is tapped.
        ActivityController<FreeCoin_Activity> c = Robolectric.buildActivity(FreeCoin_Activity.class).setup();
        c.get().findViewById(R.id.ib_ok).performClick();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.ll_freepoint).getVisibility());
        return c;
    }

    private static void install(String pkg) {
        ShadowPackageManager pm = shadowOf(AppContext.getContext().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        pm.installPackage(info);
        // Besides the package record, a MAIN/LAUNCHER activity is added, so the package also
        // resolves to a launchable activity.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }
}
