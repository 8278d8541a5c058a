package gallery.picker.view;

import android.graphics.Bitmap;
import android.view.View;

import com.c.a.b.a.b;

/**
 * Load callback for one gallery page; it records the result and tells the owning Gallery.
 */
public class GalleryItem implements com.c.a.b.f.a {
    public enum LoadState {
        LOADING, FAILED, COMPLETE,
    }

    private Gallery galleryView;
    private LoadState state = LoadState.LOADING;
    private Bitmap bitmap;
    private int index;

    public GalleryItem(int index, Gallery galleryView) {
        this.index = index;
        this.galleryView = galleryView;
    }

    /**
     * After detach the gallery is null, so late callbacks still update state but no longer notify.
     */
    private void notifyGallery() {
        if (galleryView != null) {
            galleryView.onItemLoaded(index, this);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void a(String s, View view) {
        state = LoadState.LOADING;
    }

    @Override
    public void a(String s, View view, Bitmap bitmap) {
        state = LoadState.COMPLETE;
        this.bitmap = bitmap;
        notifyGallery();
    }

    @Override
    public void a(String s, View view, b failReason) {
        state = LoadState.FAILED;
        notifyGallery();
    }

    public LoadState getState() {
        return state;
    }

    /**
     * This callback is treated like a failure, so the page is queued to load again.
     */
    @Override
    public void b(String s, View v) {
        state = LoadState.FAILED;
        notifyGallery();
    }

    /**
     * Called when the page leaves the prefetch window so its callbacks stop reaching the view.
     */
    public void detach() {
        galleryView = null;
    }
}
