/*
 * Stand-in for the native renderer library mbPlayer: answers GLRenderer's natives from the one
 * scene and camera state that RendererStandIn keeps.
 */
package stubs;

import app.joystick.PlayerSettings;

import de.garlevan.mbplayer.GLRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLRenderer.class)
public class ShadowGLRenderer {

    @Implementation
    protected static String o() {
        return RendererStandIn.scene.toXml();
    }

    @Implementation
    protected static boolean r(String xmlState) {
        RendererStandIn.scene = new PlayerSettings(xmlState);
        return true;
    }

    @Implementation
    protected static String p() {
        return RendererStandIn.state.toXml();
    }

    @Implementation
    protected static boolean d(String xmlSettings) {
        RendererStandIn.state = new PlayerSettings(xmlSettings);
        return true;
    }

    @Implementation
    protected static String c() {
        return RendererStandIn.storeys;
    }

    @Implementation
    protected static float[] b() {
        return RendererStandIn.extent.clone();
    }

    @Implementation
    protected static boolean e() {
        RendererStandIn.reset();
        return true;
    }

    @Implementation
    protected static boolean f(int width, int height, float x, float y, float eye, float ref) {
        // Nothing is drawn, so the surface size is not needed.
        return true;
    }

    @Implementation
    protected static void g(float height) {
        RendererStandIn.state.eyeHeight = height;
    }

    @Implementation
    protected static void h(float headTilt) {
        RendererStandIn.state.headTilt = headTilt;
    }

    @Implementation
    protected static void j(float level) {
        RendererStandIn.state.level = level;
    }

    @Implementation
    protected static void k(float eyeX, float eyeY, float gazeX, float gazeY) {
        RendererStandIn.state.eyeX = eyeX;
        RendererStandIn.state.eyeY = eyeY;
        RendererStandIn.state.gazeX = gazeX;
        RendererStandIn.state.gazeY = gazeY;
    }

    @Implementation
    protected static float i() {
        return RendererStandIn.state.headTilt;
    }

    @Implementation
    protected static boolean l(float xMove, float yMove, float xRotate, float yRotate) {
        RendererStandIn.move(xMove, yMove, xRotate, yRotate);
        return true;
    }
}
