/*
 * Follows PictureUploader's whole cycle of start, 150 ms ticks, deliver and finish; only the
 * request differs.
 */
package cn.dorralor.customer.net;

import cn.dorralor.customer.misc.MiscUtils;

import com.app.net.MultipartRequest;
import com.app.net.NetworkHelper;

import java.io.File;

/**
 * Uploads one video to ApiEndpoints.uploadVideo; otherwise works as PictureUploader.
 */
public class VideoUploader extends PictureUploader {

    public VideoUploader(String userId, File file, UploadListener listener) {
        super(userId, file, listener);
    }

    @Override
    protected MultipartRequest send() {
        // Reached from the inherited start(), with the same user_id field and "file" part, but
        // sent to the video endpoint.
        return NetworkHelper.uploadVideo(ApiEndpoints.uploadVideo, MiscUtils.newLinkedMap("user_id", userId),
                "file", file, file.getName(), this);
    }
}
