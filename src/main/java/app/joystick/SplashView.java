/*
 * Full-screen loading view: a fitted background image over a black fill, with a progress bar and a
 * white centred caption placed two thirds of the way down.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Debug;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.garlevan.mbplayer.R;

public class SplashView extends ViewGroup {

	private ImageView backgroundImage;
	private ProgressBar progressBar;
	private TextView label;
	public String text;
	private Paint paint = new Paint();

	public SplashView(Context context) {
		super(context);
		// ViewGroup skips onDraw by default; this enables it so the black fill is painted.
		setWillNotDraw(false); 
		backgroundImage = new ImageView(context);
		backgroundImage.setImageResource(R.drawable.defaultlandscape);
		backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(backgroundImage);

		progressBar = new ProgressBar(context);
		// With a debugger attached the bar is created but not added.
		if (!Debug.isDebuggerConnected()) {
			addView(progressBar);
		}

		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		addView(label);
	}

	@Override
	public void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawRect(0, 0, w, h, paint);
		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		backgroundImage.layout(0, 0, right - left, bottom - top);
		float w = right-left, h = bottom-top;
		int barSize = 50;
		// Example: a 1080 by 1920 view puts the 50-pixel bar at x 515, y 1280, and the label from
		// y 1330 to the bottom.
		int y = (int) (h * 2 / 3);
		int x = (int) ((w - barSize) / 2);
		progressBar.layout(x, y, x + barSize, y + barSize);
		// The public text field is read only here, so a new value shows after the next layout
		// pass.
		label.setText(text);
		label.layout(0, y + barSize, right - left, bottom - top);
	}

	public void setShown(boolean shown) {
		// INVISIBLE keeps the view's space in the layout.
		setVisibility(shown ? VISIBLE : INVISIBLE);
	}
}
