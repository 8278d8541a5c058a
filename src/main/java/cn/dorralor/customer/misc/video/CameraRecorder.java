/*
 * Opens the back camera on a pool thread, shows its preview on a TextureView and records H.264 MP4
 * video to a file. startPreparing moves IDLE to PREPARING and queues run, which opens and
 * configures the camera and sets SHOWING_PREVIEW. startRecording and stopRecording switch between
 * that state and RECORDING, and releaseCamera returns to IDLE. run and releaseCamera share the
 * object lock, and the texture listener attaches the preview if the camera opened before the
 * surface existed.
 */
package cn.dorralor.customer.misc.video;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Log;
import android.view.TextureView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraRecorder implements TextureView.SurfaceTextureListener, Runnable {
	public static final int STATE_IDLE = 0, STATE_PREPARING = 1,
			STATE_SHOWING_PREVIEW = 2, STATE_RECORDING = 3;
	private int state = STATE_IDLE, previewWidth, previewHeight, videoWidth, videoHeight;
	private TextureView textureView;
	private Camera camera;
	private File outputFile;
	private MediaRecorder recorder;

	public CameraRecorder(TextureView textureView, File outputFile) {
		this.textureView = textureView;
		this.outputFile = outputFile;
		textureView.setSurfaceTextureListener(this);
	}

	/**
	 * Returns the first size in the camera's list whose width is at most 800, else the last entry:
	 * from widths 1920, 1280, 800, 640 it picks 800.
	 */
	private Camera.Size chooseSize(List<Camera.Size> values) {
		for (Camera.Size size : values) {
			if (size.width <= 800) {
				return size;
			}
		}
		return values.get(values.size() - 1);
	}

	/**
	 * Opens the first back-facing camera by index; with none found it falls back to the default
	 * open call.
	 */
	private Camera openCamera() {
		int num = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < num; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return Camera.open(i);
			}
		}
		return Camera.open();
	}

	public void startPreparing() {
		// Only from IDLE, so calls from both onStart and the permission callback queue a single
		// preparation.
		if (state == STATE_IDLE) {
			state = STATE_PREPARING;
			AsyncTask.THREAD_POOL_EXECUTOR.execute(this);
		}
	}

	/**
	 * Synchronized with run(), so a release from onStop waits for a preparation under way.
	 */
	public synchronized void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		this.state = STATE_IDLE;
	}

	public void startRecording() {
		if (state == STATE_SHOWING_PREVIEW) {
			recorder = new MediaRecorder();
			// The camera must be unlocked before MediaRecorder can take it, and stopRecording
			// locks it again. The setters below follow MediaRecorder's required sequence: source,
			// then output format, then encoding settings.
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoFrameRate(30);
			recorder.setVideoSize(videoWidth, videoHeight);
			recorder.setVideoEncodingBitRate(1000000);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			// Matches the 90-degree display orientation set in run.
			recorder.setOrientationHint(90);
			recorder.setOutputFile(outputFile.getPath());
			try {
				recorder.prepare();
			} catch (IllegalStateException e) {
				Log.d("CameraHelper", "IllegalStateException preparing MediaRecorder", e);
				this.stopRecording();
				return;
			} catch (IOException e) {
				Log.d("CameraHelper", "IOException preparing MediaRecorder", e);
				this.stopRecording();
				return;
			}
			recorder.start();
			this.state = STATE_RECORDING;
		}
	}

	public void stopRecording() {
		if (recorder != null) {
			// A recorder whose prepare failed never started, and stop() would throw.
			if (state == STATE_RECORDING) {
				recorder.stop();
			}
			recorder.reset();
			recorder.release();
			recorder = null;
			// Takes the camera back from the released recorder so the preview and a later
			// recording can use it.
			camera.lock();
			state = STATE_SHOWING_PREVIEW;
		}
	}

	public int getState() {
		return state;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The background preparation can open the camera before the texture exists; this attaches
		// the preview once the texture is available.
		if (camera != null) {
			try {
				camera.setPreviewTexture(textureView.getSurfaceTexture());
			} catch (IOException e) {
				Log.e("CameraHelper", "Set Preview Texture failed", e);
			}
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The view releases the texture; nothing here keeps it.
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	@Override
	public synchronized void run() {
		// A release that came before this task ran leaves the camera closed.
		if (state != STATE_PREPARING) {
			return;
		}
		camera = openCamera();
		try {
			camera.setPreviewTexture(textureView.getSurfaceTexture());
		} catch (IOException e) {
			Log.e("CameraHelper", "Preview failed", e);
			this.releaseCamera();
			return;
		}
		Camera.Parameters params = camera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// Preview and video sizes are both chosen before any parameter is applied, and all of them
		// go to the camera in the single setParameters call before the preview starts.
		Camera.Size size = chooseSize(params.getSupportedPreviewSizes());
		previewWidth = size.width;
		previewHeight = size.height;
		params.setPreviewSize(previewWidth, previewHeight);
		List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
		// Null when the camera has no separate video output; video then takes the preview size.
		if (videoSizes != null) {
			size = chooseSize(videoSizes);
		}
		videoWidth = size.width;
		videoHeight = size.height;
		camera.setDisplayOrientation(90);
		camera.setParameters(params);
		camera.startPreview();
		this.state = STATE_SHOWING_PREVIEW;
	}
}
