/*
 * Shows an up or down arrow icon, chosen by the button's LevelButtonType and centred in the view.
 * Each touch-down becomes a single levelUp or levelDown call on the listener. Move, up and cancel
 * only fall through to return false, so a press gives one call however long it is held. The group
 * draws nothing itself, because onDraw is empty, so only the icon is visible.
 */
package app.joystick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.garlevan.mbplayer.R;

public class LevelButton extends ViewGroup {
    public ControlCallback listener;
    public LevelButtonType type;
    private Paint paint;
    private ImageView icon;

    public LevelButton(Context context, LevelButtonType type) {
        super(context);

        this.type = type;

        paint = new Paint();

        icon = new ImageView(context);
        icon.setImageResource((type == LevelButtonType.NiveauButton_Up) ?
                R.drawable.circlenorth : R.drawable.circlesouth);
        icon.setAlpha(255);

        addView(icon);

        //Prevents this ViewGroup from being skipped during rendering (see doc for onDraw)
        setWillNotDraw(false);
    }

    private boolean handleButtonTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            // This fires on press, not on release. Up calls levelUp and Down calls
            // levelDown.
            case MotionEvent.ACTION_DOWN:
                //call listener method when button was pressed
                if (listener != null) {
                    if (type == LevelButtonType.NiveauButton_Up)
                        listener.levelUp();
                    else
                        listener.levelDown();
                }
                // Returning true claims the gesture, so the view keeps receiving that gesture's
                // later events.
                return true;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The icon is a fixed 35×35 square centred in the button. For a 100×80 button, startX =
        // (100−35)/2 = 32 after truncation and startY = 22, so the icon spans (32,22) to (67,57).
        final int size = 35;

        int startX = (int) ((r - l - size) / 2.0);
        int startY = (int) ((b - t - size) / 2.0);
        int endX = startX + size;
        int endY = startY + size;

        icon.layout(startX, startY, endX, endY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d("onTouchEvent: ", "X: " + (int) event.getX() + " Y: " + (int) event.getY() + " Event: " + event.getActionMasked());
        return handleButtonTouch(event);
    }

    /**
     * Draws nothing of its own; the icon child is drawn by the framework.
     */
    @Override
    public void onDraw(Canvas canvas) {
    }

    public enum LevelButtonType {
        NiveauButton_Up,
        NiveauButton_Down
    }
}
