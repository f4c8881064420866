/*
 * Tests CameraHelpers' choice of picture and preview sizes using a shadow camera's parameters,
 * with the size list replaced under its key. Pictures take the smallest size whose sides are both
 * at least 640. Previews take the last size at least as wide as the screen whose ratio is within
 * 0.1 of the target. In both cases the first listed size is used when nothing qualifies.
 * configureCamera must also cope with a camera that lists no white balance or antibanding.
 */
package mobi.pritevel.pazarmobi.views.sell;

import static org.junit.Assert.assertEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraHelpersTest {
	/**
	 * Overwrites the comma-separated size list in the parameters under the given key, so the
	 * supported-size getters read that list.
	 */
	static Camera.Parameters sizes(String key, String sizes) {
		Camera.Parameters p = Camera.open().getParameters();
		p.set(key, sizes);
		return p;
	}

	static String picture(String sizes) {
		Camera.Size s = CameraHelpers.getSmallestPictureSize(sizes("picture-size-values", sizes));
		return s.width + "x" + s.height;
	}

	static String preview(int screenWidth, double ratio, String sizes) {
		Camera.Size s = CameraHelpers.getBestPreviewSize(screenWidth, ratio, sizes("preview-size-values", sizes));
		return s.width + "x" + s.height;
	}

	@Test
	public void pictureIsTheSmallestWithBothSides640OrMore() {
		// 800x600 and 640x480 have a side below 640, so 1280x720 is the smallest size that
		// qualifies.
		assertEquals("1280x720", picture("2592x1944,1920x1080,1280x720,800x600,640x480"));
		// Both 1280x960 and 960x720 qualify, and the smaller one wins whatever its place in the
		// list.
		assertEquals("960x720", picture("176x144,640x480,1280x960,960x720,1920x1080"));
		assertEquals("640x640", picture("640x640,1024x768"));
		// none is big enough: the first listed
		assertEquals("320x240", picture("320x240,640x480,800x600"));
	}

	@Test
	public void previewIsTheLastAtLeastScreenWideWithinATenthOfTheRatio() {
		String sizes = "1280x720,800x480,640x360,352x288";
		// The target ratio is 1.778. 1280x720 and 640x360 both match it and 800x480, at 1.667, is
		// 0.111 away, so 640x360, the last wide enough, wins.
		assertEquals("640x360", preview(480, 16 / 9.0, sizes));
		// At ratio 1.6, only 800x480 is within 0.1, since it is 0.067 away while the 16:9 sizes
		// are 0.178 away.
		assertEquals("800x480", preview(480, 1.6, sizes));
		// At width 700 only 1280x720 and 800x480 are wide enough. 800x480 is 0.111 off 16/9, so
		// the difference is absolute, not relative.
		assertEquals("1280x720", preview(700, 16 / 9.0, sizes));
		// none is wide enough, or none near the ratio: the first listed
		assertEquals("1280x720", preview(2000, 16 / 9.0, sizes));
		assertEquals("1280x720", preview(480, 4 / 3.0, sizes));
	}

	@Test
	public void aCameraWithoutWhiteBalanceOrAntibandingIsConfigured() {
		Camera camera = Camera.open();
		assertEquals(null, camera.getParameters().getSupportedWhiteBalance());
		assertEquals(null, camera.getParameters().getSupportedAntibanding());
		// configureCamera returns the preview size it set on the camera.
		Camera.Size preview = CameraHelpers.configureCamera(camera, 320, 480);
		assertEquals(preview, camera.getParameters().getPreviewSize());
	}
}
