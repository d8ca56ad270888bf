/*
 * Robolectric tests of DisplayActivity: loading with its splash, the error for a file that is no
 * model, rotation, walking and flying navigation, level buttons and zoom-all, along with helpers
 * DisplayActionsTest shares. build() taps a row in MainActivity's list and replays the recorded
 * intent, open() also sets the activity up and advances the clock, touch() sends synthetic touch
 * events and idles the looper, and state() snapshots the renderer. Tests compare snapshots before
 * and after an input. GLRenderer state is read statically, so each assertion reflects the activity
 * opened last.
 */
package de.garlevan.mbplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.joystick.PlayerSettings;
import app.joystick.SplashView;
import app.model.VisuDatabase;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DisplayActivityTest {

    @Before
    public void loadTasksRunAtOnce() {
        // AsyncTasks run at once on the calling thread, so setup() ends with the model loaded;
        // tests that need a model still loading swap in a no-op executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Taps the model's row in MainActivity's list (1 is the first row) and builds the display it asks for. */
    static ActivityController<DisplayActivity> build(int row) {
        // Row 1 is the first model, because position 0 of the list holds no item.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.listViewVisuObjects)).performItemClick(null, row, 0);
        // Robolectric records the intent instead of starting it; it carries the model's row id and
        // path as MainActivityTest shows.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The controller is returned unstarted, so callers choose when setup runs and with which
        // executor.
        return Robolectric.buildActivity(DisplayActivity.class, intent);
    }

    static DisplayActivity open(int row) {
        DisplayActivity activity = build(row).setup().get();
        // The host's clock starts near zero; a second on, touches are no longer held back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    static PlayerSettings state() {
        // Each call reads the renderer afresh, so a test keeps one result from before and one from
        // after an action to compare.
        return new PlayerSettings(GLRenderer.getState());
    }

    static ViewGroup layout(DisplayActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the display layout: child 1 is the navigation overlay
        // and child 2 the splash.
        return (ViewGroup) content.getChildAt(0);
    }

    static View splash(DisplayActivity activity) {
        return layout(activity).getChildAt(2);
    }

    /** The navigation overlay's controls: 0 left and 1 right joystick, 2 level up, 3 level down, 4 flight control. */
    static View control(DisplayActivity activity, int index) {
        return ((ViewGroup) layout(activity).getChildAt(1)).getChildAt(index);
    }

    /**
     * Shared by all tests in the class and only ever raised, so event times never go backwards
     * from one touch to the next.
     */
    static long clock = SystemClock.uptimeMillis();

    /** Sends one touch event with a finger at each x, y pair, 50 ms after the last one, and lets the frames run. */
    static void touch(View view, int action, float... xy) {
        // Coordinates come in x, y pairs; an odd trailing value is dropped by the integer
        // division, e.g. five values give two fingers.
        int fingers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow argument order, so the second pair is pointer 1, matching the
            // pointer index 1 the tests shift into ACTION_POINTER_DOWN and ACTION_POINTER_UP.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Taking the later of the stored and the looper clock and adding 50 keeps events at least
        // 50 ms apart even when the looper has not advanced; e.g. stored 1000 and uptime 900 give
        // 1050.
        clock = Math.max(clock, SystemClock.uptimeMillis()) + 50;
        // The same time serves as down time and event time; precision 1 and source touchscreen
        // make it look like a plain finger on the screen.
        view.dispatchTouchEvent(MotionEvent.obtain(clock, clock, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // Idling runs the frames and callbacks the event posted, so state() sees the result at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(View view, float dx, float dy) {
        // Every drag starts at the view's centre and ends offset by dx and dy, with a single move
        // between down and up.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static void menu(DisplayActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingAModelShowsTheSplashThenTheModel() {
        ShadowPausedAsyncTask.overrideExecutor(command -> { });
        DisplayActivity loading = build(1).setup().get();
        SplashView splash = (SplashView) splash(loading);
        // While loading, the splash names the model being loaded and stays visible.
        assertEquals("'Beispiel 1 Entwurf' wird geladen", splash.text);
        assertEquals(View.VISIBLE, splash.getVisibility());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DisplayActivity activity = open(1);
        assertEquals(View.INVISIBLE, splash(activity).getVisibility());
        assertEquals("Beispiel 1 Entwurf", activity.getTitle().toString());
        // A freshly opened first example starts in rotation mode with the eye at x -15.
        assertEquals(PlayerSettings.StartMode.Startmodus_Rotation, state().startMode);
        assertEquals(-15f, state().eyeX, 0.001f);
        assertEquals(0f, GLRenderer.readViewValues()[0], 0f);
        assertEquals(30f, GLRenderer.readViewValues()[3], 0f);

        // without a stored settings row the model still opens, in rotation mode
        new VisuDatabase(activity).getWritableDatabase().delete("Settings", null, null);
        activity = open(1);
        assertEquals(View.INVISIBLE, splash(activity).getVisibility());
        assertEquals(PlayerSettings.StartMode.Startmodus_Rotation, state().startMode);
    }

    @Test
    public void aFileThatIsNoModelShowsTheErrorDialog() throws Exception {
        new VisuDatabase(RuntimeEnvironment.getApplication()).importFile(Uri.parse("file:///x/Zettel.jonny"), "Einkaufsliste".getBytes(), null);
        // The imported file becomes row 5, after the four examples; since its bytes are no model,
        // loading ends with the splash hidden and an alert naming the error_model_too_big string.
        DisplayActivity activity = open(5);
        assertEquals(View.INVISIBLE, splash(activity).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_model_too_big), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void rotationModeTurnsPansAndZooms() {
        DisplayActivity activity = open(1);
        View overlay = layout(activity).getChildAt(1);
        PlayerSettings before = state();
        // One finger dragged 60 px right in two moves orbits the eye: the gaze stays put and the
        // eye keeps its distance within 0.01.
        touch(overlay, MotionEvent.ACTION_DOWN, 100, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 130, 200);
        touch(overlay, MotionEvent.ACTION_MOVE, 160, 200);
        touch(overlay, MotionEvent.ACTION_UP, 160, 200);
        PlayerSettings turned = state();
        assertEquals(before.gazeX, turned.gazeX, 0.001f);
        assertEquals(before.gazeY, turned.gazeY, 0.001f);
        assertTrue(Math.abs(before.eyeX - turned.eyeX) > 0.1f);
        assertEquals(Math.hypot(before.eyeX - before.gazeX, before.eyeY - before.gazeY), Math.hypot(turned.eyeX - turned.gazeX, turned.eyeY - turned.gazeY), 0.01);

        // two fingers moving together pan: eye and gaze shift alike
        touch(overlay, MotionEvent.ACTION_DOWN, 60, 200);
        // The action code carries the pointer index in its upper bits, here 1 shifted by
        // ACTION_POINTER_INDEX_SHIFT, saying the second finger went down.
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        for (int step = 1; step <= 3; step++) {
            // Both fingers move down 3 px per step, 9 px in all, which is why they lift at y 209.
            touch(overlay, MotionEvent.ACTION_MOVE, 60, 200 + 3 * step, 260, 200 + 3 * step);
        }
        touch(overlay, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 209, 260, 209);
        touch(overlay, MotionEvent.ACTION_UP, 60, 209);
        PlayerSettings panned = state();
        assertTrue(Math.abs(panned.gazeY - turned.gazeY) + Math.abs(panned.gazeX - turned.gazeX) > 0.1f);
        // A pan shifts eye and gaze by the same amount, so their x changes agree.
        assertEquals(panned.gazeX - turned.gazeX, panned.eyeX - turned.eyeX, 0.001f);

        // a pinch moves eye and gaze along the view
        touch(overlay, MotionEvent.ACTION_DOWN, 60, 200);
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
        for (int step = 1; step <= 3; step++) {
            // Each step spreads the fingers 10 px further each side, from 200 to 260 px apart; no
            // lift is needed, since the state is read during the gesture.
            touch(overlay, MotionEvent.ACTION_MOVE, 60 - 10 * step, 200, 260 + 10 * step, 200);
        }
        PlayerSettings zoomed = state();
        // Dot product of the eye's movement with the eye-to-gaze direction; a positive value means
        // the pinch moved the eye toward what it looks at.
        double along = (zoomed.eyeX - panned.eyeX) * (panned.gazeX - panned.eyeX) + (zoomed.eyeY - panned.eyeY) * (panned.gazeY - panned.eyeY);
        assertTrue(along > 0.1);
    }

    @Test
    public void walkingModeTurnsMovesAndResetsWithTheJoysticks() {
        DisplayActivity activity = open(1);
        menu(activity, R.id.menu_walk);
        PlayerSettings start = state();
        assertEquals(PlayerSettings.StartMode.Startmodus_Walking, start.startMode);
        assertEquals(View.VISIBLE, control(activity, 0).getVisibility());

        // The left joystick turns: a drag right changes the gaze direction and a drag down lowers
        // the head tilt, while the eye stays put.
        drag(control(activity, 0), 30, 0);
        drag(control(activity, 0), 0, 20);
        PlayerSettings turned = state();
        assertEquals(start.eyeX, turned.eyeX, 0.001f);
        assertTrue(Math.abs(start.gazeX - turned.gazeX) > 0.1f);
        assertTrue(turned.headTilt < start.headTilt);

        // The right joystick walks: 30 px up moves the eye forward along the view direction from
        // before the stroke.
        drag(control(activity, 1), 0, -30);
        PlayerSettings moved = state();
        // a released joystick stops repeating its notification
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        double forward = (moved.eyeX - turned.eyeX) * (turned.gazeX - turned.eyeX) + (moved.eyeY - turned.eyeY) * (turned.gazeY - turned.eyeY);
        assertTrue(forward > 0.1);

        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // A DPAD_UP key press moves the eye exactly one unit in the plane.
        assertEquals(1.0, Math.hypot(state().eyeX - moved.eyeX, state().eyeY - moved.eyeY), 0.001);

        // a double tap beside the centre resets the view and leaves the joystick where it was
        View stick = control(activity, 1);
        int left = stick.getLeft(), top = stick.getTop();
        for (int tap = 0; tap < 2; tap++) {
            // Two taps 20 px right and 10 px below the stick's centre make a double tap that
            // resets the view to its walking start, while the stick keeps its place.
            touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f + 20, stick.getHeight() / 2f + 10);
            touch(stick, MotionEvent.ACTION_UP, stick.getWidth() / 2f + 20, stick.getHeight() / 2f + 10);
        }
        assertEquals(start.eyeX, state().eyeX, 0.001f);
        assertEquals(start.gazeY, state().gazeY, 0.001f);
        assertEquals(left, stick.getLeft());
        assertEquals(top, stick.getTop());
    }

    @Test
    public void levelButtonsStepThroughTheStoreys() {
        // The second example has storeys: each level-up press goes 0 to 3 to 6, and the title
        // gains the storey's name in brackets.
        DisplayActivity activity = open(2);
        menu(activity, R.id.menu_walk);
        touch(control(activity, 2), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(3f, state().level, 0.001f);
        assertEquals("Beispiel 2 Korpus (Obergeschoss)", activity.getTitle().toString());
        touch(control(activity, 2), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(6f, state().level, 0.001f);
        assertEquals("Beispiel 2 Korpus (Über Geschoss)", activity.getTitle().toString());
        touch(control(activity, 3), MotionEvent.ACTION_DOWN, 5, 5);
        touch(control(activity, 3), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(0f, state().level, 0.001f);
        assertEquals("Beispiel 2 Korpus (Erdgeschoss)", activity.getTitle().toString());
    }

    @Test
    public void levelButtonsWithoutStoreysMoveByThree() {
        // A model without storeys changes level by 3 per press and keeps its plain title.
        DisplayActivity activity = open(1);
        menu(activity, R.id.menu_walk);
        float level = state().level;
        touch(control(activity, 2), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(level + 3f, state().level, 0.001f);
        touch(control(activity, 3), MotionEvent.ACTION_DOWN, 5, 5);
        touch(control(activity, 3), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(level - 3f, state().level, 0.001f);
        assertEquals("Beispiel 1 Entwurf", activity.getTitle().toString());
    }

    @Test
    public void flyingModeMovesTheEyeOnTheMapAndTheLevelWithTheSlider() {
        DisplayActivity activity = open(1);
        menu(activity, R.id.menu_fly);
        assertEquals(PlayerSettings.StartMode.Startmodus_Flying, state().startMode);
        ViewGroup flight = (ViewGroup) control(activity, 4);
        assertEquals(View.VISIBLE, flight.getVisibility());
        // The flight control is visible and laid out, so its size can place the touches below.
        assertTrue(flight.getWidth() > 0);

        touch(flight, MotionEvent.ACTION_DOWN, flight.getWidth() / 2f, flight.getHeight() / 2f);
        // A down followed by a move at the map's centre puts the eye at x 15, y 10, the point that
        // zoom-all also aims the gaze at.
        touch(flight, MotionEvent.ACTION_MOVE, flight.getWidth() / 2f, flight.getHeight() / 2f);
        assertEquals(15f, state().eyeX, 0.01f);
        assertEquals(10f, state().eyeY, 0.01f);

        View slider = flight.getChildAt(0);
        touch(slider, MotionEvent.ACTION_DOWN, 5, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_MOVE, 5, slider.getHeight() / 2f);
        // The middle of the slider, child 0 of the flight control, gives level 16, the same level
        // zoom-all sets.
        assertEquals(16f, state().level, 0.01f);
    }

    @Test
    public void zoomAllShowsTheWholeModelAgain() {
        DisplayActivity activity = open(1);
        // The view is first disturbed by a rotation drag and a walking step, so zoom-all has to
        // undo both.
        drag(layout(activity).getChildAt(1), 40, 0);
        menu(activity, R.id.menu_walk);
        drag(control(activity, 1), 0, -30);
        menu(activity, R.id.menu_rotate);
        menu(activity, R.id.menu_zoomall);
        PlayerSettings all = state();
        // Zoom-all fixes eye and gaze to the same values whatever came before: eye at 15, -20
        // looking toward 15, 10 at level 16.
        assertEquals(15f, all.eyeX, 0.001f);
        assertEquals(-20f, all.eyeY, 0.001f);
        assertEquals(15f, all.gazeX, 0.001f);
        assertEquals(10f, all.gazeY, 0.001f);
        assertEquals(16f, all.level, 0.001f);
    }
}
