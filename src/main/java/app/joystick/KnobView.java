/*
 * Draws the joystick knob as a translucent grey filled circle with a faint white outline. The
 * circle's radius is half the view's width. The public pressed flag, which the joystick sets while
 * a drag is under way, raises the fill's alpha from 51 to 179 at the next draw.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class KnobView extends View {
    public boolean pressed = false;

    private Paint paint;

    public KnobView(Context context) {
        super(context);

        paint = new Paint();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(pressed ? Color.argb(179, 153, 153, 153) : Color.argb(51, 153, 153, 153));

        canvas.drawCircle((float) (width / 2.0), (float) (height / 2.0), (float) (width / 2.0), paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(51, 255, 255, 255));

        canvas.drawCircle((float) (width / 2.0), (float) (height / 2.0), (float) (width / 2.0), paint);
    }
}
