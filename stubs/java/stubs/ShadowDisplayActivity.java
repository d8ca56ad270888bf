/*
 * Stand-in for the native renderer library mbPlayer: answers DisplayActivity's natives, r(path)
 * naming the model file and a(...) reading it into RendererStandIn.
 */
package stubs;

import de.garlevan.mbplayer.DisplayActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DisplayActivity.class)
public class ShadowDisplayActivity extends ShadowActivity {

    @Implementation
    protected static int r(String sData) {
        RendererStandIn.modelPath = sData == null ? "" : sData;
        return 0;
    }

    @Implementation
    protected static int a(int tracesCount, int pointsCount) {
        return RendererStandIn.load();
    }
}
