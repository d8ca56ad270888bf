/*
 * Declares the commands that the joystick, level buttons and slider send to whatever renders the
 * view, plus the getters the slider reads to build its frame. SensorMode lists the modes that
 * setSensorMode switches on or off.
 */
package app.joystick;

import android.graphics.PointF;

public interface ControlCallback {
    enum SensorMode {
        SensorKein,
        SensorRotieren,
        SensorRotierenZoom,
        SensorWandernLinksBlick,
        SensorWandernLinksSchritte,
        SensorWandernRechts
    }

    void moveTo(PointF target);

    void rotateView(PointF center, PointF start, PointF end);

    void translateView(PointF center, PointF start, PointF end);

    void panBy(PointF current, PointF previous);

    void resetView();

    PointF getPosition();

    void levelDown();

    void levelUp();

    void zoomBy(float difference);

    void setStartMode(PlayerSettings.StartMode mode);

    void moveEye(PointF position);

    void setLevel(float level);

    void setSensorMode(SensorMode sensorMode, boolean state);

    float[] getViewValues();
}
