/*
 * Draws a map of the x/y value space around two points A and B from the listener. The map has a
 * translucent box for the A–B rectangle, an eye marker joined by a line to the view centre, and a
 * vertical seek bar along the right edge. Touch moves and releases on the map are converted from
 * pixels to value space and sent through moveEye. Seek-bar progress is mapped linearly onto
 * minValue..maxValue and sent through setLevel. Drawing and touch conversion rely on updateFrame
 * having run with a listener, because they read minCorner and divide by the ranges. onLayout calls
 * updateFrame.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Slider-Widget
 */
public class SliderView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    public ControlCallback listener;
    private VerticalSeekBar seekBar;
    /**
     * Corners of the A–B box in value space. updateFrame copies them from view values 0,1 and 3,4,
     * and mapRect uses B minus A as the box's width and height.
     */
    private PointF pointA;
    private PointF pointB;

    /**
     * The value-space frame mapped onto the whole view. It stays null until updateFrame runs
     * with a listener set.
     */
    private PointF minCorner;
    private PointF maxCorner;
    private Paint paint;

    /**
     * Zero until updateFrame runs. mapRect returns an empty rect while either is zero.
     */
    private float rangeX = 0;
    private float rangeY = 0;

    /**
     * Level bounds set by updateFrame. Progress 0 maps to minValue and progress 100 maps to
     * maxValue.
     */
    private float minValue = 0;
    private float maxValue = 0;
    /**
     * Eye position in value space. getPosition replaces it in updateFrame, and each touch replaces
     * it in sendTouchValue.
     */
    private PointF eyePos = new PointF(0, 0);

    public SliderView(Context context) {
        super(context);

        paint = new Paint();

        seekBar = new VerticalSeekBar(context);
        addView(seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        seekBar.setMinimumWidth(getSliderWidth());

        setWillNotDraw(false);
    }

    private void drawEyeMarker(Canvas canvas) {
        // Only radius.x is used, as a 15 px circle radius.
        PointF radius = new PointF(15, 15);

        PointF eyeScreen = valueToScreen(eyePos);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(51, 153, 153, 153));

        canvas.drawCircle(eyeScreen.x, eyeScreen.y, radius.x, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(51, 255, 255, 255));

        canvas.drawCircle(eyeScreen.x, eyeScreen.y, radius.x, paint);
        canvas.drawLine(eyeScreen.x, eyeScreen.y, (float) (getWidth() / 2.0), (float) (getHeight() / 2.0), paint);
    }

    private void drawRectBox(Canvas canvas, RectF rect) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(51, 153, 153, 153));

        canvas.drawRect(rect, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(51, 255, 255, 255));

        canvas.drawRect(rect, paint);
    }

    /**
     * Scales the A–B box from value space into the given pixel rectangle, using pixels per value
     * unit on each axis. Example: to is 400 wide, rangeX is 20, minCorner.x is 0 and A.x..B.x is
     * 5..10. Then widthNew = 20, left = 100 and right = 200.
     */
    private RectF mapRect(RectF to) {
        RectF rect = new RectF();

        if (rangeX <= 0.0 || rangeY <= 0.0)
            return rect;

        float widthNew = to.width() / rangeX;
        float heightNew = to.height() / rangeY;

        rect.left = to.left + ((pointA.x - minCorner.x) * widthNew);
        rect.top = to.top + ((pointA.y - minCorner.y) * heightNew);
        rect.right = rect.left + (pointB.x - pointA.x) * widthNew;
        rect.bottom = rect.top + (pointB.y - pointA.y) * heightNew;

        return rect;
    }

    /**
     * Down only claims the gesture. Each move and the final up send the touch as an eye position,
     * and cancel sends nothing, so the last value sent stands.
     */
    private boolean handleSliderTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                PointF currentTouch = new PointF(event.getX(), event.getY());
                sendTouchValue(currentTouch);

                return true;
            case MotionEvent.ACTION_UP:
                PointF finalTouch = new PointF(event.getX(), event.getY());
                sendTouchValue(finalTouch);

                return true;
            case MotionEvent.ACTION_CANCEL:
                return true;
        }

        return false;
    }

    private void sendTouchValue(PointF touch) {
        if (listener == null)
            return;

        // eyePos is in value space. invalidate redraws the marker at its new place.
        eyePos = screenToValue(touch);
        listener.moveEye(eyePos);
        invalidate();
    }

    /**
     * x is scaled to value units and offset by minCorner.x. y is measured up from the bottom edge,
     * so larger values sit higher. Example: a 200×100 view, rangeX 40, rangeY 20, minCorner (10,5)
     * and touch (50,25) give x = 50·0.2+10 = 20 and y = (100−25)·0.2+5 = 20.
     */
    private PointF screenToValue(PointF pos) {
        float xMultiplier = rangeX / getWidth();
        float yMultiplier = rangeY / getHeight();

        return new PointF(pos.x * xMultiplier + minCorner.x, (getHeight() - pos.y) * yMultiplier + minCorner.y);
    }

    /**
     * Inverse of screenToValue. With the same numbers, (20,20) maps back to (50,25).
     */
    private PointF valueToScreen(PointF pos) {
        float xMultiplier = getWidth() / rangeX;
        float yMultiplier = getHeight() / rangeY;

        return new PointF((pos.x - minCorner.x) * xMultiplier, getHeight() - ((pos.y - minCorner.y) * yMultiplier));
    }

    /**
     * Reads indices 0 to 5 of getViewValues, so the array must hold at least six entries. Indices
     * 2 and 5 give the level range, and the others give A and B.
     */
    public void updateFrame() {
        if (listener == null)
            return;

        float[] viewValues = listener.getViewValues();

        PointF pointA = new PointF(viewValues[0] /*x Punkt A im Raum*/, viewValues[1] /*y Punkt A im Raum*/);
        PointF pointB = new PointF(viewValues[3] /*x Punkt B im Raum*/, viewValues[4] /*y Punkt B im Raum*/);

        minValue = viewValues[2];
        // maxValue lies three spans of (v5 − v2) above v5. With v2 = 0 and v5 = 10 it is 40, so
        // the seek bar covers 0..40.
        maxValue = (float) (viewValues[5] + (viewValues[5] - viewValues[2]) * 3.0);

        float height = Math.abs(pointB.y - pointA.y);
        float width = Math.abs(pointB.x - pointA.x);

        this.pointA = pointA;
        this.pointB = pointB;

        // The frame pads the long axis by the box's own length on each side and widens the short
        // axis toward 5·long·(view ratio). Example: A=(0,0), B=(2,10) in a 200×100 view gives
        // scaledWidth 100 and half-padding 49. So minCorner=(−49,−10), maxCorner=(51,20),
        // rangeX=100 and rangeY=30.
        if (height > width) {
            // Rahmen wird an das Seitenverhältnis der View angepasst
            float scaledWidth = (float) (height * 5.0 * getWidth() / getHeight());
            float distWidth = width - scaledWidth;

            minCorner = new PointF((float) (pointA.x - Math.abs(distWidth) / 2.0), pointA.y - height);
            maxCorner = new PointF((float) (pointB.x + Math.abs(distWidth) / 2.0), pointB.y + height);
        } else {
            float scaledHeight = (float) (width * 5.0 * getHeight() / getWidth());
            float distHeight = height - scaledHeight;

            minCorner = new PointF(pointA.x - width, (float) (pointA.y - Math.abs(distHeight) / 2.0));
            maxCorner = new PointF(pointB.x + width, (float) (pointB.y + Math.abs(distHeight) / 2.0));
        }

        rangeX = Math.abs(minCorner.x - maxCorner.x);
        rangeY = Math.abs(minCorner.y - maxCorner.y);

        // Each layout resets the marker to the listener's position, replacing any position set by
        // touch.
        eyePos = listener.getPosition();
    }

    public int getSliderWidth() {
        return 40;
    }

    @Override
    public void onDraw(Canvas canvas) {
        RectF viewFrame = new RectF(0, 0, getWidth(), getHeight());

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(51, 153, 153, 153));

        canvas.drawRect(viewFrame, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(51, 255, 255, 255));

        canvas.drawRect(viewFrame, paint);

        drawRectBox(canvas, mapRect(viewFrame));
        drawEyeMarker(canvas);
    }

    /**
     * The frame is recomputed on every layout. The seek bar fills the rightmost 40 px.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        updateFrame();

        seekBar.layout(getWidth() - getSliderWidth(), 0, getWidth(), getHeight());
    }

    /**
     * Progress is taken as a percentage of the seek bar's default maximum of 100. Example:
     * minValue 0, maxValue 40 and progress 25 give level 10.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float sliderValue = (float) (minValue + (float) progress / 100.0 * (maxValue - minValue));

        if (listener != null) {
            listener.setLevel(sliderValue);

            invalidate();
        }
    }

    /**
     * Only progress changes are acted on; tracking start and stop do nothing.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("onTouchEvent: ", "X: " + (int) event.getX() + " Y: " + (int) event.getY() + " Event: " + event.getActionMasked());

        return handleSliderTouch(event);
    }
}
