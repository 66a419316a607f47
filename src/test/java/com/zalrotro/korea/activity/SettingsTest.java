/*
 * Checks Settings_Activity through clicks, with the results read from AppPrefs. The cases are
 * nickname editing and its input filter, the cycling balloon, word-level and language choices, the
 * shared background colour, and the link and invite buttons. The package-manager and connectivity
 * shadows drive the link checks. open() builds a fresh activity each time, so reopening shows what
 * was stored in prefs, not what was left in old views. started() takes the next started activity's
 * data string, so each call uses up one start.
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrotro.korea.AppContext;
import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.ResourceIds;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Settings_Activity: nickname, balloon, word level, language, background, rules and the links. */
public class SettingsTest extends AppTestBase {

    private static Settings_Activity open() {
        return Robolectric.buildActivity(Settings_Activity.class,
                new Intent(AppContext.getContext(), Settings_Activity.class)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // Returns null when no activity was started, which is how the offline checks see that
        // nothing opened.
        return next == null ? null : next.getDataString();
    }

    @Test
    public void changesNameAndOptionsAndOpensRules() {
        Settings_Activity s = open();
        EditText name = s.findViewById(R.id.et_settings_input_nickname);
        // The field opens holding the stored name.
        assertEquals("Eagle", name.getText().toString());
        name.setText("호랑이7");
        s.findViewById(R.id.ib_settings_nickname_ok).performClick();
        assertEquals("호랑이7", AppPrefs.getNickName());
        // The word-game name is the nickname with "12345" appended: "호랑이7" becomes "호랑이712345".
        assertEquals("호랑이712345", AppPrefs.getWordNickName());
        assertEquals(s.getString(R.string.changegrade), ShadowToast.getTextOfLatestToast());

        assertEquals("B", text(s, R.id.main_ballon));
        s.findViewById(R.id.img_ballon).performClick();
        assertEquals("C", text(s, R.id.main_ballon));
        // The balloon goes from B to C with one tap and is stored as 2.
        assertEquals(2, AppPrefs.getRelayBalloon());
        assertEquals("중급", text(s, R.id.main_word));
        s.findViewById(R.id.img_word).performClick();
        assertEquals("고급", text(s, R.id.main_word));
        // The word level goes from 중급 to 고급 and is stored as 2.
        assertEquals(2, AppPrefs.getWordLevel());
        assertEquals("한국어", text(s, R.id.main_time));
        s.findViewById(R.id.img_time).performClick();
        assertEquals("분류 (중국어 음성)", text(s, R.id.main_time));
        // The language button writes the same stored value as the word level: after one tap it
        // reads 5, where the line before read 2.
        assertEquals(5, AppPrefs.getWordLevel());

        s.findViewById(R.id.img_rule).performClick();
        // The rules button starts the rule screen; it is only checked as the next started activity
        // here.
        assertEquals(Select_Rule_Activity.class.getName(),
                shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.g_ib_title_exit).performClick();
        assertTrue(s.isFinishing());

        Settings_Activity again = open();
        // The new screen shows every change, read back from prefs.
        assertEquals("호랑이7", ((EditText) again.findViewById(R.id.et_settings_input_nickname)).getText().toString());
        assertEquals("C", text(again, R.id.main_ballon));
        assertEquals("고급", text(again, R.id.main_word));
        assertEquals("분류 (중국어 음성)", text(again, R.id.main_time));
    }

    @Test
    public void languagePickedHereIsTheRelaysExplanation() throws Exception {
        installWordData();
        Settings_Activity s = open();
        // Seven taps from the start move the language to "한자 뜻".
        for (int i = 0; i < 7; i++) s.findViewById(R.id.img_time).performClick();
        assertEquals("한자 뜻", text(s, R.id.main_time));
        Relay_Activity r = RelayTest.fromMenu().get();
        // The relay shows the choice on its explain button. Tapping it there changes the stored
        // choice, which Settings then shows as well.
        assertEquals("漢字", text(r, R.id.g_arm_explain));
        r.findViewById(R.id.g_arm_explain).performClick();
        assertEquals("분류", text(r, R.id.g_arm_explain));
        assertEquals("분류", text(open(), R.id.main_time));
    }

    @Test
    public void nicknameFilterBannedEmptyAndEnter() {
        Settings_Activity s = open();
        EditText name = s.findViewById(R.id.et_settings_input_nickname);
        name.getText().append("!");
        assertEquals("Eagle", name.getText().toString());
        // The filter takes or rejects each inserted chunk as a whole.
        name.getText().append("ab#c");          // one bad character rejects the whole chunk
        assertEquals("Eagle", name.getText().toString());

        name.setText("SuperAdmin");
        s.findViewById(R.id.ib_settings_nickname_ok).performClick();
        assertEquals("Eagle", AppPrefs.getNickName());
        // A banned name is not saved; the field is set to "0" and the prohibitname message is
        // shown.
        assertEquals("0", name.getText().toString());
        assertEquals(s.getString(R.string.prohibitname), ShadowToast.getTextOfLatestToast());

        name.setText("");
        ShadowToast.reset();
        s.findViewById(R.id.ib_settings_nickname_ok).performClick();
        assertEquals(s.getString(R.string.prohibitname), ShadowToast.getTextOfLatestToast());
        // An empty name is refused with the same message, and the stored word-game name reads "0".
        assertEquals("0", AppPrefs.getWordNickName());

        name.setText("EAGLE");                  // the stored name, ignoring case: nothing happens
        ShadowToast.reset();
        s.findViewById(R.id.ib_settings_nickname_ok).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Eagle", AppPrefs.getNickName());

        name.setText("Tiger");
        // Enter down alone saves an accepted name, just as OK does.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Tiger", AppPrefs.getNickName());
        for (String typed : new String[] {"SuperAdmin", ""}) {   // Enter down and up rejects as OK does
            name.setText(typed);
            name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            assertEquals("Tiger", AppPrefs.getNickName());
        }
        name.setText("가나다라마바사아자차카타");  // 12 characters: nothing more goes in
        name.getText().append("x");
        assertEquals(12, name.length());
        s.findViewById(R.id.ib_settings_nickname_ok).performClick();
        // The 12-character name is saved, as a new screen shows.
        assertEquals("가나다라마바사아자차카타", ((EditText) open().findViewById(R.id.et_settings_input_nickname)).getText().toString());
    }

    @Test
    public void choicesWrapAndBackgroundIsShared() {
        Settings_Activity s = open();
        for (int i = 0; i < 3; i++) s.findViewById(R.id.img_ballon).performClick();
        // Three taps bring the balloon back to B, so there are three balloon choices.
        assertEquals("B", text(s, R.id.main_ballon));
        for (int i = 0; i < 3; i++) s.findViewById(R.id.img_word).performClick();
        // Three taps return the word level to 1, so there are three levels.
        assertEquals(1, AppPrefs.getWordLevel());
        for (int i = 0; i < 5; i++) s.findViewById(R.id.img_time).performClick();
        // Five more taps on the language button show entry 9 of explain_lang, and one more wraps
        // the stored value to 0.
        assertEquals(s.getResources().getStringArray(R.array.explain_lang)[9], text(s, R.id.main_time));
        s.findViewById(R.id.img_time).performClick();
        assertEquals(0, AppPrefs.getWordLevel());

        int index = AppPrefs.getStartColor();
        for (int i = 1; i <= ResourceIds.buttonIds.length; i++) {
            s.findViewById(R.id.setting_main).performClick();
            // Each tap moves the colour index on by one, wrapping at the end of buttonIds. The
            // loop runs the full length, so it ends where it began. buttonIds and colorIds are
            // read at the same index.
            int now = (index + i) % ResourceIds.buttonIds.length;
            assertEquals(now, AppPrefs.getStartColor());
            assertEquals(ResourceIds.buttonIds[now],
                    shadowOf(s.findViewById(R.id.setting_main).getBackground()).getCreatedFromResId());
            assertEquals(s.getColor(ResourceIds.colorIds[now]),
                    ((ColorDrawable) s.findViewById(R.id.bt_bottom).getBackground()).getColor());
        }
    }

    @Test
    public void linksInviteAndStoreCheckTheNetwork() {
        Settings_Activity s = open();
        // Each link button starts a view intent; started() takes it so the next check sees only
        // the next start.
        s.findViewById(R.id.img_help).performClick();
        assertEquals("https://cafe.example/board/17", started(s));
        s.findViewById(R.id.bt_board).performClick();
        assertEquals("https://cafe.example/board", started(s));
        s.findViewById(R.id.bt_user).performClick();
        assertEquals("https://cafe.example/relay/456", started(s));
        s.findViewById(R.id.img_back).performClick();
        assertEquals("market://details?id=com.zalrotro.korea.phone.total.ia", started(s));

        // Invite wraps a send intent in EXTRA_INTENT. With no package set it is open to any app,
        // and its text is the store page for this app's own package.
        s.findViewById(R.id.bt_invite).performClick();
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNull(share.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=" + s.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // With a Korean default locale and one particular messaging package installed, the share
        // is sent to that package. The locale is restored in finally so other tests are not
        // affected.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.KOREA);
            PackageInfo kakao = new PackageInfo();
            kakao.packageName = "com.kakao.talk";
            shadowOf(s.getPackageManager()).installPackage(kakao);
            s.findViewById(R.id.bt_invite).performClick();
            share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.kakao.talk", share.getPackage());
        } finally {
            Locale.setDefault(before);
        }

        // Without a store app the web store opens.
        shadowOf(s.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.zalrotro.korea.phone.total.ia"));
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        s.findViewById(R.id.img_back).performClick();
        assertEquals(web.getDataString(), started(s));
        shadowOf(s.getApplication()).checkActivities(false);

        ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, help shows internet_off and invite shows network_off. Board and
        // user start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        s.findViewById(R.id.img_help).performClick();
        assertEquals(s.getString(R.string.internet_off), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.bt_invite).performClick();
        assertEquals(s.getString(R.string.network_off), ShadowToast.getTextOfLatestToast());
        s.findViewById(R.id.bt_board).performClick();
        s.findViewById(R.id.bt_user).performClick();
        assertNull(shadowOf(s).peekNextStartedActivity());
    }
}
