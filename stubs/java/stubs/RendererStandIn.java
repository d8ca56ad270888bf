/*
 * Stand-in for the native renderer library mbPlayer, which does not exist here. It keeps one
 * scene and one camera state in PlayerSettings form and answers the natives of GLRenderer and
 * DisplayActivity through the shadows ShadowGLRenderer and ShadowDisplayActivity; it draws nothing.
 * It reads the model files in the text form of the example models: a <Modell> root with one
 * <mbPlayerSettings> start view, its <Geschoss> storeys and <Ausdehnung> with six numbers
 * (min x, min y, min level, max x, max y, max level).
 */
package stubs;

import app.joystick.PlayerSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RendererStandIn {
    static String modelPath = "";
    static PlayerSettings scene = new PlayerSettings("");
    static PlayerSettings state = new PlayerSettings("");
    static String storeys = "";
    static float[] extent = new float[6];

    private RendererStandIn() {
    }

    static PlayerSettings copy(PlayerSettings settings) {
        return new PlayerSettings(settings.toXml());
    }

    /** Reads the model at modelPath; 0 when it was read, 1 when it is no model, 2 when unreadable. */
    static int load() {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(modelPath)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return 2;
        }
        Matcher start = Pattern.compile("<mbPlayerSettings>.*?</mbPlayerSettings>", Pattern.DOTALL).matcher(text);
        Matcher size = Pattern.compile("<Ausdehnung>([^<]*)</Ausdehnung>").matcher(text);
        if (!text.contains("<Modell>") || !start.find() || !size.find()) {
            return 1;
        }
        String[] values = size.group(1).trim().split("\\s+");
        if (values.length != 6) {
            return 1;
        }
        float[] box = new float[6];
        for (int i = 0; i < 6; i++) {
            box[i] = Float.parseFloat(values[i]);
        }
        StringBuilder levels = new StringBuilder();
        Matcher storey = Pattern.compile("<Geschoss>.*?</Geschoss>", Pattern.DOTALL).matcher(text);
        while (storey.find()) {
            levels.append(storey.group().replaceAll(">\\s+<", "><"));
        }
        extent = box;
        storeys = levels.length() == 0 ? "" : "<Geschosse>" + levels + "</Geschosse>";
        scene = new PlayerSettings(start.group().replaceAll(">\\s+<", "><"));
        state = copy(scene);
        return 0;
    }

    /** Back to the scene's start view; the camera keeps its mode. */
    static void reset() {
        PlayerSettings.StartMode mode = state.startMode;
        state = copy(scene);
        state.startMode = mode;
    }

    /**
     * The move values shift eye and gaze sideways (positive to the left) and forward along the
     * view. The rotate values in degrees turn the view: in rotation mode the eye circles the gaze
     * point and rises or sinks, otherwise the gaze turns around the eye and the head tilts.
     */
    static void move(float xMove, float yMove, float xRotate, float yRotate) {
        double dx = state.gazeX - state.eyeX, dy = state.gazeY - state.eyeY;
        double length = Math.hypot(dx, dy);
        if (length < 1e-6) {
            dx = 0;
            dy = 1;
            length = 1;
        }
        double fx = dx / length, fy = dy / length;
        float shiftX = (float) (-fy * xMove + fx * yMove);
        float shiftY = (float) (fx * xMove + fy * yMove);
        state.eyeX += shiftX;
        state.eyeY += shiftY;
        state.gazeX += shiftX;
        state.gazeY += shiftY;

        double angle = Math.toRadians(xRotate), cos = Math.cos(angle), sin = Math.sin(angle);
        if (state.startMode == PlayerSettings.StartMode.Startmodus_Rotation) {
            double ex = state.eyeX - state.gazeX, ey = state.eyeY - state.gazeY;
            state.eyeX = (float) (state.gazeX + ex * cos - ey * sin);
            state.eyeY = (float) (state.gazeY + ex * sin + ey * cos);
            state.level += yRotate;
        } else {
            state.gazeX = (float) (state.eyeX + dx * cos - dy * sin);
            state.gazeY = (float) (state.eyeY + dx * sin + dy * cos);
            state.headTilt = Math.max(-85f, Math.min(85f, state.headTilt + yRotate));
        }
    }
}
