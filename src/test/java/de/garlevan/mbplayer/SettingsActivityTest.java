/*
 * Robolectric tests for SettingsActivity: the header list it shows without a fragment, and the
 * list preferences of its two fragments. open starts the activity either on the headers or
 * straight on a fragment named through EXTRA_SHOW_FRAGMENT. list finds a ListPreference in the
 * first fragment. The tests check each list's summary and that a value set there is what
 * VisuDatabase.getSettings reads back.
 */
package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import app.joystick.PlayerSettings;
import app.model.VisuDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * A null fragment leaves the intent without EXTRA_SHOW_FRAGMENT, so the header list is shown.
     * idle() lets the fragment transaction finish before the test looks for preferences.
     */
    static SettingsActivity open(Class<?> fragment) {
        Intent intent = new Intent();
        if (fragment != null) intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only meaningful when the activity was opened on a fragment. It throws if the fragment
     * manager holds none.
     */
    static ListPreference list(SettingsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        return (ListPreference) fragment.findPreference(key);
    }

    @Test
    public void showsTwoHeaders() {
        SettingsActivity activity = open(null);
        assertEquals("Einstellungen", activity.getTitle().toString());
        assertEquals(2, activity.getListAdapter().getCount());
        assertEquals("Darstellung", ((PreferenceActivity.Header) activity.getListAdapter().getItem(0)).getTitle(activity.getResources()));
        assertEquals("Navigation", ((PreferenceActivity.Header) activity.getListAdapter().getItem(1)).getTitle(activity.getResources()));
    }

    @Test
    public void displayListsShowAndStoreTheSettings() {
        SettingsActivity activity = open(SettingsActivity.SettingsDarstellungFragment.class);
        // Summaries of the lists before anything is chosen.
        assertEquals("Normal", list(activity, "blickwinkel_preference").getSummary());
        assertEquals("Erwachsener", list(activity, "augenhoehe_preference").getSummary());
        assertEquals("-5°", list(activity, "neigung_preference").getSummary());

        // List values are index strings: "2" must come back as Blickwinkel_Weitwinkel and "8" as
        // Kopfneigung_25.
        list(activity, "blickwinkel_preference").setValue("2");
        list(activity, "neigung_preference").setValue("8");
        VisuDatabase store = new VisuDatabase(activity);
        assertEquals(PlayerSettings.ViewAngle.Blickwinkel_Weitwinkel, store.getSettings().viewAngle);
        assertEquals(PlayerSettings.HeadTilt.Kopfneigung_25, store.getSettings().headTilt);
        // A freshly opened activity shows the stored choice, so the summary follows the saved
        // value and not only the last change.
        assertEquals("Weitwinkel", list(open(SettingsActivity.SettingsDarstellungFragment.class), "blickwinkel_preference").getSummary());
    }

    @Test
    public void navigationListShowsAndStoresTheSpeed() {
        SettingsActivity activity = open(SettingsActivity.SettingsNavigationFragment.class);
        assertEquals("Normal", list(activity, "geschwindigkeit_preference").getSummary());
        // On this list "2" must come back as Navigation_Langsam.
        list(activity, "geschwindigkeit_preference").setValue("2");
        assertEquals(PlayerSettings.NavigationSpeed.Navigation_Langsam, new VisuDatabase(activity).getSettings().navigationSpeed);
    }
}
