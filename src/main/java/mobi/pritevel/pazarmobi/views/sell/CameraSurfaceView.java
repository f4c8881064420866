/*
 * Opens a camera when its surface appears, shows its preview there and releases it when the
 * surface goes away. surfaceCreated picks the camera, sets the smallest picture size of at least
 * 640x640, a 90-degree display rotation and the preview display; surfaceChanged then starts the
 * preview, and surfaceDestroyed stops and releases the camera. getCamera returns null before
 * creation, after destruction or when opening failed.
 */
package mobi.pritevel.pazarmobi.views.sell;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import mobi.pritevel.pazarmobi.PM;
import mobi.pritevel.pazarmobi.R;
import mobi.pritevel.pazarmobi.utils.Log;
import mobi.pritevel.pazarmobi.utils.ViewUtil;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	public boolean isFrontFacing = false;

	public CameraSurfaceView(Context context) {
		super(context);

		mHolder = getHolder();
		mHolder.addCallback(this);
		// The push-buffer type lets the camera feed the surface directly on older Android
		// versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (mCamera != null) {
			mCamera.startPreview();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			Log.i(PM.TAG, "getNumberOfCameras: "
					+ Camera.getNumberOfCameras());
			if (Camera.getNumberOfCameras() == 0) {
				return;
			}

			int cam_id = -1;
			Camera.CameraInfo ci = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, ci);
				// The first camera is the fallback and each back-facing one replaces it, so the
				// last back-facing camera wins; isFrontFacing describes the chosen one.
				if (cam_id < 0 || ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					cam_id = i;
					isFrontFacing = (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
			}

			try {
				mCamera = Camera.open(cam_id);
			} catch (RuntimeException e) {
				// in use by another app: shown as the camera error below
				Log.e(PM.TAG, e.getMessage());
			}
			Log.i(PM.TAG, "using cam#" + cam_id + ", frontFacing:"
					+ isFrontFacing);
			if (mCamera == null) {
				ViewUtil.showToast(getContext(), R.string.camera_error);
				return;
			}

			// pick the smallest picture size of at least 640x640
			Camera.Size optimalSize = null;
			final int minimumSize = 640;
			long minArea = Long.MAX_VALUE;

			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			// Keeps the smallest area among sizes at least 640 on both sides; if none qualifies,
			// the camera's default picture size stays.
			for (Camera.Size s : sizes) {
				if (s.width >= minimumSize
						&& s.height >= minimumSize
						&& (s.width * s.height < minArea)) {
					optimalSize = s;
					minArea = s.width * s.height;
				}
				Log.w(PM.TAG, "supported picture size: " + s.width + "x"
						+ s.height);
			}

			if (optimalSize != null) {
				Log.i(PM.TAG, "optimal size=" + optimalSize.width + "x"
						+ optimalSize.height);
				parameters.setPictureSize(optimalSize.width, optimalSize.height);
				mCamera.setParameters(parameters);
			}

			if (mCamera != null) {
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(mHolder);
			} else {
				ViewUtil.showToast(getContext(), "Canot access camera!");
			}
		} catch (IOException e) {
			Log.e(PM.TAG, e.getMessage());
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			// Cleared so surfaceChanged and getCamera see no camera after release.
			mCamera = null;
		}
	}

	public Camera getCamera() {
		return mCamera;
	}
}
