/*
 * Hosts the on-screen navigation controls (two JoystickViews, two LevelButtons, a SliderView and
 * five ThumbControlViews) on a transparent ViewGroup and places them in proportion to the view
 * width. Which controls show is decided from three pieces of state: the start mode, the active
 * flag and the tracking flag, through setNavigationActive and setMode. Touches on the overlay
 * itself go first to a ScaleGestureDetector and, when no scale is in progress, to a
 * GestureDetector. In rotation mode, drags and pinches become panBy, moveTo or zoomBy calls on the
 * ControlCallback. The fields gestureState, focusPoint, lastPoint and scaleSteps carry the
 * classification and previous positions from one callback to the next.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import app.joystick.LevelButton.LevelButtonType;
import app.joystick.PlayerSettings.StartMode;

public class NavigationOverlay extends ViewGroup implements GestureDetector.OnGestureListener {
    /**
     * CN_NONE means the current touch is not yet classified. onScroll picks CN_ROTATE for one
     * pointer or CN_SCROLL for more. ScaleListener.onScale picks CN_SCALE or CN_PAN.
     */
    private enum GestureState {CN_NONE, CN_SCALE, CN_PAN, CN_ROTATE, CN_SCROLL }

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Focus of the previous event. The difference from it, times panSensitivity, is the offset
     * sent to moveTo. It is overwritten after each forwarded scroll or scale step.
     */
    private PointF focusPoint = new PointF(0, 0);
    /**
     * Both are set in onDown. lastPoint is the previous position handed to panBy, and it advances
     * with every rotate-scroll event.
     */
    private PointF downPoint, lastPoint;
    private float scaleFactor;
    private ControlCallback listener;
    private StartMode mode;
    /**
     * Counts onScale calls since onScaleBegin. Classification waits until this is above zero, so
     * the first scale step only records the focus.
     */
    private int scaleSteps = 0;
    /**
     * Multiplies focus deltas into moveTo offsets. A 3 px move gives an offset of 30.
     */
    private int panSensitivity = 10;
    private GestureState gestureState = GestureState.CN_NONE;
    /**
     * When set, the walk or rotate sensors replace the joysticks and level buttons. It is written
     * only by setMode.
     */
    private boolean isTracking = false;

    private JoystickView rotationButton;
    private JoystickView translationButton;
    private LevelButton levelDownButton;
    private LevelButton levelUpButton;
    private SliderView flightControl;

    private ThumbControlView rotateSensor;
    private ThumbControlView rotateZoomSensor;
    private ThumbControlView walkGazeSensor;
    private ThumbControlView walkStepsSensor;
    private ThumbControlView walkRightSensor;


    /*
     Sets up all control overlays; they start hidden.
     */
    public NavigationOverlay(Context context, ControlCallback listener) {
        // Every child starts INVISIBLE, and no listener is given to the children here. They
        // receive the callback only when setNavigationActive runs. Children are drawn in the order
        // they are added, so later ones paint over earlier ones.
        super(context);

        rotationButton = new JoystickView(context, JoystickView.JoystickMode.CommandMode_Rotation);
        rotationButton.setVisibility(View.INVISIBLE);
        rotationButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        rotationButton.limitEnabled = true;
        addView(rotationButton);

        translationButton = new JoystickView(context, JoystickView.JoystickMode.CommandMode_Translation);
        translationButton.setVisibility(View.INVISIBLE);
        translationButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        translationButton.limitEnabled = true;
        addView(translationButton);

        levelUpButton = new LevelButton(context, LevelButtonType.NiveauButton_Up);
        levelUpButton.setVisibility(View.INVISIBLE);
        levelUpButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(levelUpButton);

        levelDownButton = new LevelButton(context, LevelButtonType.NiveauButton_Down);
        levelDownButton.setVisibility(View.INVISIBLE);
        levelDownButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(levelDownButton);

        flightControl = new SliderView(context);
        flightControl.setVisibility(View.INVISIBLE);
        flightControl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(flightControl);

        rotateSensor = new ThumbControlView(context, ControlCallback.SensorMode.SensorRotieren);
        rotateSensor.setVisibility(View.INVISIBLE);
        rotateSensor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rotateSensor);

        rotateZoomSensor = new ThumbControlView(context, ControlCallback.SensorMode.SensorRotierenZoom);
        rotateZoomSensor.setVisibility(View.INVISIBLE);
        rotateZoomSensor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rotateZoomSensor);

        walkGazeSensor = new ThumbControlView(context, ControlCallback.SensorMode.SensorWandernLinksBlick);
        walkGazeSensor.setVisibility(View.INVISIBLE);
        walkGazeSensor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(walkGazeSensor);

        walkStepsSensor = new ThumbControlView(context, ControlCallback.SensorMode.SensorWandernLinksSchritte);
        walkStepsSensor.setVisibility(View.INVISIBLE);
        walkStepsSensor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(walkStepsSensor);

        walkRightSensor = new ThumbControlView(context, ControlCallback.SensorMode.SensorWandernRechts);
        walkRightSensor.setVisibility(View.INVISIBLE);
        walkRightSensor.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(walkRightSensor);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.listener = listener;
        // Walking is the default mode, so the first activation shows the joysticks and level
        // buttons unless tracking is on.
        this.mode = StartMode.Startmodus_Walking;
        isActive = false;

        // Both detectors write the same gesture fields. The scale detector uses the inner
        // ScaleListener, and the gesture detector reports to this class.
        gestureDetector = new GestureDetector(context, this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    /**
     * Arguments map one-to-one onto the five sensors in this order. INVISIBLE keeps each sensor at
     * the place onLayout gave it.
     */
    public void setSensorVisibility(boolean rotate, boolean rotateZoom, boolean walkGaze, boolean walkSteps, boolean walkRight){
        if(rotateSensor != null ) rotateSensor.setVisibility(rotate ? View.VISIBLE : View.INVISIBLE);
        if(rotateZoomSensor != null ) rotateZoomSensor.setVisibility(rotateZoom ? View.VISIBLE : View.INVISIBLE);
        if(walkGazeSensor != null ) walkGazeSensor.setVisibility(walkGaze ? View.VISIBLE : View.INVISIBLE);
        if(walkStepsSensor != null ) walkStepsSensor.setVisibility(walkSteps ? View.VISIBLE : View.INVISIBLE);
        if(walkRightSensor != null ) walkRightSensor.setVisibility(walkRight ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isActive;
    /**
     * Only delegates, so it has the same side effects as setNavigationActive, including handing
     * the listener to the children.
     */
    public void updateActive(boolean active){
        this.setNavigationActive(active);
    }

    /*
     Shows / hides overlays depending on current mode.
     */
    public void setNavigationActive(boolean active){
        // isActive must be stored before the flying branch calls setMode. Otherwise setMode would
        // take its inactive path and hide the slider again. The listener is then copied into all
        // ten children on every call.
        isActive = active;

        rotationButton.listener = listener;
        translationButton.listener = listener;
        levelDownButton.listener = listener;
        levelUpButton.listener = listener;
        flightControl.listener = listener;
        rotateSensor.listener = listener;
        rotateZoomSensor.listener = listener;
        walkGazeSensor.listener = listener;
        walkStepsSensor.listener = listener;
        walkRightSensor.listener = listener;


        // Joysticks are recentred on each activation before the mode decides what is visible.
        if(active){
            if(rotationButton != null) rotationButton.resetPosition();
            if(translationButton != null) translationButton.resetPosition();

            // Flying shows the slider and hides all sensors. setMode then hides the joysticks and
            // level buttons and refreshes the slider frame, and the listener is told the start
            // mode.
            if(this.mode == StartMode.Startmodus_Flying){
                if(flightControl != null) flightControl.setVisibility(View.VISIBLE);

                setSensorVisibility(false, false, false, false, false);
                setMode(StartMode.Startmodus_Flying,this.isTracking);
                if(this.listener != null) this.listener.setStartMode(StartMode.Startmodus_Flying);

                return;
            }else if(this.mode == StartMode.Startmodus_Rotation){
                if(rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
                if(translationButton != null) translationButton.setVisibility(View.INVISIBLE);
                if(levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
                if(levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
                if(flightControl != null) flightControl.setVisibility(View.INVISIBLE);

                if(!isTracking){
                    setSensorVisibility(false, false, false, false, false);
                }
                else{
                    setSensorVisibility(true, true, false, false, false);
                }

                return;
            }
            else{
                // Walking, and any other mode, shows the joysticks and level buttons. With
                // tracking they are hidden again and the three walk sensors take their place. The
                // slider's visibility is left as it was in this branch.
                if(rotationButton != null) rotationButton.setVisibility(View.VISIBLE);
                if(translationButton != null) translationButton.setVisibility(View.VISIBLE);
                if(levelDownButton != null) levelDownButton.setVisibility(View.VISIBLE);
                if(levelUpButton != null) levelUpButton.setVisibility(View.VISIBLE);

                if(!isTracking){
                    setSensorVisibility(false, false, false, false, false);
                }
                else{
                    if(rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
                    if(translationButton != null) translationButton.setVisibility(View.INVISIBLE);
                    if(levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
                    if(levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
                    setSensorVisibility(false, false, true, true, true);
                }

            }
        }
        else{
            // When inactive, every control and sensor is hidden, whatever the mode.
            if(rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
            if(translationButton != null) translationButton.setVisibility(View.INVISIBLE);
            if(levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
            if(levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
            if(flightControl != null) flightControl.setVisibility(View.INVISIBLE);

            setSensorVisibility(false, false, false, false, false);
        }
    }

    /**
     * Stores the mode and tracking flag, then applies visibility for the current active state.
     * Repeated calls with the same arguments give the same result.
     */
    public void setMode(StartMode mode, boolean isTracking){
        this.mode = mode;
        this.isTracking = isTracking;
        if(translationButton != null) translationButton.setVisibility(View.VISIBLE);

        // While inactive, all buttons and the slider are hidden, but sensors can still show. For
        // example, walking with tracking shows the three walk sensors. Flying, or either mode
        // without tracking, hides all five sensors. A mode other than these three returns early
        // and leaves the sensors as they were.
        if(isActive == false) {
            if (rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
            if (translationButton != null) translationButton.setVisibility(View.INVISIBLE);
            if (levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
            if (levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
            if (flightControl != null) flightControl.setVisibility(View.INVISIBLE);
            boolean rotate = false, rotateZoom = false, walkGaze = false, walkSteps = false, walkRight = false;


            if (this.mode == StartMode.Startmodus_Rotation) {
                if (isTracking) {
                    rotate = true;
                    rotateZoom = true;
                }
            } else if (this.mode == StartMode.Startmodus_Walking) {
                if (isTracking) {
                    walkGaze = true;
                    walkSteps = true;
                    walkRight = true;
                }
            } else if (this.mode != StartMode.Startmodus_Flying) {
                // other modes leave the sensors untouched
                return;
            }

            setSensorVisibility(rotate, rotateZoom, walkGaze, walkSteps, walkRight);
            return;
        }

        // Active flying: the joysticks and level buttons are hidden. Without a slider only the
        // sensors are cleared; with one it is shown and its frame refreshed.
        if(this.mode == StartMode.Startmodus_Flying) {
            if (rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
            if (translationButton != null) translationButton.setVisibility(View.INVISIBLE);
            if (levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
            if (levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
            if (flightControl == null) {
                setSensorVisibility(false, false, false, false, false);
                return;
            }
            flightControl.setVisibility(View.VISIBLE);
            // The map frame follows the loaded model's extent.
            flightControl.updateFrame();
            setSensorVisibility(false, false, false, false, false);
        }
        else if(this.mode == StartMode.Startmodus_Rotation) {
            if (rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
            if (translationButton != null) translationButton.setVisibility(View.INVISIBLE);
            if (levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
            if (levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
            if(flightControl != null) flightControl.setVisibility(View.INVISIBLE);

            if (this.isTracking == false){
                setSensorVisibility(false, false, false, false, false);
                return;
            }
            setSensorVisibility(true, true, false, false, false);
        }
        else{
            // Active walking or any other mode: the slider is hidden. Tracking swaps the joysticks
            // and level buttons for the walk sensors; otherwise the buttons are shown.
            if(flightControl != null) flightControl.setVisibility(View.INVISIBLE);

            if(this.isTracking) {
                if (rotationButton != null) rotationButton.setVisibility(View.INVISIBLE);
                if (translationButton != null) translationButton.setVisibility(View.INVISIBLE);
                if (levelUpButton != null) levelUpButton.setVisibility(View.INVISIBLE);
                if (levelDownButton != null) levelDownButton.setVisibility(View.INVISIBLE);
                setSensorVisibility(false, false, true, true, true);
                return;
            }

            if (rotationButton != null) rotationButton.setVisibility(View.VISIBLE);
            if (translationButton != null) translationButton.setVisibility(View.VISIBLE);
            if (levelUpButton != null) levelUpButton.setVisibility(View.VISIBLE);
            if (levelDownButton != null) levelDownButton.setVisibility(View.VISIBLE);

            if (this.isTracking == false){
                setSensorVisibility(false, false, false, false, false);
                return;
            }
        }
    }

    /**
     * Returning true makes the GestureDetector report ACTION_DOWN as consumed, so this view keeps
     * getting the rest of the gesture. That is what lets scroll events arrive here.
     */
    public boolean onDown(MotionEvent event) {
        downPoint = new PointF(event.getX(),event.getY());
        lastPoint = new PointF(event.getX(),event.getY());
        return true;
    }

    /**
     * Flings are not turned into navigation.
     */
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // All sizes scale with width/1024 using integer division. At width 1024 with padding P:
        // sbutton is 80-P, lbutton is 120+2P, slider is 60 and sliderSpace is 20. The rotation
        // joystick sits sbutton in from the left and bottom edges, and the translation joystick
        // mirrors it on the right.
        int sbutton=width*80/1024-JoystickView.padding;
        int lbutton=width*120/1024+JoystickView.padding*2;
        int slider=width*60/1024;
        int sliderSpace=width*20/1024;

        // The two walk sensors are slider squares with sliderSpace between them, spanning
        // 2*slider+sliderSpace, and offsetY centers that span on the rotation joystick's height.
        // offsetX centers them across its width.
        int offsetY = (slider*2+sliderSpace-lbutton)/2;
        int offsetX = (lbutton-slider)/2;
        // Joystick size without its padding on both sides. It gives the square side of
        // rotateSensor and walkRightSensor, each centred on a joystick.
        int withoutPadd = lbutton-2*JoystickView.padding;

        if(rotationButton != null) rotationButton.layout(
                sbutton, b-sbutton-lbutton,
                sbutton+lbutton, b-sbutton);
        if(translationButton != null) translationButton.layout(
                r-sbutton-lbutton, b-sbutton-lbutton,
                r-sbutton, b-sbutton);
        // The level buttons are right-aligned with the translation joystick and stacked above it,
        // each separated by sliderSpace. The down button sits nearer the joystick.
        if(levelDownButton != null) levelDownButton.layout(
                r-sbutton-slider,
                b-sbutton-lbutton-slider-sliderSpace,
                r-sbutton,
                b-sbutton-lbutton-sliderSpace);
        if(levelUpButton != null) levelUpButton.layout(
                r-sbutton-slider,
                b-sbutton-lbutton-2*slider-2*sliderSpace,
                r-sbutton,
                b-sbutton-lbutton-slider-2*sliderSpace);
        if(rotateSensor != null) rotateSensor.layout(
                sbutton+lbutton/2-withoutPadd/2,
                b-sbutton-lbutton/2-withoutPadd/2,
                sbutton+lbutton/2-withoutPadd/2 + withoutPadd,
                b-sbutton-lbutton/2-withoutPadd/2 + withoutPadd);

        // A slider-sized square centred on the translation joystick.
        if(rotateZoomSensor != null) rotateZoomSensor.layout(
                r-sbutton-lbutton/2-slider/2,
                b-sbutton-lbutton/2-slider/2,
                r-sbutton-lbutton/2-slider/2 + slider,
                b-sbutton-lbutton/2-slider/2 + slider);

        // The top edge is the joystick top minus offsetY, which leaves exactly sliderSpace
        // between this sensor and walkStepsSensor.
        if(walkGazeSensor != null) walkGazeSensor.layout(
                sbutton + offsetX,
                b-sbutton-lbutton-offsetY,
                sbutton + offsetX + slider,
                b-sbutton-lbutton-offsetY + slider);

        // With P = 0, offsetY is 10 and offsetX is 30. The gaze sensor then spans b-210 to b-150
        // and this one starts at b-130, leaving the 20 px sliderSpace between them.
        if(walkStepsSensor != null) walkStepsSensor.layout(
                sbutton + offsetX,
                b-sbutton-slider + offsetY,
                sbutton + offsetX + slider,
                b-sbutton-slider + offsetY + slider);

        if(walkRightSensor != null) walkRightSensor.layout(
                r-sbutton-lbutton/2-withoutPadd/2,
                b-sbutton-lbutton/2-withoutPadd/2,
                r-sbutton-lbutton/2-withoutPadd/2+withoutPadd,
                b-sbutton-lbutton/2-withoutPadd/2+withoutPadd);

        // The flight control is a square of two joystick sizes in the bottom-right corner.
        if(flightControl != null) flightControl.layout(
                r-sbutton-2*lbutton, b-sbutton-2*lbutton,
                r-sbutton, b-sbutton);
    }

    public void onLongPress(MotionEvent event) {}

    /**
     * The first scroll after CN_NONE fixes the gesture type from the pointer count at that moment,
     * and it is kept until reset. Only rotation mode with a listener forwards anything. A scroll
     * gesture starts with a zero delta because focusPoint was just set to the current point.
     * Moving by (2, -1) then sends moveTo(20, -10). In other modes focusPoint is not advanced
     * after classification.
     */
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {

        if(gestureState == GestureState.CN_NONE){
            gestureState = event2.getPointerCount() == 1 ? GestureState.CN_ROTATE : GestureState.CN_SCROLL;
            focusPoint.x = event2.getX();
            focusPoint.y = event2.getY();
        }
        if (listener != null && mode == StartMode.Startmodus_Rotation) {
            if (gestureState == GestureState.CN_ROTATE) {
                listener.panBy(new PointF(event2.getX(), event2.getY()), lastPoint);
                lastPoint = new PointF(event2.getX(), event2.getY());
            } else if (gestureState == GestureState.CN_SCROLL) {
                PointF pt = new PointF(0, 0);
                pt.x = (event2.getX() - focusPoint.x) * panSensitivity;
                pt.y = (event2.getY() - focusPoint.y) * panSensitivity;
                listener.moveTo(pt);
            }
            focusPoint.x = event2.getX();
            focusPoint.y = event2.getY();
        }

        return true;
    }

    public void onShowPress(MotionEvent event) {}
    /**
     * Taps are reported as handled but have no effect.
     */
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    /**
     * The scale detector sees every event. The gesture detector is fed only while no pinch is in
     * progress, so a pinch's moves do not also drive onScroll. Only CN_ROTATE and CN_SCROLL are
     * cleared here, on an ACTION_UP that neither detector consumed. CN_SCALE and CN_PAN are left
     * for ScaleListener to reset.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean taken = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) taken = gestureDetector.onTouchEvent(event);
        if (!taken && event.getAction() == MotionEvent.ACTION_UP) {
            if (gestureState == GestureState.CN_ROTATE || gestureState == GestureState.CN_SCROLL) {
                gestureState = GestureState.CN_NONE;
            }
        }
        return taken;
    }


    /**
     * Turns two-finger gestures into zoom or pan in rotation mode. It shares the outer gesture
     * fields, so a scale start wipes any scroll classification.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            gestureState = GestureState.CN_NONE;
            scaleSteps = 0;

            scaleFactor = detector.getScaleFactor();

            if (listener != null && mode == StartMode.Startmodus_Rotation){
                focusPoint.x = detector.getFocusX();
                focusPoint.y = detector.getFocusY();
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clears the classification so the next pinch is judged afresh.
            gestureState = GestureState.CN_NONE;
            scaleSteps = 0;
            scaleFactor = 1.0f;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // This check makes the later listener test always true within this method.
            if (listener == null || mode != StartMode.Startmodus_Rotation) return false;

            float factor = detector.getScaleFactor() - 1.0f;

            // Classification happens on the second step and holds for the whole pinch. A scale
            // factor of 1.01 gives |0.01| > 0.004, so CN_SCALE and zoomBy(0.01). A factor of 1.002
            // gives CN_PAN, which moves by the focus shift times panSensitivity.
            if (gestureState == GestureState.CN_NONE && scaleSteps > 0) {
                double scale = Math.abs(factor);
                gestureState = scale > 0.004 ? GestureState.CN_SCALE : GestureState.CN_PAN;
            }

            if (listener != null){
                if(gestureState == GestureState.CN_SCALE) {
                    listener.zoomBy(factor);
                }
                else if (gestureState == GestureState.CN_PAN){
                    PointF pt = new PointF(0.0f, 0.0f );
                    pt.x = (detector.getFocusX() - focusPoint.x) * panSensitivity;
                    pt.y = (detector.getFocusY() - focusPoint.y) * panSensitivity;
                    listener.moveTo(pt);
                }
            }

            // Focus is stored after forwarding, so each step's pan delta is relative to the
            // previous step. Returning true marks the step as handled, so the detector's next
            // scale factor is measured from this event rather than accumulated.
            scaleFactor = detector.getScaleFactor();
            focusPoint.x = detector.getFocusX();
            focusPoint.y = detector.getFocusY();
            scaleSteps++;

            return true;
        }
    }
}
