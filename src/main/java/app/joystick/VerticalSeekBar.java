/*
 * Turns the stock SeekBar upright. Measurement and size callbacks swap width and height, and
 * drawing rotates the canvas so the horizontal bar renders vertically. Touches are handled here
 * instead of by SeekBar: progress follows the finger's height, with the maximum at the top and 0
 * at the bottom. Each move reports to the one listener stored by setOnSeekBarChangeListener. While
 * disabled or without a listener, touches are not consumed.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by −90° points the bar's x axis upward. Translating by −height in the rotated
        // frame brings it back into view, so progress 0 lands at the bottom edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the results back. The superclass thus sizes
        // a horizontal bar whose length is this view's height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h and w swapped makes the superclass fit its track to the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        if (changeListener == null)
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                changeListener.onStartTrackingTouch(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: max 100, height 200 and a finger at y 50 give 100 − 25 = 75. Positions
                // above or below the view are clamped to max or 0.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());

                if (progress < 0)
                    progress = 0;
                if (progress > getMax())
                    progress = getMax();

                setProgress(progress);
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                if (changeListener != null)
                    changeListener.onProgressChanged(this, progress, true);
                break;
            case MotionEvent.ACTION_UP:
                if (changeListener != null)
                    changeListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                changeListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // The listener is kept only in this class, and onTouchEvent calls it directly with
        // fromUser set to true.
        changeListener = listener;
    }
}
