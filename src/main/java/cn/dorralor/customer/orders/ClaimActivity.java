/*
 * Runs the repair-claim form for one order passed in the intent: the client fields come from the
 * order and stay read-only, while three photos and a power-on video are captured, uploaded in the
 * background and then submitted as a new or edited claim. Each media view's tag carries that
 * slot's state: an uploader object while uploading, a URL String once done, or null after a failed
 * upload. currentImageView remembers which slot started a capture, since every capture returns
 * under request code 1. editMode decides whether tapping a slot captures new media or previews the
 * existing one. A successful server response goes back to the caller as the "claim" result before
 * the activity finishes.
 */
package cn.dorralor.customer.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorralor.customer.App;
import cn.dorralor.customer.BaseActivity;
import cn.dorralor.customer.R;
import cn.dorralor.customer.account.Account;
import cn.dorralor.customer.misc.MiscUtils;
import cn.dorralor.customer.misc.video.VideoRecordActivity;
import cn.dorralor.customer.net.ApiEndpoints;
import cn.dorralor.customer.net.PictureUploader;
import cn.dorralor.customer.net.UploadListener;
import cn.dorralor.customer.net.VideoUploader;
import cn.dorralor.customer.view.ProgressImageView;

import com.android.volley.VolleyError;
import com.app.net.NetworkHelper;
import com.app.net.ResponseListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.ImagePicker;
import gallery.picker.PreviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ClaimActivity extends BaseActivity implements ResponseListener {

	private EditText nameEdit;
	private EditText telEdit;
	private EditText idCardEdit;
	private EditText modelEdit;
	private EditText imeiEdit;

	private ImageView phonePhotoView;
	private ImageView handheldPhotoView;
	private ImageView idCardPhotoView;
	private ImageView videoView;
	/**
	 * Slot whose capture is in flight; set in onClick before launchCapture and saved across
	 * recreation, so onActivityResult knows which view receives the file.
	 */
	private ProgressImageView currentImageView;
	private TextView cancelButton;
	private TextView submitButton;

	/**
	 * True while media slots capture on tap; false while they preview the stored claim.
	 */
	private boolean editMode;
	private Order order;

	/**
	 * The slot's resource entry name picks the cache file, so each slot reuses its own file, e.g.
	 * a slot named iv_phone writes photo_cache_iv_phone.jpg. Both branches use request code 1; the
	 * result is matched to its slot through currentImageView.
	 */
	private void launchCapture(int resId, boolean isVideo) {
		String viewName = getResources().getResourceEntryName(resId);

		File dir = MiscUtils.getCacheDirectory(this);
		Intent intent = new Intent(this, ImagePicker.class);
		if (isVideo) {
			// The picker intent built above is replaced here; the recorder gets the target path in
			// EXTRA_OUTPUT and hands it back in its result.
			intent = new Intent(this, VideoRecordActivity.class);
			String filename = String.format("photo_cache_%s.mp4", viewName);
			File videoFile = new File(dir, filename);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, videoFile.getPath());
			startActivityForResult(intent, 1);
		} else {
			String filename = String.format("photo_cache_%s.jpg", viewName);
			File imageFile = new File(dir, filename);
			// Extras for the picker: open with the camera and allow one image.
			intent.putExtra("camera", true);
			intent.putExtra("max", 1);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile.getAbsolutePath());
			startActivityForResult(intent, 1);
		}
	}

	private void showClaimImages(OrderSafe claim) {
		// show previous uploaded images
		ImageLoader.getInstance().displayImage(claim.phoneImage, phonePhotoView);
		// Tags get the server URLs so checkUploaded accepts these slots without a new upload, and
		// calling this again resets any locally captured media.
		phonePhotoView.setTag(claim.phoneImage);
		ImageLoader.getInstance().displayImage(claim.idcardFront, handheldPhotoView);
		handheldPhotoView.setTag(claim.idcardFront);
		ImageLoader.getInstance().displayImage(claim.idcardBack, idCardPhotoView);
		idCardPhotoView.setTag(claim.idcardBack);
		// The video slot shows a still image requested by appending the query string to the video
		// URL, while its tag keeps the bare video URL.
		ImageLoader.getInstance().displayImage(String.format("%s?%s", claim.phoneVideo, "vframe/jpg/offset/0"), videoView);
		videoView.setTag(claim.phoneVideo);
	}

	/**
	 * A null text hides its button; a non-null one shows it with that text.
	 */
	private void setButtonTexts(String submitText, String cancelText) {
		if (cancelText != null) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(cancelText);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		if (submitText != null) {
			submitButton.setText(submitText);
			submitButton.setVisibility(View.VISIBLE);
		} else {
			submitButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the tag is a String, the URL of a finished upload; otherwise it
	 * toasts why the slot blocks submission.
	 */
	private boolean checkUploaded(String name, Object tag) {
		// ensure tag is a string
		if (tag instanceof String) {
			return true;
		}
		// An uploader object means an upload was started but has not produced a URL; states other
		// than 1 and 2 are treated as needing a new capture.
		if (tag instanceof PictureUploader) {
			PictureUploader uploader = (PictureUploader) tag;
			int state = uploader.getState();
			// states 1 and 2: upload not finished yet
			if (state == 1 || state == 2) {
				MiscUtils.showToast(this, String.format("等待%s上传", name));
			} else {
				MiscUtils.showToast(this, String.format("请重新上传%s", name));
			}
		} else {
			// A null tag, or any object that is not a PictureUploader, is reported as nothing
			// uploaded for this slot.
			MiscUtils.showToast(this, String.format("请上传%s", name));
		}
		return false;
	}

	private void previewImage(String url) {
		if (url.startsWith("/")) { // local file path
			url = "file://" + url;
		}
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		Intent intent = new Intent(this, PreviewActivity.class);
		intent.putStringArrayListExtra("list", urls);
		startActivity(intent);
	}

	private void playVideo(String url) {
		Uri uri = Uri.parse(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    // setDataAndType sets the URI and the video/mp4 type together so players registered for
	    // that type can match the intent.
	    intent.setDataAndType(uri, "video/mp4");
	    startActivity(intent);
	}

	private void setEditMode(boolean edit) {
		editMode = edit;
	}

	/**
	 * Checks run in order and stop at the first failure with a toast; nothing is sent unless all
	 * pass.
	 */
	private void submitClaim() {
		String name = nameEdit.getText().toString();
		if (name.length() < 2) {
			MiscUtils.showToast(this, "请输入真实姓名");
			return;
		}
		String idNum = idCardEdit.getText().toString();
		// Requires 17 digits then a digit or X/x, 18 characters in all; seventeen digits followed
		// by x pass, while a 17-character number fails.
		if (!idNum.matches("\\d{17}[\\dXx]")) {
			MiscUtils.showToast(this, "请输正确的身份证号码");
			return;
		}
		String tel = telEdit.getText().toString();
		// Only the length is checked, so any 11 characters pass.
		if (tel.length() != 11) {
			MiscUtils.showToast(this, "请输正确的手机号");
			return;
		}
		String number = imeiEdit.getText().toString();
		if (TextUtils.isEmpty(number)) {
			MiscUtils.showToast(this, "请输手机串号");
			return;
		}
		String model = modelEdit.getText().toString();
		if (TextUtils.isEmpty(model)) {
			MiscUtils.showToast(this, "请输手机型号");
			return;
		}
		Object tag = phonePhotoView.getTag();
		if (!checkUploaded("手机照片", tag)) {
			return;
		}
		// The cast holds because checkUploaded returned true only for a String tag.
		String phoneImage = (String) tag;
		tag = handheldPhotoView.getTag();
		if (!checkUploaded("本人手持身份证照片", tag)) {
			return;
		}
		String idcardFront = (String) tag;
		tag = idCardPhotoView.getTag();
		if (!checkUploaded("手机与身份证", tag)) {
			return;
		}
		String idcardBack = (String) tag;
		tag = videoView.getTag();
		if (!checkUploaded("手机开机视频", tag)) {
			return;
		}
		String phoneVideo = (String) tag;

		// New claims are keyed by the order's ids; edits by the claim's own id and user id. The
		// unused image fields go as empty strings.
		if (order.orderSafe == null) {
			// first time to submit, add new claim
			LinkedHashMap<String, String> params = MiscUtils.newLinkedMap(
					"order_id", order.id, "product_id", order.productId,
					"store_id", order.storeId, "user_id", order.userId,
					"client_name", name, "client_tel", tel,
					"tel_imei", number, "phone_info", model,
					"idcard_no", idNum, "idcard_zm", idcardFront, "idcard_fm", idcardBack,
					"phone_image_1", phoneImage, "phone_image_2", "", "phone_image_3", "",
					"phone_image_imei", "", "phone_video", phoneVideo);
			// The waiting indicator is cleared in deliver, on success or error.
			showWaiting(true);
			NetworkHelper.postJson(ApiEndpoints.addOrderSafe, params, this);
		} else {
			OrderSafe claim = order.orderSafe;
			LinkedHashMap<String, String> params = MiscUtils.newLinkedMap(
					"id", claim.id, "user_id", claim.userId,
					"client_name", name, "client_tel", tel,
					"tel_imei", number, "phone_info", model,
					"idcard_no", idNum, "idcard_zm", idcardFront, "idcard_fm", idcardBack,
					"phone_image_1", phoneImage, "phone_image_2", "", "phone_image_3", "",
					"phone_image_imei", "", "phone_video", phoneVideo);
			showWaiting(true);
			NetworkHelper.postJson(ApiEndpoints.editOrderSafe, params, this);
		}
	}

	@Override
	public void deliver(JSONObject response, Map<String, String> args, VolleyError error) {
		// On error the activity stays open with the form unchanged.
		showWaiting(false);
		if (error == null) {
			MiscUtils.showToast(this, response.optString("msg"));
			// The server's "data" object becomes the claim returned to the caller under "claim".
			OrderSafe updatedClaim = new OrderSafe(response.optJSONObject("data"));
			Intent result = new Intent();
			result.putExtra("claim", updatedClaim);
			setResult(RESULT_OK, result);
			finish();
			return;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// A cancelled capture leaves the slot's tag and image untouched.
			if (resultCode != RESULT_OK) {
				return;
			}
			String filename;
			if (currentImageView.getId() == R.id.iv_video_hint) {
				filename = data.getStringExtra(MediaStore.EXTRA_OUTPUT);
				File video = new File(filename);
				// 50 * 1048576 is 52,428,800 bytes; a larger video is rejected and the slot keeps
				// its previous state.
				if (video.length() > 50 * 1048576) {
					MiscUtils.showToast(this, "请不要大于50MB的视频文件");
					return;
				}
			} else {
				// The picker returns a list under "result"; with max set to 1 only the first entry
				// is used.
				ArrayList<String> results = data.getStringArrayListExtra("result");
				filename = results.get(0);
			}
			// Read before overwriting so a running upload for this slot can be cancelled below.
			Object old = currentImageView.getTag();
			currentImageView.setTag(filename);
			ImageLoader.getInstance().displayImage("file://"+filename, currentImageView, App.imageOptions);
			// The listener holds this slot's view rather than currentImageView, so a later tap on
			// another slot does not redirect progress or the final URL.
			final ProgressImageView imageView = currentImageView;
			UploadListener uploadListener = new UploadListener() {
				@Override
				public void onProgress(double progress) {
					imageView.setProgress((float) progress);
				}
				@Override
				public void onComplete(String url) {
					// A URL replaces the uploader in the tag, which is what checkUploaded accepts;
					// null clears the slot so submitting asks for a new upload.
					if (url != null) {
						imageView.setProgress(2);
						imageView.setTag(url);
					} else {
						imageView.setImageDrawable(null);
						imageView.setTag(null);
					}
				}
			};
			if (currentImageView.getId() == R.id.iv_video_hint) {
				// The tag read before the local path was set: a running upload of this slot is cancelled.
				if (old instanceof VideoUploader) {
					((VideoUploader) old).cancel();
				}
				VideoUploader uploader = new VideoUploader(Account.getInstance().id, new File(filename), uploadListener);
				imageView.setTag(uploader);
				uploader.start();
			} else {
				if (old instanceof PictureUploader) {
					((PictureUploader) old).cancel();
				}
				PictureUploader uploader = new PictureUploader(Account.getInstance().id, new File(filename), uploadListener);
				imageView.setTag(uploader);
				uploader.start();
			}
			break;
		}
		// Every request code reaches the base class, except when the code 1 branch returns early
		// above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_phone:
		case R.id.iv_live_shot:
		case R.id.iv_id_phone:
		case R.id.iv_live_shot1:
			// In edit mode a tap captures new media into this slot; otherwise the current tag, a
			// URL or local path, opens in the preview screen.
			if (editMode) {
				currentImageView = (ProgressImageView) v;
				launchCapture(v.getId(), false);
			} else {
				previewImage((String) v.getTag());
			}
			// After break these cases also reach super.onClick below; the cases that return do
			// not.
			break;
		case R.id.iv_video_hint:
			if (editMode) {
				currentImageView = (ProgressImageView) v;
				launchCapture(v.getId(), true);
			} else {
				// Outside edit mode the stored claim's video URL is played, not the tag.
				playVideo(order.orderSafe.phoneVideo);
			}
			return;
		case R.id.tv_submit:
			submitClaim();
			return;
		case R.id.tv_cancel:
			// The cancel button toggles edit mode only for an existing claim; for a new claim it
			// does nothing here.
			if (order.orderSafe != null) {
				if (editMode) {
					// cancel edit
					showClaimImages(order.orderSafe);
					// Restoring the server images and tags discards any captures made while
					// editing.
					setEditMode(false);
					setButtonTexts(null, "修    改");
				} else {
					// Entering edit mode shows submit and turns this button into cancel.
					setEditMode(true);
					setButtonTexts("提    交", "取    消");
				}
			}
			return;
		}
		super.onClick(v);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order must arrive as a Serializable "order" extra; everything below reads it.
		order = (Order) getIntent().getSerializableExtra("order");
		setContentView(R.layout.activity_claim);
		setTitleText("申报维修");

		nameEdit = (EditText) findViewById(R.id.et_name);
		telEdit = (EditText) findViewById(R.id.et_tel);
		idCardEdit = (EditText) findViewById(R.id.et_id_num);
		modelEdit = (EditText) findViewById(R.id.et_model);
		imeiEdit = (EditText) findViewById(R.id.et_num);
		// fill in client info from the order
		nameEdit.setText(order.clientName);
		telEdit.setText(order.clientTel);
		idCardEdit.setText(order.idcardNo);
		modelEdit.setText(order.phoneInfo);
		imeiEdit.setText(order.telImei);
		// Client fields are shown for reference only; submitClaim still validates them.
		nameEdit.setEnabled(false);
		telEdit.setEnabled(false);
		idCardEdit.setEnabled(false);
		modelEdit.setEnabled(false);
		imeiEdit.setEnabled(false);

		ImageView productView = (ImageView) findViewById(R.id.iv_product);
		ImageLoader.getInstance().displayImage(order.mainImage, productView);

		phonePhotoView = (ImageView) findViewById(R.id.iv_phone);
		phonePhotoView.setOnClickListener(this);
		handheldPhotoView = (ImageView) findViewById(R.id.iv_live_shot);
		handheldPhotoView.setOnClickListener(this);
		idCardPhotoView = (ImageView) findViewById(R.id.iv_id_phone);
		idCardPhotoView.setOnClickListener(this);
		videoView = (ImageView) findViewById(R.id.iv_video_hint);
		videoView.setOnClickListener(this);
		submitButton = (TextView) findViewById(R.id.tv_submit);
		submitButton.setOnClickListener(this);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		cancelButton.setOnClickListener(this);

		// An existing claim opens read-only; only a rejected one keeps the cancel button enabled,
		// and tapping it enters edit mode.
		if (order.orderSafe != null) {
			showClaimImages(order.orderSafe);

			setEditMode(false);
			String status = order.orderSafe.isPass;
			if ("on".equals(status)) { // claim approved
				submitButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText("报修已通过");
				cancelButton.setEnabled(false);
			} else if ("wait".equals(status)) { // claim under review
				submitButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText("报修审核中");
				cancelButton.setEnabled(false);
			} else { // claim disapproved
				submitButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setText("修改未通过的报修");
			}
		} else {
			// A new claim starts in edit mode with the buttons as laid out.
			setEditMode(true);
		}
		// After a recreation the capture's result still goes to the slot that started it.
		if (savedInstanceState != null) {
			// With no saved id the default NO_ID finds no view, so currentImageView stays null.
			currentImageView = (ProgressImageView) findViewById(savedInstanceState.getInt("current", View.NO_ID));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only once a slot was tapped; onCreate reads it back under "current".
		if (currentImageView != null) {
			outState.putInt("current", currentImageView.getId());
		}
	}
}
