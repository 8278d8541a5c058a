/*
 * Tracks one page's image load for the gallery view. It is passed to ImageLoader as the listener,
 * records the load state and the loaded bitmap, and tells the gallery when a load ends. Failure
 * and cancellation both become FAILED, which makes the gallery load it again the next time it
 * keeps this item. After detach the callbacks still update the state but no longer notify the
 * view.
 */
package gallery.picker.view;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class GalleryItem implements ImageLoadingListener {
    public enum LoadState {
        LOADING, FAILED, COMPLETE,
    }

    private Gallery galleryView;
    /**
     * Starts as LOADING because the gallery requests the load right after creating the item.
     */
    private LoadState state = LoadState.LOADING;
    private Bitmap bitmap;
    private int index;

    public GalleryItem(int index, Gallery galleryView) {
        this.index = index;
        this.galleryView = galleryView;
    }

    private void notifyGallery() {
        if (galleryView != null) {
            galleryView.onItemLoaded(index, this);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        state = LoadState.LOADING;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        state = LoadState.COMPLETE;
        this.bitmap = bitmap;
        notifyGallery();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        state = LoadState.FAILED;
        notifyGallery();
    }

    public LoadState getState() {
        return state;
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        state = LoadState.FAILED;
        notifyGallery();
    }

    public void detach() {
        galleryView = null;
    }
}
