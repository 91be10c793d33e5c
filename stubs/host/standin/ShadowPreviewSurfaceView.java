/* Stand-in for the host's display surface: Robolectric's SurfaceView holder has no Surface, where a
 * device always has one. Its holder here hands out a valid Surface, so ScanActivity's full-screen
 * QR scanner can open the camera on it. Loaded through src/test/resources/robolectric.properties. */
package standin;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowPreviewSurfaceView extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        final Surface surface = new Surface() { @Override public boolean isValid() { return true; } };

        @Override public Surface getSurface() { return surface; }
    };

    @Implementation
    @Override protected SurfaceHolder getHolder() { return holder; }
}
