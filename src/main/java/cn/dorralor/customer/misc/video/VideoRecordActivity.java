/*
 * Screen that records a video into the path given by the "output" extra, or temp.mp4 in the cache
 * directory, and returns that path under the same extra. The camera preview starts only after
 * storage and camera permissions are granted, and onStart restarts it after onStop has released
 * the camera. The image button toggles recording according to CameraRecorder's state, the submit
 * button shows only while not recording, and run refreshes the elapsed time.
 */
package cn.dorralor.customer.misc.video;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.MiscUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoRecordActivity extends BaseActivity implements View.OnClickListener, Runnable {
	private TextureView previewView;
	private CameraRecorder recorder;
	private ImageView toggleButton;
	private TextView durationText, submitButton;
	private long startTime;
	private boolean recording, permissionsGranted;
	private File outputFile;

	/**
	 * Starting also calls run at once, which shows 00:00 and schedules the next tick on the
	 * preview view; stopping removes that tick.
	 */
	private void setRecording(boolean record) {
		if (record) {
			recorder.startRecording();
			toggleButton.setActivated(true);
			startTime = System.currentTimeMillis();
			recording = true;
			submitButton.setVisibility(View.GONE);
			durationText.setVisibility(View.VISIBLE);
			run();
		} else {
			recorder.stopRecording();
			toggleButton.setActivated(false);
			recording = false;
			previewView.removeCallbacks(this);
			durationText.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Below API 23 permissions come with the install and preparation starts at once; otherwise any
	 * missing ones are requested with code 1 and preparation waits for onRequestPermissionsResult.
	 */
	private void checkPermissions() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ArrayList<String> permList = null;
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permList = new ArrayList<>();
				permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				if (permList == null) {
					permList = new ArrayList<>();
				}
				permList.add(Manifest.permission.CAMERA);
			}
			if (permList != null && permList.size() > 0) {
				String[] perms = permList.toArray(new String[permList.size()]);
				requestPermissions(perms, 1);
				return;
			}
		}
		permissionsGranted = true;
		recorder.startPreparing();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv:
				// Decided by the recorder's state, so taps while the camera is still preparing do
				// nothing.
				if (recorder.getState() == CameraRecorder.STATE_RECORDING) {
					setRecording(false);
				} else if (recorder.getState() == CameraRecorder.STATE_SHOWING_PREVIEW) {
					setRecording(true);
				}
				break;
			case R.id.tv_submit:
				Intent intent = new Intent();
				intent.putExtra("output", outputFile.getPath());
				setResult(RESULT_OK, intent);
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_record);
		String outputPath = getIntent().getStringExtra("output");
		if (TextUtils.isEmpty(outputPath)) {
			File parent = MiscUtils.getCacheDirectory(this);
			outputFile = new File(parent, "temp.mp4");
		} else {
			outputFile = new File(outputPath);
		}
		previewView = (TextureView) this.findViewById(R.id.ttv);
		int width = getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams params = previewView.getLayoutParams();
		durationText = (TextView) findViewById(R.id.tv_duration);
		// Sizes the preview to a 3:4 width to height box: a 1080 pixel wide screen gives a height
		// of 1440.
		params.height = width * 4 / 3;
		toggleButton = (ImageView) findViewById(R.id.iv);
		submitButton = (TextView) findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);
		recorder = new CameraRecorder(previewView, outputFile);
		toggleButton.setOnClickListener(this);
		checkPermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Any denied permission closes the screen.
				for (int granted : grantResults) {
					if (granted != PackageManager.PERMISSION_GRANTED) {
						finish();
						return;
					}
				}
				permissionsGranted = true;
				recorder.startPreparing();
				break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (permissionsGranted) {
			// Needed after onStop has released the camera; on the first start the recorder is
			// already preparing or showing the preview, so the call is ignored.
			recorder.startPreparing();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The recorder is stopped first so it hands the camera back before the camera is released.
		recorder.stopRecording();
		recorder.releaseCamera();
		previewView.removeCallbacks(this);
	}

	@Override
	public void run() {
		// Whole seconds since recording began: 125400 ms gives 125 s, shown as 02:05.
		int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
		int mins = duration / 60, secs = duration % 60;
		durationText.setText(String.format("%02d:%02d", mins, secs));
		previewView.postDelayed(this, 995);
	}
}
