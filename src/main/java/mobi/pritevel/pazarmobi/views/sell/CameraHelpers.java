/*
 * Chooses and applies camera settings: configureCamera picks the smallest picture size of at least
 * 640x640, then a preview size wide enough for the screen with nearly the same shape, turns on
 * automatic flash, white balance and antibanding and the best listed focus mode, and commits them
 * in one setParameters call. fixDisplayOrientation separately rotates the preview to match the
 * display.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.utils.Log;

public class CameraHelpers {

	/**
	 * Returns the last supported size at least screenWidth wide whose width/height ratio is within
	 * 0.1 of aspectRatio; if none qualifies, the first listed size.
	 */
	public static Camera.Size getBestPreviewSize(int screenWidth, double aspectRatio,
			Camera.Parameters parameters) {
		// get optimal preview size
		Camera.Size optimalSize = null;
		double minRatioDiff = 0.1;

		Log.i(PM.TAG, "getBestPreview for " + screenWidth + " ratio="
				+ aspectRatio);
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		for (Camera.Size s : sizes) {
			Log.i(PM.TAG, "supported: " + s.width + "x" + s.height);
			// The first listed size is kept as the fallback when no size passes the filters below.
			if (optimalSize == null) {
				optimalSize = s;
			}
			if (s.width < screenWidth) {
				continue;
			}
			double ratio = (double) s.width / s.height;
			// Later matches replace earlier ones, so list order decides. Example: screenWidth 720,
			// aspectRatio 1.333, sizes 1920x1080, 1280x960, 640x480: 1920x1080 is the fallback
			// (ratio 1.778 is off by 0.44), 1280x960 matches and wins, 640x480 is too narrow.
			if (Math.abs(ratio - aspectRatio) < minRatioDiff) {
				optimalSize = s;
			}
		}
		return optimalSize;
	}

	public static Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
		final int minimumSize = 640;
		Camera.Size selectedSize = null;
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		for (Camera.Size s : sizes) {
			Log.i(PM.TAG, "PS: " + s.width + "x" + s.height);
			// The first size is taken unconditionally so something is returned even when no size
			// reaches 640 on both sides.
			if (selectedSize == null) {
				selectedSize = s;
				continue;
			}
			int curArea = s.width * s.height;
			int optArea = selectedSize.width * selectedSize.height;
			// A size of at least 640x640 replaces the selection if the selection is under 640*640
			// in area or larger. Example: 320x240, 1280x960, 800x600 selects 320x240, then
			// 1280x960 (old area 76800 is below 409600), while 800x600 fails on its 600 height.
			if (s.width >= minimumSize
					&& s.height >= minimumSize
					&& (optArea < minimumSize * minimumSize || curArea < optArea)) {
				selectedSize = s;
			}
		}
		return selectedSize;
	}

	public static boolean fixDisplayOrientation(Activity context, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);

		int rotation = context.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		Log.i(PM.TAG, "camera.orientation=" + info.orientation);

		// Adding 360 keeps the value non-negative before the modulo: sensor orientation 90 with
		// the display at ROTATION_90 gives (90-90+360)%360 = 0; at ROTATION_0 it gives 90.
		int result = (info.orientation - degrees + 360) % 360;

		// The rotation is applied only for a sensor mounted at 90 degrees; the return value tells
		// the caller whether it was.
		if (info.orientation == 90) {
			camera.setDisplayOrientation(result);
			return true;
		}
		return false;
	}

	public static Camera.Size configureCamera(Camera camera, int screenWidth,
			int screenHeight) {
		Camera.Parameters parameters = camera.getParameters();

		Camera.Size optimalPictureSize = CameraHelpers.getSmallestPictureSize(parameters);
		// The preview aspect ratio comes from the chosen picture size so the preview shows the
		// same shape the picture captures.
		Camera.Size optimalSize = getBestPreviewSize(screenWidth,
				(double) optimalPictureSize.width / optimalPictureSize.height,
				parameters);

		// Flash modes, white balance and antibanding may be unsupported (null lists); a focus list
		// always has at least one mode.
		if (parameters.getSupportedFlashModes() != null
				&& parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO)) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			Log.i(PM.TAG, "FLASH_MODE_AUTO");
		}

		if (parameters.getSupportedWhiteBalance() != null
				&& parameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
			parameters
					.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			Log.i(PM.TAG, "WHITE_BALANCE_AUTO");
		}

		if (parameters.getSupportedAntibanding() != null
				&& parameters.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO)) {
			parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
			System.out.println("ANTIBANDING_AUTO");
		}

		// Focus falls back from continuous picture to continuous video to auto; if none is listed,
		// the current mode is left.
		List<String> modes = parameters.getSupportedFocusModes();

		if (modes
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			Log.i(PM.TAG, "FOCUS_MODE_CONTINUOUS_PICTURE");
			parameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else if (modes
				.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			Log.i(PM.TAG, "FOCUS_MODE_CONTINUOUS_VIDEO");
			parameters
					.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		} else {
			if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				Log.i(PM.TAG, "FOCUS_MODE_AUTO");
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
		}

		// None of the settings above take effect unless both sizes exist, since this setParameters
		// call is the only one that commits them.
		if (optimalSize != null && optimalPictureSize != null) {
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			parameters.setPictureSize(optimalPictureSize.width,
					optimalPictureSize.height);
			parameters.setPictureFormat(ImageFormat.JPEG);
			camera.setParameters(parameters);
		}
		
		// The returned preview size is null only when the camera lists no preview sizes.
		return optimalSize;
	}

}
