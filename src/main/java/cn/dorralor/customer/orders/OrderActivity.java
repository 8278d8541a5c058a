/*
 * Shows one insurance order form, either to create a new order or to view, edit and claim an
 * existing one. onCreate reads an optional Order extra. Without one, the form starts editable for
 * the product id and image passed in. With one, fillForm loads it read-only and updateStateView
 * picks the bottom buttons from its approval state. Each photo or video view keeps its state in
 * its tag: a String url or path once available, an uploader object while a file is uploading, or
 * null. submitOrder validates the fields and tags, then hands the parameters to NetworkHelper.postJson with this
 * activity as the callback, and deliver(...) returns the server's Order to the caller through
 * finishWithResult.
 */
package cn.dorralor.customer.orders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * Implements ResponseListener so this activity can be passed to NetworkHelper.postJson as the handler whose deliver(...)
 * override below receives the add or edit response.
 */
public class OrderActivity extends BaseActivity implements ResponseListener {

    /**
     * The media view whose capture was launched last. onActivityResult for request code 1 writes
     * the chosen file into it, so onClick sets it before calling openCapture.
     */
    private ProgressImageView currentImage;
    private TextView submitButton;
    private TextView cancelButton;
    /**
     * Set only after the server returned an updated order. Only then does finishWithResult report
     * RESULT_OK together with the order.
     */
    private boolean resultChanged;
    /**
     * Decides whether tapping a media view captures a new file or previews the existing one.
     * setFormEnabled keeps it in step with the inputs, and onCreate sets it directly in new-order
     * mode.
     */
    private boolean editable;
    private String productImage;
    private String productId;
    /**
     * Null in new-order mode. submitOrder chooses between addOrder and editOrder based on it.
     */
    private Order order;
    private EditText nameInput;
    private EditText telInput;
    private EditText idNumInput;
    private EditText modelInput;
    private EditText imeiInput;
    private ProgressImageView idFrontImage;
    private ProgressImageView idBackImage;
    private ProgressImageView liveShot1Image;
    private ProgressImageView liveShot2Image;
    private ProgressImageView liveShot3Image;
    private ProgressImageView imeiPhotoImage;
    private ProgressImageView videoImage;

    /**
     * Starts VideoRecordActivity or ImagePicker with request code 1. The output file in the cache
     * directory is named after the view's resource entry name, so each slot reuses one file; for
     * example iv_id_front writes photo_cache_iv_id_front.jpg, and capturing again into that slot
     * overwrites it.
     */
    private void openCapture(int viewId, boolean video) {
        String viewName = getResources().getResourceEntryName(viewId);
        File cacheDir = MiscUtils.getCacheDirectory(this);
        // The picker intent is built first and replaced in the video branch.
        Intent intent = new Intent(this, ImagePicker.class);
        if (video) {
            intent = new Intent(this, VideoRecordActivity.class);
            String outputName = String.format("photo_cache_%s.mp4", viewName);
            File outputFile = new File(cacheDir, outputName);
            intent.putExtra("output", outputFile.getPath());
            startActivityForResult(intent, 1);
        } else {
            String outputName = String.format("photo_cache_%s.jpg", viewName);
            File outputFile = new File(cacheDir, outputName);
            // Picker extras: camera allowed, at most one picture, written to the slot's cache
            // file.
            intent.putExtra("camera", true);
            intent.putExtra("max", 1);
            intent.putExtra("output", outputFile.getAbsolutePath());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Copies every order field into the inputs and sets each media view's tag to the stored url,
     * so checkUploaded accepts the slots unchanged when an existing order is resubmitted. onClick
     * also calls it to discard edits when the user leaves edit mode.
     */
    private void fillForm(Order order) {
        ImageView view = (ImageView) findViewById(R.id.iv_product);
        ImageLoader.getInstance().displayImage(order.mainImage, view);
        nameInput.setText(order.clientName);
        telInput.setText(order.clientTel);
        idNumInput.setText(order.idcardNo);
        modelInput.setText(order.phoneInfo);
        imeiInput.setText(order.telImei);
        ImageLoader.getInstance().displayImage(order.idcardFront, idFrontImage);
        idFrontImage.setTag(order.idcardFront);
        ImageLoader.getInstance().displayImage(order.idcardBack, idBackImage);
        idBackImage.setTag(order.idcardBack);
        ImageLoader.getInstance().displayImage(order.phoneImage1, liveShot1Image);
        liveShot1Image.setTag(order.phoneImage1);
        ImageLoader.getInstance().displayImage(order.phoneImage2, liveShot2Image);
        liveShot2Image.setTag(order.phoneImage2);
        ImageLoader.getInstance().displayImage(order.phoneImage3, liveShot3Image);
        liveShot3Image.setTag(order.phoneImage3);
        ImageLoader.getInstance().displayImage(order.phoneImageImei, imeiPhotoImage);
        imeiPhotoImage.setTag(order.phoneImageImei);
        // Thumbnail taken from the first frame of the video
        ImageLoader.getInstance().displayImage(order.phoneVideo + "?vframe/jpg/offset/0", videoImage);
        // The tag keeps the plain video url rather than the thumbnail url, so the plain url is
        // what gets resubmitted.
        videoImage.setTag(order.phoneVideo);
    }

    /**
     * The left text goes to the submit button and the right text to the cancel button. A null text
     * hides that button, and a non-null one shows it with that text.
     */
    private void setStatusTexts(String left, String right) {
        if (right != null) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(right);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        if (left != null) {
            submitButton.setText(left);
            submitButton.setVisibility(View.VISIBLE);
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when the tag is a String, meaning a stored or uploaded url. An uploader
     * still in the tag means the upload has not completed, and anything else, such as null after a
     * failed upload, means nothing was chosen. Each false case shows a toast naming the slot, so
     * submitOrder stops at the first missing item.
     */
    private boolean checkUploaded(String name, Object value) {
        boolean flag = true;
        if (value instanceof String) {
            // Picture url is filled after uploaded successful
        } else if (value instanceof PictureUploader) {
            // States 1 and 2 ask the user to wait for the upload; any other state asks for the
            // file to be uploaded again.
            switch (((PictureUploader) value).getState()) {
                case 1:
                case 2:
                    MiscUtils.showToast(this, String.format("等待%s上传", name));
                    break;
                default:
                    MiscUtils.showToast(this, String.format("请重新上传%s", name));
                    break;
            }
            flag = false;
        } else {
            MiscUtils.showToast(this, String.format("请上传%s", name));
            flag = false;
        }
        return flag;
    }

    private void previewImage(String url) {
        if (url.startsWith("/")) {
            url = "file://" + url;
        }
        ArrayList<String> images = new ArrayList<String>();
        images.add(url);
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putStringArrayListExtra("list", images);
        startActivity(intent);
    }

    /**
     * Sets both data and the video/mp4 type so that players filtering on MIME type can match the
     * intent.
     */
    private void playVideo(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, "video/mp4");
        startActivity(intent);
    }

    /**
     * Media views are not disabled here; instead onClick checks editable to choose between capture
     * and preview.
     */
    private void setFormEnabled(boolean enabled) {
        editable = enabled;
        nameInput.setEnabled(enabled);
        telInput.setEnabled(enabled);
        idNumInput.setEnabled(enabled);
        modelInput.setEnabled(enabled);
        imeiInput.setEnabled(enabled);
    }

    /**
     * isPass "on" shows a repair button on the left, with the claim result added when orderSafe
     * exists ("on" passed, "wait" under review, anything else rejected). "off" shows only the
     * modify button on the right, which enters edit mode, and any other value shows the
     * under-review label. Except for "off" the right-hand button is disabled, so there it only
     * displays text.
     */
    private void updateStateView() {
        if ("on".equals(order.isPass)) {
            if (order.orderSafe != null) {
                OrderSafe orderSafe = order.orderSafe;
                boolean passed = "on".equals(orderSafe.isPass);
                String message = passed ? " [报修通过]" : "wait".equals(orderSafe.isPass) ? " [报修审核中]" : " [报修未通过]";
                setStatusTexts("查看报修" + message, null);
            } else {
                setStatusTexts("报    修", null);
            }
            cancelButton.setEnabled(false);
        } else if ("off".equals(order.isPass)) {
            setStatusTexts(null, "修    改");
        } else {
            setStatusTexts(null, "审核中");
            cancelButton.setEnabled(false);
        }
    }

    /**
     * Validates the text fields in order and stops at the first failure with a toast. The name
     * needs at least 2 characters, the ID number 18 characters (17 digits plus a digit, X or x),
     * the phone exactly 11 characters, and the IMEI and model must be non-empty. For example, 17
     * digits followed by x passes the ID check, while a 15-digit number fails.
     */
    private void submitOrder() {
        String name = nameInput.getText().toString();
        if (name.length() < 2) {
            MiscUtils.showToast(this, "请输入真实姓名");
            return;
        }
        String idNo = idNumInput.getText().toString();
        if (!idNo.matches("\\d{17}[\\dXx]")) {
            MiscUtils.showToast(this, "请输正确的身份证号码");
            return;
        }
        String tel = telInput.getText().toString();
        if (tel.length() != 11) {
            MiscUtils.showToast(this, "请输正确的手机号");
            return;
        }

        String imei = imeiInput.getText().toString();
        if (TextUtils.isEmpty(imei)) {
            MiscUtils.showToast(this, "请输手机串号");
            return;
        }
        String model = modelInput.getText().toString();
        if (TextUtils.isEmpty(model)) {
            MiscUtils.showToast(this, "请输手机型号");
            return;
        }

        // Each media tag must hold a String url; the cast after checkUploaded is valid because it
        // returns true only for Strings.
        Object value = idFrontImage.getTag();
        if (!checkUploaded("身份证正面照", value)) return;
        String idFront = (String) value;
        value = idBackImage.getTag();
        if (!checkUploaded("身份证背面照", value)) return;
        String idBack = (String) value;

        value = liveShot1Image.getTag();
        if (!checkUploaded("手机照片1", value)) return;
        String photo1 = (String) value;
        value = liveShot2Image.getTag();
        if (!checkUploaded("手机照片2", value)) return;
        String photo2 = (String) value;
        value = liveShot3Image.getTag();
        if (!checkUploaded("手机照片3", value)) return;
        String photo3 = (String) value;

        value = imeiPhotoImage.getTag();
        if (!checkUploaded("手机串号照片", value)) return;
        String photoImei = (String) value;
        value = videoImage.getTag();
        if (!checkUploaded("手机外观视频", value)) return;
        String video = (String) value;

        LinkedHashMap<String, String> params;
        String url;
        // Without an order, a new one is added for productId with store_id null; otherwise the
        // existing order id is sent for editing. The LinkedHashMap keeps the keys in the order
        // given.
        if (order == null) {
            params = MiscUtils.newLinkedMap("product_id", productId, "store_id", null,
                    "user_id", Account.getInstance().id, "client_name", name,
                    "client_tel", tel, "tel_imei", imei, "phone_info", model,
                    "idcard_no", idNo, "idcard_zm", idFront, "idcard_fm", idBack,
                    "phone_image_1", photo1, "phone_image_2", photo2, "phone_image_3", photo3,
                    "phone_image_imei", photoImei, "phone_video", video);
            url = ApiEndpoints.addOrder;
        } else {
            params = MiscUtils.newLinkedMap("id", order.id, "user_id", Account.getInstance().id,
                    "client_name", name, "client_tel", tel, "tel_imei", imei,
                    "phone_info", model, "idcard_no", idNo, "idcard_zm", idFront,
                    "idcard_fm", idBack, "phone_image_1", photo1, "phone_image_2",
                    photo2, "phone_image_3", photo3, "phone_image_imei", photoImei,
                    "phone_video", video);
            url = ApiEndpoints.editOrder;
        }

        // The progress indicator stays up until deliver(...) runs, which hides it on both success and
        // error.
        showWaiting(true);
        NetworkHelper.postJson(url, params, this);
    }

    /**
     * Without a server-side change, setResult is never called, so the caller receives
     * RESULT_CANCELED. Both the back key and the back icon go through here.
     */
    private void finishWithResult() {
        if (resultChanged) {
            Intent data = new Intent();
            data.putExtra("order", order);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * On success, the returned data becomes the new order and the activity closes with it. On
     * error it only hides progress, leaving the form as it was so the user can retry.
     */
    @Override
    public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
        showWaiting(false);
        if (null == error) {
            JSONObject data = response.optJSONObject("data");
            order = new Order(data);
            resultChanged = true;
            finishWithResult();
        }
    }

    /**
     * Request code 1 is a capture started by openCapture and code 2 a return from ClaimActivity;
     * other codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String output = null;
                    // The video slot reads the recorder's output path and rejects files over 50
                    // MB, i.e. 52,428,800 bytes, and the break leaves that slot's tag untouched.
                    // Photos come back as the first entry of the picker's result list.
                    if (currentImage.getId() == R.id.iv_video_hint) {
                        output = data.getStringExtra("output");
                        long size = new File(output).length();
                        if (size > 50 * 1024 * 1024) {
                            MiscUtils.showToast(this, "请不要大于50MB的视频文件");
                            break;
                        }
                    } else {
                        ArrayList<String> list = data.getStringArrayListExtra("result");
                        output = list.get(0);
                    }
                    // Read before the path replaces it, so a running upload of this slot is cancelled.
                    Object old = currentImage.getTag();
                    currentImage.setTag(output);
                    ImageLoader.getInstance().displayImage("file://" + output, currentImage, App.imageOptions);
                    // Captured in a final local because currentImage may point to another slot by
                    // the time the listener fires.
                    final ProgressImageView imageView = currentImage;
                    UploadListener listener = new UploadListener() {
                        @Override
                        public void onProgress(double progress) {
                            imageView.setProgress((float) progress);
                        }

                        @Override
                        public void onComplete(String path) {
                            // A non-null path is the uploaded url and becomes the tag
                            // checkUploaded accepts. Null clears both the image and the tag, so
                            // the slot counts as not uploaded.
                            if (path != null) {
                                imageView.setProgress(2);
                                imageView.setTag(path);
                            } else {
                                imageView.setImageDrawable(null);
                                imageView.setTag(null);
                            }
                        }
                    };
                    // The running uploader is stored as the tag, which is how checkUploaded
                    // detects an unfinished upload.
                    if (currentImage.getId() == R.id.iv_video_hint) {
                        if (old instanceof VideoUploader) {
                            ((VideoUploader) old).cancel();
                        }
                        VideoUploader uploader = new VideoUploader(Account.getInstance().id, new File(output), listener);
                        imageView.setTag(uploader);
                        uploader.start();
                    } else {
                        if (old instanceof PictureUploader) {
                            ((PictureUploader) old).cancel();
                        }
                        PictureUploader uploader = new PictureUploader(Account.getInstance().id, new File(output), listener);
                        imageView.setTag(uploader);
                        uploader.start();
                    }
                }
                break;
            case 2:
                // After a claim is filed, the order is reloaded by id and the form is redrawn
                // read-only with its new claim state. resultChanged is set so the caller gets
                // RESULT_OK on exit.
                if (resultCode == RESULT_OK) {
                    showWaiting(true);
                    LinkedHashMap<String, String> params = MiscUtils.newLinkedMap("id", order.id);
                    NetworkHelper.postJson(ApiEndpoints.orderById, params, new ResponseListener() {
                        @Override
                        public void deliver(JSONObject response, Map<String, String> params, VolleyError error) {
                            showWaiting(false);
                            if (null == error) {
                                JSONObject data = response.optJSONObject("data");
                                order = new Order(data);
                                fillForm(order);
                                setFormEnabled(false);
                                updateStateView();
                                resultChanged = true;
                            }
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Media slots capture when editable and preview otherwise, while the cancel and submit buttons
     * toggle edit mode or choose between claiming and submitting. Cases ending in break, including
     * iv_back, also reach super.onClick at the end; those ending in return do not.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finishWithResult();
                break;
            case R.id.iv_id_front:
            case R.id.iv_id_back:
            case R.id.iv_live_shot1:
            case R.id.iv_live_shot2:
            case R.id.iv_live_shot3:
            case R.id.iv_num:
                if (editable) {
                    currentImage = (ProgressImageView) view;
                    openCapture(view.getId(), false);
                } else {
                    // A read-only slot previews its tag, which fillForm set to the stored url.
                    previewImage((String) view.getTag());
                }
                break;
            case R.id.iv_video_hint:
                if (editable) {
                    currentImage = (ProgressImageView) view;
                    openCapture(view.getId(), true);
                } else {
                    playVideo(order.phoneVideo);
                }
                return;
            case R.id.tv_cancel:
                // Only existing orders toggle. Leaving edit mode reloads the order into the form,
                // discarding unsaved edits, and shows only the modify button; entering edit mode
                // shows submit and cancel.
                if (order != null) {
                    if (editable) {
                        fillForm(order);
                        setFormEnabled(false);
                        setStatusTexts(null, "修    改");
                    } else {
                        setFormEnabled(true);
                        setStatusTexts("提    交", "取    消");
                    }
                }
                return;
            case R.id.tv_submit:
                // An approved order opens ClaimActivity with request code 2; otherwise this button
                // submits the form.
                if (order != null && "on".equals(order.isPass)) {
                    Intent intent = new Intent(this, ClaimActivity.class);
                    intent.putExtra("order", order);
                    startActivityForResult(intent, 2);
                } else {
                    submitOrder();
                }
                return;
        }
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = (Order) getIntent().getSerializableExtra("order");
        productId = getIntent().getStringExtra("prd_id");
        productImage = getIntent().getStringExtra("prd_img");
        setContentView(R.layout.activity_insurance);
        setTitleText("购买保障");

        // Every view field is looked up before fillForm, setFormEnabled or updateStateView run,
        // since all three use these fields.
        nameInput = (EditText) findViewById(R.id.et_name);
        telInput = (EditText) findViewById(R.id.et_tel);
        idNumInput = (EditText) findViewById(R.id.et_id_num);
        modelInput = (EditText) findViewById(R.id.et_model);
        imeiInput = (EditText) findViewById(R.id.et_num);
        idFrontImage = (ProgressImageView) findViewById(R.id.iv_id_front);
        idFrontImage.setOnClickListener(this);
        idBackImage = (ProgressImageView) findViewById(R.id.iv_id_back);
        idBackImage.setOnClickListener(this);
        liveShot1Image = (ProgressImageView) findViewById(R.id.iv_live_shot1);
        liveShot1Image.setOnClickListener(this);
        liveShot2Image = (ProgressImageView) findViewById(R.id.iv_live_shot2);
        liveShot2Image.setOnClickListener(this);
        liveShot3Image = (ProgressImageView) findViewById(R.id.iv_live_shot3);
        liveShot3Image.setOnClickListener(this);
        imeiPhotoImage = (ProgressImageView) findViewById(R.id.iv_num);
        imeiPhotoImage.setOnClickListener(this);
        videoImage = (ProgressImageView) findViewById(R.id.iv_video_hint);
        videoImage.setOnClickListener(this);

        submitButton = (TextView) findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(this);
        cancelButton = (TextView) findViewById(R.id.tv_cancel);
        cancelButton.setOnClickListener(this);

        // An existing order starts read-only with its state buttons. A new one shows the product
        // image and keeps the inputs enabled with editable true.
        if (order != null) {
            fillForm(order);
            setFormEnabled(false);
            updateStateView();
        } else {
            ImageView view = (ImageView) findViewById(R.id.iv_product);
            ImageLoader.getInstance().displayImage(productImage, view);
            editable = true;
        }
        // After a recreation the capture's result still goes to the slot that started it.
        if (savedInstanceState != null) {
            currentImage = (ProgressImageView) findViewById(savedInstanceState.getInt("current", View.NO_ID));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentImage != null) {
            outState.putInt("current", currentImage.getId());
        }
    }
}
