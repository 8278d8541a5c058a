/*
 * Checks a server endpoint for a newer Android release, offers it in a dialog, downloads the
 * package with a polled progress bar, checks its signature and hands it to the system installer.
 * startCheck sends the request and deliver parses the reply. When the newest version is greater,
 * the dialog is shown at once, or later through attachActivity if no activity is attached yet.
 * Confirming calls startDownload, whose result callback ends the 500 ms progress ticks from run
 * and opens showResultDialog. The integer state field records the stage for attachActivity and
 * onClick, and releaseInstance dismisses the dialogs and clears the static instance when the flow
 * ends.
 */
package cn.dorralor.customer.misc.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.dorralor.customer.App;
import cn.dorralor.customer.R;
import cn.dorralor.customer.misc.FileDownloader;
import cn.dorralor.customer.misc.MiscUtils;
import cn.dorralor.customer.net.ApiEndpoints;

import com.android.volley.VolleyError;
import com.app.net.NetworkHelper;
import com.app.net.ResponseListener;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpgradeManager implements View.OnClickListener, ResponseListener, Runnable {
	private static final String VERSION_NAME = "1.0.2";
	private int state = 0;
	// Idle = 0, Checking = 1, NoUpdate = 2, HasUpdate = 3, Downloading = 4, Done = 5
	public static UpgradeManager instance;
	private Activity activity;
	private Dialog upgradeDialog, resultDialog;
	private String versionName, downloadUrl;
	private FileDownloader downloadTask;
	private ProgressBar progressBar;
	private TextView progressText;
	private File apkFile;

	/**
	 * Compares dotted versions segment by segment: a longer segment counts as larger and equal
	 * lengths compare as text, so "1.0.10" beats "1.0.9" because its third segment has length 2
	 * against 1. When all shared segments match, more segments win: "1.0.2" against "1.0" gives 3
	 * - 2 = 1. The sign of the result is what callers use.
	 */
	private int compareVersions(String v1, String v2) {
		if (v1.equals(v2)) {
			return 0;
		}
		String[] vals1 = v1.split("\\.");
		String[] vals2 = v2.split("\\.");
		int minLen = Math.min(vals1.length, vals2.length);
		for (int index = 0; index < minLen; index++) {
			String val1 = vals1[index];
			String val2 = vals2[index];
			if (val1.length() != val2.length()) {
				return val1.length() - val2.length();
			}
			int cmp = val1.compareTo(val2);
			if (cmp != 0) {
				return cmp;
			}
		}
		return vals1.length != vals2.length ? vals1.length - vals2.length : 0;
	}

	/**
	 * Builds a non-cancelable dialog whose only button either installs the downloaded package or,
	 * after an error, deletes it; both branches finish the activity, close both dialogs and
	 * release the singleton.
	 */
	private void showResultDialog(String msg, final boolean install) {
		resultDialog = MiscUtils.createConfirmDialogNoCancel(activity, install ? "安装" : "错误", msg);
		resultDialog.setCancelable(false);
		resultDialog.show();
		resultDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (install) {
					activity.finish();
					upgradeDialog.dismiss();
					resultDialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri data;
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// From API 24 a file URI passed to another app throws, so the package is
					// shared through the FileProvider with this authority, and the read grant lets
					// the installer open it.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", apkFile);
					} else {
						data = Uri.fromFile(apkFile);
					}
					intent.setDataAndType(data, "application/vnd.android.package-archive");
					// Started from the application object rather than the finished activity, which
					// is why the new-task flag is set above.
					App.instance.startActivity(intent);
				} else {
					activity.finish();
					upgradeDialog.dismiss();
					resultDialog.dismiss();
					if (apkFile.exists()) {
						apkFile.delete();
					}
				}
				UpgradeManager.releaseInstance();
			}
		});
	}

	public static void releaseInstance() {
		if (instance != null) {
			instance.dismissDialogs();
		}
		instance = null;
	}

	/**
	 * Removes the package named after the running version, which is the file an earlier upgrade
	 * downloaded to reach this version, since startDownload names files by the target version.
	 */
	private void deleteOldApk() {
		String name = String.format("nxb%s.apk", VERSION_NAME);
		File apk = new File(MiscUtils.getCacheDirectory(App.instance), name);
		if (apk.exists()) {
			apk.delete();
		}
	}

	private void onNoUpdate() {
		state = 2;
		releaseInstance();
	}

	/**
	 * True only when the archive parses, carries signatures, has this app's package name and its
	 * signature array equals the installed one element by element in order; a missing installed
	 * package also gives false.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		PackageManager pm = App.instance.getPackageManager();
		String packageName = App.instance.getPackageName();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !packageName.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void startDownload() {
		String name = String.format("nxb%s.apk", versionName);
		// Keeps only the last path element of the name, so a slash in the server's version string
		// cannot put the file outside the cache directory.
		apkFile = new File(MiscUtils.getCacheDirectory(App.instance), new File(name).getName());
		downloadTask = new FileDownloader(downloadUrl, apkFile) {
			@Override
			protected void onResult(final Object result) {
				// A String result carries an error message; anything else counts as a finished
				// download that must still pass the signature check.
				final boolean verified = !(result instanceof String) && isSignedLikeInstalledApp(apkFile);
				// Drops the pending tick so the runnable posted below does the last progress
				// update.
				App.handler.removeCallbacks(UpgradeManager.this);
				App.handler.post(new Runnable() {
					@Override
					public void run() {
						UpgradeManager.this.run();
						// run() reposts itself; the final update ends the ticks.
						App.handler.removeCallbacks(UpgradeManager.this);
						if (result instanceof String) {
							showResultDialog((String) result, false);
						} else if (!verified) {
							showResultDialog("安装包校验失败", false);
						} else {
							showResultDialog("下载完成，开始安装", true);
						}
					}
				});
				state = 5;
			}
		};
		AsyncTask.THREAD_POOL_EXECUTOR.execute(downloadTask);
		// First progress tick; run reposts itself every 500 ms until the result callback removes
		// it.
		App.handler.postDelayed(this, 500);
	}

	public void startCheck() {
		state = 1;
		NetworkHelper.getJson(ApiEndpoints.newestVersion, null, this);
		deleteOldApk();
	}

	/**
	 * Lets a newly attached activity show an update found while none was attached; state 3 means
	 * the check found a newer version.
	 */
	public void attachActivity(Activity activity) {
		this.activity = activity;
		if (activity != null && state == 3) {
			showUpgradeDialog();
		}
	}

	@Override
	public void deliver(JSONObject json, Map<String, String> params, VolleyError error) {
		if (error != null) {
			onNoUpdate();
			return;
		}
		JSONObject data = json.optJSONObject("data");
		if (data == null) {
			onNoUpdate();
			return;
		}
		JSONArray ary = data.optJSONArray("android");
		if (ary == null || ary.length() == 0) {
			onNoUpdate();
			return;
		}
		JSONObject obj = ary.optJSONObject(0);
		String newestVersion = obj.optString("version_name");
		if (compareVersions(newestVersion, VERSION_NAME) > 0) {
			state = 3;
			versionName = newestVersion;
			downloadUrl = obj.optString("download_url");
			if (this.activity != null) {
				showUpgradeDialog();
			}
		} else {
			state = 2;
			UpgradeManager.releaseInstance();
		}
	}

	public void showUpgradeDialog() {
		upgradeDialog = new Dialog(activity);
		Window window = upgradeDialog.getWindow();
		if (window != null) {
			// The feature must be requested before setContentView.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}
		upgradeDialog.setContentView(R.layout.dialog_upgrade);
		TextView tv = (TextView) upgradeDialog.findViewById(R.id.tv_version);
		tv.setText(String.format("有新版本%s可升级", versionName));
		upgradeDialog.setCancelable(false);
		upgradeDialog.findViewById(R.id.ok).setOnClickListener(this);
		upgradeDialog.findViewById(R.id.cancel).setOnClickListener(this);
		upgradeDialog.show();
	}

	public void dismissDialogs() {
		if (resultDialog != null && resultDialog.isShowing()) {
			resultDialog.dismiss();
		}
		if (upgradeDialog != null && upgradeDialog.isShowing()) {
			upgradeDialog.dismiss();
		}
		this.activity = null;
	}

	/**
	 * The ok button reveals the progress views and hides itself so the download cannot be started
	 * twice; cancel stops a running download, otherwise it finishes the activity and ends the
	 * flow.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok:
				progressText = (TextView) upgradeDialog.findViewById(R.id.tv_progress);
				progressText.setVisibility(View.VISIBLE);
				progressBar = (ProgressBar) upgradeDialog.findViewById(R.id.pb);
				progressBar.setVisibility(View.VISIBLE);
				this.state = 4;
				v.setVisibility(View.GONE);
				startDownload();
				break;
			case R.id.cancel:
				if (this.state == 4) {
					downloadTask.cancel();
				} else {
					this.activity.finish();
					releaseInstance();
				}
				break;
		}
	}

	@Override
	public void run() {
		// A zero length means the size is not yet known: no percent is set, which also avoids
		// division by zero, and the next tick is still posted.
		if (downloadTask.contentLength != 0) {
			// Rounds to the nearest percent: 2 of 3 bytes gives (400/3+1)/2 = 67. The long
			// multiplier keeps large byte counts from overflowing int.
			int percent = (int) ((downloadTask.downloadedBytes * 200L / downloadTask.contentLength + 1) / 2);
			progressBar.setProgress(percent);
			progressText.setText(percent + "%");
		}
		App.handler.postDelayed(this, 500);
	}
}
