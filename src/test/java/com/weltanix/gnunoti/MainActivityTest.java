/*
 * Drives MainActivity under Robolectric, seeding the "appData" preferences before each launch so
 * the activity reads a chosen address and table when it starts. The static helpers are
 * package-visible, so MonitoringTest seeds and launches the same way. The tests check that saved
 * values fill both the labels and the edit fields, and that an empty table, an empty address or a
 * malformed address each raise a warning toast. They also check that save trims and stores the
 * fields, and that the sound toggle alternates its background drawable.
 */
package com.weltanix.gnunoti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-3: launch, save and the sound toggle, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static SharedPreferences appData() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("appData", Context.MODE_PRIVATE);
    }

    static MainActivity launch(String url, String table) {
        // commit writes before returning, so the activity built on the next line reads these
        // values in its start-up.
        appData().edit().putString("url", url).putString("table1", table).commit();
        // setup drives the activity through create, start and resume, so its views exist when a
        // test looks them up by id.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsSavedAddressAndTable() {
        MainActivity activity = launch("board.example.com", "free");

        assertNotNull(activity.getSupportActionBar());
        assertEquals("board.example.com", text(activity, R.id.urltext));
        assertEquals("free", text(activity, R.id.table1));
        assertEquals("board.example.com", text(activity, R.id.edit_url));
        assertEquals("free", text(activity, R.id.edit_table1));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void launchWarnsOfMissingAddressOrTableAndBadAddress() {
        // Each case breaks only one setting, so each launch trips a single warning;
        // getTextOfLatestToast reads only the newest toast, so each check must come right after
        // its own launch.
        launch("board.example.com", "");
        assertEquals("테이블을 입력하세요.", ShadowToast.getTextOfLatestToast());

        launch("", "free");
        assertEquals("그누 경로를 입력하세요.", ShadowToast.getTextOfLatestToast());

        launch("not an address", "free");
        assertEquals("그누 경로를 정확하게 입력하세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresTrimmedFieldsAndRefreshesLabels() {
        // Launching with both fields empty still raises warnings, but this test checks only what
        // save stores and shows.
        MainActivity activity = launch("", "");
        ((EditText) activity.findViewById(R.id.edit_url)).setText("  board.example.com ");
        ((EditText) activity.findViewById(R.id.edit_table1)).setText(" notice  ");

        activity.findViewById(R.id.save).performClick();

        // Leading and trailing spaces are stripped before storing, so "  board.example.com " is
        // saved as "board.example.com".
        assertEquals("board.example.com", appData().getString("url", null));
        assertEquals("notice", appData().getString("table1", null));
        assertEquals("board.example.com", text(activity, R.id.urltext));
        assertEquals("notice", text(activity, R.id.table1));
    }

    @Test
    public void soundToggleSwitchesBackground() {
        // The toggle starts on audioon, and each click flips the drawable, so two clicks bring it
        // back to where it started.
        ToggleButton sound = launch("board.example.com", "free").findViewById(R.id.switch2);
        assertEquals(R.drawable.audioon, shadowOf(sound.getBackground()).getCreatedFromResId());

        sound.performClick();
        assertEquals(R.drawable.audioff, shadowOf(sound.getBackground()).getCreatedFromResId());

        sound.performClick();
        assertEquals(R.drawable.audioon, shadowOf(sound.getBackground()).getCreatedFromResId());
    }
}
