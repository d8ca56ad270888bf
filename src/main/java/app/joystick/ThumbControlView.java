/*
 * Touch pad for one sensor mode. It shows the thumb image for that mode across its whole area and
 * tells the listener when a finger goes down and when the touch ends or is cancelled. The listener
 * may be set after construction; while it is null, down events are still consumed but reported to
 * no one.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.garlevan.mbplayer.R;

public class ThumbControlView extends ViewGroup {

	public ControlCallback.SensorMode mode;
	public ControlCallback listener;

	private Paint paint;
	private ImageView thumbImage;

	public ThumbControlView(Context context, ControlCallback.SensorMode mode) {
		super(context);
		this.mode = mode;
		thumbImage = new ImageView(context);
		// A mode with no branch below leaves the image view empty.
		if (mode == ControlCallback.SensorMode.SensorRotieren) {
			thumbImage.setImageResource(R.drawable.daumen_rotieren_240);
		} else if (mode == ControlCallback.SensorMode.SensorRotierenZoom) {
			thumbImage.setImageResource(R.drawable.daumen_zoom_120);
		} else if (mode == ControlCallback.SensorMode.SensorWandernLinksBlick) {
			thumbImage.setImageResource(R.drawable.daumen_links_blick_120);
		} else if (mode == ControlCallback.SensorMode.SensorWandernLinksSchritte) {
			thumbImage.setImageResource(R.drawable.daumen_links_schritte_120);
		} else if (mode == ControlCallback.SensorMode.SensorWandernRechts) {
			thumbImage.setImageResource(R.drawable.daumen_rechts_240);
		}
		thumbImage.setAlpha(255);
		addView(thumbImage);
		paint = new Paint();
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	thumbImage.layout(0, 0, r - l, b - t);
    }

	private boolean handleTouch(MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
			// Returning true on the down event makes this view the target of the rest of the
			// gesture, so its up or cancel arrives here.
			case MotionEvent.ACTION_DOWN: {
				if (listener != null)
					listener.setSensorMode(mode, true);
				return true;
			}
			case MotionEvent.ACTION_UP: {
				if (listener != null)
					listener.setSensorMode(mode, false);
				break;
			}
			// A cancelled gesture reports false just as a lift does, so the mode is switched off
			// in both cases.
			case MotionEvent.ACTION_CANCEL:
				if (listener != null)
					listener.setSensorMode(mode, false);
				break;
			// Move and other actions are not handled and return false.
			default:
				return false;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return handleTouch(event);
	}
}
