/*
 * Robolectric tests of what an open DisplayActivity does beyond plain navigation: applying changed
 * settings, steering by accelerometer, storing a preview, exporting pictures, sharing the model
 * file and gating menus while loading. They reuse DisplayActivityTest's helpers, opening a model
 * through MainActivity's list and comparing renderer snapshots from state() taken before and after
 * an action. AsyncTasks run at once on the calling thread unless a test swaps the executor, so
 * open() returns with the model loaded. Permission results are fed back by hand with request code
 * 2, because Robolectric never answers permission requests itself.
 */
package de.garlevan.mbplayer;

import static de.garlevan.mbplayer.DisplayActivityTest.control;
import static de.garlevan.mbplayer.DisplayActivityTest.drag;
import static de.garlevan.mbplayer.DisplayActivityTest.menu;
import static de.garlevan.mbplayer.DisplayActivityTest.open;
import static de.garlevan.mbplayer.DisplayActivityTest.state;
import static de.garlevan.mbplayer.DisplayActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import app.joystick.PlayerSettings;
import app.model.ListItem;
import app.model.VisuDatabase;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowGLSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class DisplayActionsTest {

    @Before
    public void loadTasksRunAtOnce() {
        // Each AsyncTask runs synchronously at execute(), so loading finishes inside setup(); a
        // test can replace this with a no-op executor to keep a model loading.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Opens SettingsActivity on the given fragment, sets one list preference as if the user picked
     * it and idles so posted listeners run; it expects the requested fragment to be the first in
     * the fragment manager.
     */
    static void choose(Class<?> fragment, String key, String value) {
        SettingsActivity settings = SettingsActivityTest.open(fragment);
        ((ListPreference) ((PreferenceFragment) settings.getFragmentManager().getFragments().get(0)).findPreference(key)).setValue(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes one forward stroke, dragging the right joystick 30 px up from its centre, and returns
     * how far the eye moved in the plane, as the hypotenuse of its x and y change; vertical change
     * is ignored.
     */
    static double step(DisplayActivity activity) {
        PlayerSettings before = state();
        drag(control(activity, 1), 0, -30);
        return Math.hypot(state().eyeX - before.eyeX, state().eyeY - before.eyeY);
    }

    @Test
    public void changedSettingsReachTheOpenModel() {
        DisplayActivity activity = open(1);
        menu(activity, R.id.menu_walk);
        // The stroke length at the default speed, taken before any setting changes, serves as the
        // base for the final comparison.
        double normal = step(activity);

        // The chosen settings are applied to the model that is already open, which the assertions
        // read from the renderer right away without reopening.
        choose(SettingsActivity.SettingsDarstellungFragment.class, "blickwinkel_preference", "0");
        choose(SettingsActivity.SettingsDarstellungFragment.class, "augenhoehe_preference", "4");
        choose(SettingsActivity.SettingsDarstellungFragment.class, "neigung_preference", "8");
        choose(SettingsActivity.SettingsNavigationFragment.class, "geschwindigkeit_preference", "0");
        assertEquals(20, state().viewAngle);
        assertEquals(1.9f, state().eyeHeight, 0.001f);
        assertEquals(25f, state().headTilt, 0.001f);
        // The speed choice is also persisted in the settings row of VisuDatabase, not only applied
        // to the renderer.
        assertEquals(PlayerSettings.NavigationSpeed.Navigation_Schnell, new VisuDatabase(activity).getSettings().navigationSpeed);
        // With speed value "0" the same drag must move the eye twice as far, e.g. 2.0 if the
        // default stroke moved it 1.0.
        assertEquals(2 * normal, step(activity), 0.001);
    }

    @Test
    public void thumbAreasMoveTheCameraWhileTheDeviceTurns() {
        // The accelerometer is added before the activity opens, so the activity finds it when
        // looking it up.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        DisplayActivity activity = open(1);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first toggle switches sensor steering on: the menu shows the _off icon, overlay
        // children 5 and 6 appear and child 7 stays hidden.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_sensor));
        assertEquals(R.drawable.bewegungssensor_56_off, shadowOf(menu.findItem(R.id.menu_sensor).getIcon()).getCreatedFromResId());
        View rotateArea = control(activity, 5);
        assertEquals(View.VISIBLE, rotateArea.getVisibility());
        assertEquals(View.VISIBLE, control(activity, 6).getVisibility());
        assertEquals(View.INVISIBLE, control(activity, 7).getVisibility());

        PlayerSettings before = state();
        // The rotate area is held down; the device's tilt turns the camera only while it is
        // pressed.
        touch(rotateArea, MotionEvent.ACTION_DOWN, 5, 5);
        // Two samples, first lying flat with gravity on z, then tilted toward y; the change
        // between them is what turns the view.
        for (float[] values : new float[][] { { 0f, 0f, 9.81f }, { 0f, 3f, 9.3f } }) {
            // The clock advances 100 ms before each sample, so the samples arrive spaced in time
            // rather than all at one instant.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
            shadowOf(Looper.getMainLooper()).idle();
        }
        PlayerSettings turned = state();
        assertTrue(Math.abs(turned.eyeX - before.eyeX) > 0.1f);
        // The eye moved but the gaze point stayed, so tilting orbits the eye around what it looks
        // at.
        assertEquals(before.gazeX, turned.gazeX, 0.001f);

        touch(rotateArea, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0f, 6f, 7f }).build());
        shadowOf(Looper.getMainLooper()).idle();
        // After release a much stronger tilt leaves the eye where it was.
        assertEquals(turned.eyeX, state().eyeX, 0.001f);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_sensor));
        // The second toggle switches steering off, showing the _on icon and hiding the rotate area
        // again.
        assertEquals(R.drawable.bewegungssensor_56_on, shadowOf(menu.findItem(R.id.menu_sensor).getIcon()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, rotateArea.getVisibility());
    }

    @Test
    public void theFirstFrameBecomesThePreviewInTheList() {
        DisplayActivity activity = open(1);
        // Opening the model renders a first frame and stores it as the preview in its database
        // row.
        assertNotNull(new VisuDatabase(activity).getFileByFileId("Beispiel 1 Entwurf").preview);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListItem row = (ListItem) ((ListView) main.findViewById(R.id.listViewVisuObjects)).getAdapter().getItem(1);
        // The centre pixel of the list icon is compared with the stub's frame colour, which holds
        // red in the low byte, green in the next and blue in the third; e.g. 0x332211 gives red
        // 0x11, green 0x22, blue 0x33, each allowed to differ by up to 8.
        int pixel = row.icon.getPixel(row.icon.getWidth() / 2, row.icon.getHeight() / 2);
        int frame = ShadowGLSurfaceView.FRAME_COLOUR;
        assertEquals(frame & 0xff, Color.red(pixel), 8);
        assertEquals((frame >> 8) & 0xff, Color.green(pixel), 8);
        assertEquals((frame >> 16) & 0xff, Color.blue(pixel), 8);
    }

    @Test
    public void pictureExportAsksForStorageFirst() {
        DisplayActivity activity = open(1);
        menu(activity, R.id.menu_more_store);
        // Storing the picture first asks for write access, and nothing is stored until the result
        // arrives.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(2, MainActivity.storagePermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Jonny wurde nicht erlaubt das aktuelle Bild in der Gallerie abzulegen", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // After a denial only a toast appears; no image is inserted into the media store.
        assertTrue(resolver.getInsertStatements().isEmpty());

        // The grant is recorded on the application as well as passed in the result, so a later
        // permission check by the activity also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, MainActivity.storagePermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        // The stored image is named after the model's file id.
        assertEquals("Beispiel 1 Entwurf", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        menu(activity, R.id.menu_more_email);
        // Sending by mail inserts a second image without asking again and offers it through a
        // chooser wrapping ACTION_SEND with the image as stream.
        assertEquals(2, resolver.getInsertStatements().size());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theModelFileIsSharedThroughTheFileProvider() throws Exception {
        DisplayActivity activity = open(1);
        // Sharing the model sends the model file itself, not a picture.
        menu(activity, R.id.menu_more_jonny);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI of the app's FileProvider authority plus the read grant flag lets the
        // receiving app read the file without storage permission.
        assertEquals("content", stream.getScheme());
        assertEquals("de.garlevan.mbplayer.provider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            // Reading the URI through the resolver yields exactly the bytes of the file at
            // visuPath, so the provider maps it to the opened model file.
            assertTrue(Arrays.equals(Files.readAllBytes(Paths.get(activity.visuPath)), in.readAllBytes()));
        }
    }

    @Test
    public void helpAndSettingsOpenFromTheMenuButNotWhileLoading() {
        // With a no-op executor the loading task never runs, and a help click while loading starts
        // no activity.
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        DisplayActivity loading = DisplayActivityTest.build(1).setup().get();
        shadowOf(loading).clickMenuItem(R.id.menu_hilfe);
        assertNull(shadowOf(loading).getNextStartedActivity());

        // Restoring the direct executor lets the second model load, after which help and settings
        // both open.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DisplayActivity activity = open(1);
        shadowOf(activity).clickMenuItem(R.id.menu_hilfe);
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
