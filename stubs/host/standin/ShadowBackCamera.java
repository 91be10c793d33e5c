/* Stand-in for the device's camera: this host has none. It reports one back camera mounted at 90
 * degrees; Robolectric's ShadowCamera does the rest (a 640x480 preview, frames handed in by
 * invokePreviewCallback). Loaded through src/test/resources/robolectric.properties. */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowBackCamera extends ShadowCamera {
    @Implementation
    protected static int getNumberOfCameras() { return 1; }

    @Implementation
    protected static void getCameraInfo(int id, Camera.CameraInfo info) {
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
    }
}
