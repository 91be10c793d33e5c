/* Stand-in for the host's texture surface: on this host a TextureView never gets its SurfaceTexture.
 * Here it is available at once, so ScanActivity's compact product scanner can open the camera on
 * it. Loaded through src/test/resources/robolectric.properties. */
package standin;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

@Implements(TextureView.class)
public class ShadowPreviewTextureView extends ShadowTextureView {
    private SurfaceTexture texture;

    @Implementation
    protected boolean isAvailable() { return true; }

    @Implementation
    protected SurfaceTexture getSurfaceTexture() {
        if (texture == null) texture = new SurfaceTexture(false);
        return texture;
    }
}
