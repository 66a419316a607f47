/*
 * Checks the rule list that Settings opens. checks() reads each row's checkbox as '1' or '0', and
 * tap() clicks a row as the list would. The rules are stored in AppPrefs as a string of eight
 * digits. The first six map to the rows in order, and in every case here the saved string ends in
 * "00".
 */
package com.zalrotro.korea.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrotro.korea.AppTestBase;
import com.zalrotro.korea.prefs.AppPrefs;
import com.zalrotro.korea.speedrelay.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Select_Rule_Activity: six rules toggled in the list; OK saves them, Back does not. */
public class SelectRuleTest extends AppTestBase {

    /** Opens Settings and follows its rules button, as the player does. */
    private static Select_Rule_Activity open() {
        // The screen comes from the click on the rules button in Settings, so a wrong target fails
        // in follow().
        Settings_Activity settings = Robolectric.buildActivity(Settings_Activity.class).setup().get();
        settings.findViewById(R.id.img_rule).performClick();
        Select_Rule_Activity r = follow(settings, Select_Rule_Activity.class);
        // Idling lets the list create its rows before anything reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    private static String checks(Activity a) {
        ListView list = a.findViewById(R.id.lv_dicionary);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        // Only child views are read, that is, rows that exist on screen; all six fit at this size.
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((CheckBox) list.getChildAt(i).findViewById(R.id.rule_check)).isChecked() ? '1' : '0');
        }
        return s.toString();
    }

    private static void tap(Activity a, int i) {
        ListView list = a.findViewById(R.id.lv_dicionary);
        // The row's position is also passed as its id.
        list.performItemClick(list.getChildAt(i), i, i);
    }

    @Test
    public void togglesRulesAndOkSavesThem() {
        Select_Rule_Activity r = open();
        ListView list = r.findViewById(R.id.lv_dicionary);
        String[] names = r.getResources().getStringArray(R.array.gamerule_list);
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.rule)).getText().toString());
        }
        // With nothing stored, all six rules are on.
        assertEquals("111111", checks(r));
        tap(r, 1);
        tap(r, 3);
        // Each tap flips one row: 111111 with rows 1 and 3 tapped becomes 101011.
        assertEquals("101011", checks(r));
        r.findViewById(R.id.ib_ok).performClick();
        // Saving writes the six row digits followed by "00".
        assertEquals("10101100", AppPrefs.getGameRule());
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());

        // A fresh screen reads back what OK saved.
        assertEquals("101011", checks(open()));
    }

    @Test
    public void backKeepsStoredRulesAndShortRulesForceTheFirst() {
        AppPrefs.setGameRule("01000100");
        Select_Rule_Activity r = open();
        // The first six digits of "01000100" set the rows.
        assertEquals("010001", checks(r));
        tap(r, 0);
        tap(r, 0);                       // a second tap turns it off again
        tap(r, 2);
        // From 010001, two taps on row 0 cancel out and one tap on row 2 gives 011001.
        assertEquals("011001", checks(r));
        // Back is sent straight to onKeyDown: the screen closes and the stored rules stay
        // unchanged.
        r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(r.isFinishing());
        assertEquals("01000100", AppPrefs.getGameRule());

        // A stored value shorter than six digits keeps what it holds and turns the first rule on.
        AppPrefs.setGameRule("0001");
        r = open();
        // "0001" gives rows 0001 followed by off rows, and then row 0 is forced on: 100100.
        assertEquals("100100", checks(r));
        r.findViewById(R.id.ib_ok).performClick();
        assertEquals("10010000", AppPrefs.getGameRule());
    }
}
