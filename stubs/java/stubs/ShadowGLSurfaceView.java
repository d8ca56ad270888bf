/*
 * Stand-in for the device's GL surface: there is no GL here. It keeps the renderer from
 * setRenderer and, on requestRender, posts one frame to the main looper: onSurfaceCreated and
 * onSurfaceChanged with the view's size when that size is new, then onDrawFrame, each with a GL10
 * stand-in whose glReadPixels fills its area with one plain colour and which does nothing else.
 */
package stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
    /** The one colour of every frame, as glReadPixels gives it (RGBA bytes, little-endian int). */
    public static final int FRAME_COLOUR = 0xff804020;

    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
            (proxy, method, args) -> {
                if (method.getName().equals("glReadPixels")) {
                    IntBuffer pixels = (IntBuffer) args[6];
                    int[] area = new int[(Integer) args[2] * (Integer) args[3]];
                    Arrays.fill(area, FRAME_COLOUR);
                    pixels.put(area);
                }
                return null;
            });

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private int width, height;

    /**
     * A second call just replaces the renderer, unlike Android, which throws
     * IllegalStateException.
     */
    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The mode is ignored: frames come only from requestRender, unlike Android's default
     * continuous rendering.
     */
    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void requestRender() {
        // Runs the frame on the main looper, not on a separate GL thread as in Android.
        new Handler(Looper.getMainLooper()).post(this::drawFrame);
    }

    private void drawFrame() {
        if (renderer == null) {
            return;
        }
        if (view.getWidth() != width || view.getHeight() != height) {
            width = view.getWidth();
            height = view.getHeight();
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, width, height);
        }
        renderer.onDrawFrame(GL);
    }
}
