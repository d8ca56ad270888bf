package app.joystick;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.garlevan.mbplayer.R;

import java.util.Timer;

/**
 * Joystick-Widget
 */
public class JoystickView extends ViewGroup {

    /**
     * Abstand des Richtungssymbols zum Rand, verkleinert außerdem den Bewegungsradius des Knopfes
     */
    public static int padding = 35;
    /**
     * Mindestabstand zum Startpunkt, ab dem die Bewegung auf eine Achse beschränkt wird
     */
    private static float directionThreshold = 8.0F;
    /**
     * gibt an, ob gerade übersetzt oder gedreht wird
     */
    public JoystickMode mode;
    /**
     * gibt an, ob der Joystick zum Übersetzen auf X- oder Y-Achse beschränkt werden soll oder nicht
     */
    public boolean limitEnabled;
    /**
     * Receives translate, rotate and reset calls. While null, all notifications are dropped.
     */
    public ControlCallback listener;
    private ImageView directionIcon;
    private KnobView knob;
    private Timer timer;
    private GestureDetector gestureDetector;
    private LimitDirection limitDirection;
    private PointF startPos;
    private PointF currentTouch;
    private PointF lastTouch;
    private PointF previousTouch;
    private Handler handler;
    /**
     * task for repeated notification
     */
    private Runnable repeatTask;
    /**
     * Offset from the view centre to the touch-down point, in pixels. beginDrag applies it to the
     * frame and endDrag subtracts it again.
     */
    private PointF dragOffset;

    /**
     * The mode picks the direction icon and decides which callback notifyListener calls.
     * CommandMode_Undef gets no callback at all.
     */
    public JoystickView(Context context, JoystickMode mode) {
        super(context);

        directionIcon = new ImageView(context);
        this.mode = mode;
        directionIcon.setImageResource((mode == JoystickMode.CommandMode_Rotation) ?
                R.drawable.daumensteuerunglinks : R.drawable.daumensteuerungrechts);
        // ImageView.setAlpha(int) takes 0..255, so 25 leaves the icon at about 10% opacity.
        directionIcon.setAlpha(25);
        addView(directionIcon);

        knob = new KnobView(context);
        addView(knob);

        limitEnabled = false;

        //Prevents this ViewGroup from being skipped during rendering (see doc for onDraw)
        setWillNotDraw(false);

        // intercept and specially treat double tap gesture
        gestureDetector = new GestureDetector(context, new TapListener(this));

        // A no-argument Handler binds to the looper of the creating thread, so repeatTask runs on
        // that thread.
        handler = new Handler();
    }

    /**
     * Runs notifyListener at once, then every 100 ms until the task is removed from the handler.
     * onTouchMove removes the pending task before calling this, so repeated moves do not stack
     * loops, and endDrag removes it when the finger lifts.
     */
    private void startRepeat() {
        repeatTask = new Runnable() {
            @Override
            public void run() {
                notifyListener();
                //call notifyListener() periodically every 100 milliseconds
                handler.postDelayed(repeatTask, 100);
            }
        };
        //run immediately for the first time
        repeatTask.run();
    }

    /**
     * startPos is kept in parent coordinates. The result depends on the view's current left and
     * top.
     */
    private PointF getRelativeStart() {
        return toLocal(startPos);
    }


    /**
     * gibt das Umschließungsrechteck des Knopfes mit dem angegebenen Mittelpunkt zurück
     *
     * @param center Mittelpunkt des Knopfes
     */
    private RectF getKnobBounds(PointF center) {
        // A zero-size rect is returned when there is no knob.
        RectF knobRect = new RectF(0, 0, 0, 0);

        if (knob == null) return knobRect;

        int knobWidth = knob.getWidth();
        int knobHeight = knob.getHeight();

        // Top-left corner is the centre minus half the knob size, truncated to int. Example:
        // centre (100,100) with a 41×41 knob gives 79.5, then 79, so the rect is (79,79,120,120).
        float exactLeft = (float) (center.x - (knobWidth / 2.0));
        float exactTop = (float) (center.y - (knobHeight / 2.0));

        int left = (int) exactLeft;
        int top = (int) exactTop;

        knobRect = new RectF(left, top, left + knobWidth, top + knobHeight);

        return knobRect;
    }


    /**
     * dispatches action to corresponding subroutine
     *
     * @param event system event (touch)
     * @return indicates if event was consumed
     */
    private boolean handleTouch(MotionEvent event) {
        // Every event passes through the detector first. When it reports a double tap, that
        // ACTION_DOWN is consumed here and onTouchDown is skipped for it.
        if (gestureDetector.onTouchEvent(event))
            return true;

        // Masked actions ignore pointer-index bits. Secondary-pointer events fall through to
        // false.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(new PointF(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(new PointF(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                onTouchUp(new PointF(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_CANCEL:
                onTouchCancel(new PointF(event.getX(), event.getY()));
                return true;
        }

        return false;
    }

    /**
     * notify callback method to prepare new picture
     */
    private void notifyListener() {
        // While limiting is on, nothing is sent once a release or cancel has reset the direction
        // to Undef.
        if (limitEnabled &&
                limitDirection == LimitDirection.LimitedDir_Undef)
            return;

        //fetch current and last locations in respect to original center
        PointF continuous = toGlobal(lastTouch);
        PointF prev = toGlobal(previousTouch);
        PointF center = toGlobal(getRelativeStart());

        // deliver continuous value specified by last and current point on joystick

        if (listener != null) {
            if (mode == JoystickMode.CommandMode_Translation)
                listener.translateView(center, prev, continuous);
            else if (mode == JoystickMode.CommandMode_Rotation)
                listener.rotateView(center, prev, continuous);
        }
    }

    /**
     * converts coordinates of the parent view into coordinates of this view
     */
    private PointF toLocal(PointF location) {
        return new PointF(location.x - getLeft(), location.y - getTop());
    }

    /**
     * converts coordinates of this view into coordinates of the parent view
     */
    private PointF toGlobal(PointF location) {
        return new PointF(location.x + getLeft(), location.y + getTop());
    }


    private void beginDrag(PointF start) {
        // Example: a 200×200 view touched at (150,60) gives dragOffset (50,-40). The view then
        // moves 50 right and 40 up, so its centre sits under the finger.
        dragOffset = new PointF((float) (start.x - (getWidth() / 2.0)),
                (float) (start.y - (getHeight() / 2.0)));

        // shift the view so that its center lies under the touch point
        shiftLayout(dragOffset, new PointF(0, 0));

        if (knob != null)
            knob.pressed = true;
    }

    /**
     * dragOffset must already have been set by beginDrag. It is cleared here, so an up without
     * its own beginDrag (the second tap of a double tap) shifts nothing.
     */
    private void endDrag() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // the repeated notification ends with the drag
        handler.removeCallbacks(repeatTask);
        // shift the view back to its original position
        shiftLayout(new PointF(0, 0), dragOffset);
        dragOffset = new PointF(0, 0);

        if (knob != null)
            knob.pressed = false;
    }

    /**
     * move knob located at specified location. Prevent knob from traveling outside of outerview
     *
     * @param location coordinates within this view
     */
    private void moveKnob(PointF location) {
        // fetch last locations
        previousTouch = new PointF(currentTouch.x, currentTouch.y);
        currentTouch = new PointF(location.x, location.y);
        // lastTouch keeps the raw location even when currentTouch is clamped below.
        lastTouch = new PointF(location.x, location.y);

        PointF center = new PointF((float) (getWidth() / 2.0), (float) (getHeight() / 2.0));

        // L: liegt die Position innerhalb des Kreises, folgt der Knopf der Position
        if (!CircleGeometry.isPointInCircle((float) (getWidth() / 2.0), (float) (getHeight() / 2.0), (float) ((getWidth() / 2.0) - padding), location.x, location.y)) {
            // L: Position liegt außerhalb des Kreises

            // L: Schnittpunkt der Geraden vom Mittelpunkt zur aktuellen Position mit dem Rand des Kreises
            PointF inCircle1 = new PointF(0, 0);
            PointF inCircle2 = new PointF(0, 0);

            // If there is no intersection, the knob is not relaid. currentTouch and lastTouch
            // already hold the new location.
            int intersectionsNr = CircleGeometry.circleLineIntersection(center, (float) ((getWidth() / 2.0) - padding), location, inCircle1, inCircle2);

            if (intersectionsNr <= 0)
                return;

            // Only the first intersection point is used to clamp the knob.
            currentTouch = inCircle1;
        }

        if (knob == null)
            return;

        // request update for touch position
        RectF knobRect = getKnobBounds(currentTouch);

        knob.layout((int) knobRect.left, (int) knobRect.top, (int) knobRect.right, (int) knobRect.bottom);
    }

    /**
     * verschiebt globale Position des Joystick (X,Y), verschiebt das Layout auf die aktuelle Position
     *
     * @param offset     Verschiebung, die addiert wird
     * @param backOffset Verschiebung, die abgezogen wird
     */
    private void shiftLayout(PointF offset, PointF backOffset) {
        RectF rect = new RectF(getLeft(), getTop(), getRight(), getBottom());

        rect.left += offset.x;
        rect.right += offset.x;
        rect.top += offset.y;
        rect.bottom += offset.y;

        rect.left = rect.left - backOffset.x;
        rect.right = rect.right - backOffset.x;
        rect.top = rect.top - backOffset.y;
        rect.bottom = rect.bottom - backOffset.y;

        // When the frame changes, layout() runs onLayout. That calls resetPosition, which
        // recentres the knob and sets startPos to the new centre.
        layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
    }

    /**
     * These must be set before any move, because moveKnob reads currentTouch.
     */
    private void onTouchDown(PointF location) {
        // fetch last locations
        currentTouch = location;
        lastTouch = location;

        beginDrag(location);
    }

    private void onTouchCancel(PointF location) {
        if (knob != null) {
            // A centre of half the knob size puts the knob at the view's top-left (0,0). The
            // relayout in endDrag lays it out again.
            RectF knobRect = getKnobBounds(new PointF((float) (knob.getWidth() / 2.0), (float) (knob.getHeight() / 2.0)));

            knob.layout((int) knobRect.left, (int) knobRect.top, (int) knobRect.right, (int) knobRect.bottom);
        }
        // Resetting the axis lets the next drag choose one afresh.
        limitDirection = LimitDirection.LimitedDir_Undef;

        endDrag();
    }

    private void onTouchUp(PointF location) {
        if (knob != null) {
            RectF knobRect = getKnobBounds(new PointF((float) (knob.getWidth() / 2.0), (float) (knob.getHeight() / 2.0)));

            knob.layout((int) knobRect.left, (int) knobRect.top, (int) knobRect.right, (int) knobRect.bottom);
        }
        limitDirection = LimitDirection.LimitedDir_Undef;

        endDrag();
    }

    private void onTouchMove(PointF location) {
        // The pending repeat is stopped first, so every path below either restarts it or leaves it
        // stopped.
        if (handler != null)
            handler.removeCallbacks(repeatTask);

        PointF relativeStart = getRelativeStart();

        if (limitEnabled) {
            // distance from joystick center (start) to touch position (current)
            // -> create check range for each direction; if knob outside of range -> limit to current axes
            float radius = (float) Math.sqrt(Math.pow(location.x - relativeStart.x, 2) + Math.pow(location.y - relativeStart.y, 2));

            if (radius > directionThreshold) {
                // Ties go to Y.
                if (Math.abs(location.x - relativeStart.x) > Math.abs(location.y - relativeStart.y))
                    limitDirection = LimitDirection.LimitedDir_X;
                else
                    limitDirection = LimitDirection.LimitedDir_Y;

                // The coordinate off the chosen axis is pinned to the start point.
                PointF limitedLocation = (limitDirection == LimitDirection.LimitedDir_X) ?
                        new PointF(location.x, relativeStart.y) : new PointF(relativeStart.x, location.y);

                moveKnob(limitedLocation);
            } else {
                // within the threshold no repeated notification is started
                moveKnob(location);
                // Near the start point, no repeat is restarted, so no callbacks fire until the
                // finger leaves the threshold.
                return;
            }
        } else
            moveKnob(location);

        startRepeat();
    }

    /**
     * sets global and relative joystick position to center (also updates layout)
     */
    public void resetPosition() {
        // startPos is stored in parent coordinates, the touch points in this view's own, as
        // onTouchDown and moveKnob store them.
        startPos = toGlobal(new PointF((float) (getWidth() / 2.0), (float) (getHeight() / 2.0)));
        currentTouch = new PointF((float) (getWidth() / 2.0), (float) (getHeight() / 2.0));
        lastTouch = new PointF((float) (getWidth() / 2.0), (float) (getHeight() / 2.0));

        if (knob != null) {
            RectF knobRect = getKnobBounds(new PointF((float) (getWidth() / 2.0), (float) (getHeight() / 2.0)));

            knob.layout((int) knobRect.left, (int) knobRect.top, (int) knobRect.right, (int) knobRect.bottom);
        }
    }

    public void notifyDoubleTap() {
        if (listener != null)
            listener.resetView();
    }

    /**
     * Runs on every layout, including the ones triggered by shiftLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // position im Parentview: l,t,r,b

        // größe von Joystick: 0,0,r-l,b-t
        int width = r - l;
        int height = b - t;

        directionIcon.layout(padding, 0,
                width - padding,
                height);

        // Example: a 300×300 view gives the knob (100,100,200,200), the middle third.
        int startX = width / 3;
        int startY = width / 3;
        int endX = width - width / 3;
        int endY = height - width / 3;

        knob.layout(startX, startY, endX, endY);

        // The knob's size was just set above, so resetPosition centres it using that size.
        resetPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    public enum JoystickMode {
        CommandMode_Undef,
        CommandMode_Translation,
        CommandMode_Rotation
    }

    private enum LimitDirection {
        LimitedDir_Undef,
        LimitedDir_X,
        LimitedDir_Y
    }

    /**
     * Returning false from onDown keeps single touches flowing to handleTouch.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        private JoystickView view;

        public TapListener(JoystickView view) {
            this.view = view;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent evt) {
            Log.d("Double Tap", "Tapped at: (" + evt.getX() + "," + evt.getY() + ")");

            if (view != null) {
                view.notifyDoubleTap();
            }

            return true;
        }

    }
}
