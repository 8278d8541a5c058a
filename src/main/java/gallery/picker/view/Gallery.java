/*
 * Full-screen image pager drawn on a canvas: it shows one picture at a time, lets the user drag,
 * fling and pinch-zoom it, and slides a neighbouring picture in when the current one is moved far
 * enough sideways. Touch events go to a GalleryTouchListener, which calls back the gesture
 * methods; these change offsetX, offsetY and scale or start the OverScroller, and computeScroll
 * copies scroller positions back into the offsets. onDraw turns those values into rectangles,
 * draws the current and neighbouring bitmaps, and makes the neighbour current once it reaches the
 * edge. Bitmaps are loaded through ImageLoader into GalleryItem objects kept for pages around the
 * current one, and their callbacks make the view refit and redraw.
 */
package gallery.picker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import com.nostra13.universalimageloader.core.ImageLoader;

import gallery.picker.GalleryTouchListener;
import gallery.picker.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class Gallery extends View implements GalleryTouchListener.GestureListener {
    public interface OnScrollListener {
        void onScrolled (int page, float scrollDelta);
    }

    /**
     * Area inside the padding, set in onLayout; onDraw draws nothing while it is empty.
     */
    private Rect bounds;
    private ArrayList<String> pictureUris;
    private Bitmap placeholder;
    /**
     * -1 means there is no picture to show.
     */
    private int currentPage;
    /**
     * pendingPage is the neighbour whose fitted rectangle is in nextRect and displayedPage the
     * page whose fitted rectangle is in imageRect; setting either to -1 makes onDraw fit it again.
     */
    private int pendingPage;
    private int displayedPage;
    /**
     * Shift of the current image from its fitted position in pixels; a positive x means it was
     * dragged right.
     */
    private float offsetX;
    private float offsetY;
    private float scale;
    private float minScale;
    /**
     * imageRect is the fitted rectangle at scale 1, drawRect the same after scale and offsets, and
     * nextRect the neighbour's fitted rectangle.
     */
    private RectF imageRect;
    private RectF nextRect;
    private RectF drawRect;
    private GalleryTouchListener gestureHandler;
    private OverScroller scroller;
    private int lastTouchX;
    private int lastTouchY;
    private int spacing;
    /**
     * Items for the current page and the pages near it, keyed by page; spareItems is scratch space
     * that prefetchAround fills and swaps in.
     */
    private SparseArray<GalleryItem> loadedItems;
    private SparseArray<GalleryItem> spareItems;
    private OnScrollListener scrollListener;

    public Gallery(Context context) {
        super(context);
        init(context);
    }

    public Gallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Uses the placeholder until the page's item has finished loading, so drawing never waits on a
     * load.
     */
    private Bitmap bitmapAt(int page) {
        GalleryItem item = loadedItems.get(page);
        if (item == null || item.getState() != GalleryItem.LoadState.COMPLETE) {
            return placeholder;
        }
        return item.getBitmap();
    }

    /**
     * Moves a page's item from items to spareItems, so only pages visited here survive the swap in
     * prefetchAround. A missing item is created and loaded only when forceLoad is set; an existing
     * one is kept, and one in the FAILED state is loaded again.
     */
    private void loadItem(int page, boolean forceLoad,
                          SparseArray<GalleryItem> items,
                          SparseArray<GalleryItem> spareItems) {
        GalleryItem exist = items.get(page);
        if (exist == null) {
            if (forceLoad) {
                String uri = pictureUris.get(page);
                GalleryItem item = new GalleryItem(page, this);
                ImageLoader.getInstance().loadImage(uri, item);
                spareItems.put(page, item);
                Log.d("Gallery", "LOAD " + page);
            }
        } else {
            if (exist.getState() == GalleryItem.LoadState.FAILED) {
                String uri = pictureUris.get(page);
                ImageLoader.getInstance().loadImage(uri, exist);
            }

            items.remove(page);
            spareItems.put(page, exist);
            Log.d("Gallery", "REUSE " + page);
        }
    }

    private void init(Context context) {
        gestureHandler = new GalleryTouchListener(context);
        gestureHandler.setListener(this);
        scroller = new OverScroller(context, new DecelerateInterpolator());
        // Base overscroll allowance for flings: 50 dp converted to pixels.
        spacing = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, context.getResources().getDisplayMetrics());
        bounds = new Rect();
        pictureUris = new ArrayList<String>();
        loadedItems = new SparseArray<GalleryItem>();
        spareItems = new SparseArray<GalleryItem>();
        currentPage = -1;
        displayedPage = -1;
        pendingPage = -1;
        placeholder = BitmapFactory.decodeResource(getResources(), ResourceIds.Drawable.default_img);
        imageRect = new RectF();
        nextRect = new RectF();
        drawRect = new RectF();
    }

    /**
     * Fits a bitmap inside bounds keeping its aspect ratio: a smaller image is centred at its own
     * size, a larger one is shrunk by the larger of its width and height ratios. For a 1000x2000
     * area and a 2000x1000 image, sx = 2 and sy = 0.5, so top = (2000 - 500) * 0.5 = 750 and the
     * result is 1000 wide and 500 high.
     */
    private void fitBitmap(Bitmap bitmap, RectF result) {
        int iw = bitmap.getWidth();
        int ih = bitmap.getHeight();
        int vw = bounds.width();
        int vh = bounds.height();

        if (iw <= vw && ih <= vh) {
            float left = (vw - iw) * 0.5f;
            float top = (vh - ih) * 0.5f;
            result.set(bounds.left + left,
                    bounds.top + top,
                    bounds.right - left,
                    bounds.bottom - top);
        } else {
            float sx = iw / (float)vw;
            float sy = ih / (float)vh;
            if (sx >= sy) {
                float top = (vh - ih / sx) * 0.5f;
                result.set(bounds.left,
                        bounds.top + top,
                        bounds.right,
                        bounds.bottom - top);
            } else {
                float left = (vw - iw / sy) * 0.5f;
                result.set(bounds.left + left,
                        bounds.top,
                        bounds.right - left,
                        bounds.bottom);
            }
        }
    }

    private void updateDrawRect() {
        // Scales the fitted rectangle from its top-left corner and then shifts it by the offsets;
        // onScale corrects the offsets so the pinch focus stays in place.
        float w = imageRect.width() * scale;
        float h = imageRect.height() * scale;
        float l = imageRect.left + offsetX;
        float t = imageRect.top + offsetY;
        drawRect.set(l, t, l + w , t + h);
    }

    private void applyScroll(float dx, float dy) {
        // Dragging past the start of the first page or the end of the last moves the image half as
        // far, which gives a feel of resistance.
        if (currentPage == 0 && offsetX > 0) { // boundary check for first image
            offsetX += dx / 2;
        } else if (currentPage == pictureUris.size() - 1 && drawRect.right < bounds.right) { // boundary check for last image
            offsetX += dx / 2;
        } else {
            offsetX += dx;
        }

        // Vertical movement applies only when zoomed, and is halved once an edge of the image is
        // inside the bounds.
        if (scale > 1) {
            if (drawRect.top > bounds.top) { // boundary check for top
                offsetY += dy / 2;
            } else if (drawRect.bottom < bounds.bottom) {
                offsetY += dy / 2;
            } else {
                offsetY += dy;
            }
        }

        invalidate();
    }

    /**
     * Keeps items for current - 1 to current + 1, loading any that are missing, and for current -
     * 2 and current + 2 only if they already exist. With current 5 of 10, pages 4, 5 and 6 are
     * loaded and 3 and 7 kept if present. Anything else in the old map is detached, so its late
     * load callbacks no longer reach this view, and then dropped.
     */
    private void prefetchAround(int current) {
        int n = pictureUris.size();
        if (n == 0) return;

        int prev = Math.max(current - 1, 0);
        int next = Math.min(current + 1, n - 1);

        for (int i = prev; i <= next; ++i) {
            loadItem(i, true, loadedItems, spareItems);
        }

        if (prev > 0) {
            loadItem(prev - 1, false, loadedItems, spareItems);
        }

        if (next < n - 1) {
            loadItem(next + 1, false, loadedItems, spareItems);
        }

        // The swap makes the freshly filled map loadedItems and leaves the leftovers in spareItems
        // for detaching.
        SparseArray<GalleryItem> temp = loadedItems;
        loadedItems = spareItems;
        spareItems = temp;

        for (int i = 0; i < spareItems.size(); ++i) {
            spareItems.valueAt(i).detach();
        }
        spareItems.clear();
    }

    private void clearItems() {
        loadedItems.clear();
    }

    private void startScroll(float x, float y) {
        // The scroller takes int values, so fractions are dropped; x and y are distances to move,
        // not targets.
        scroller.startScroll((int)offsetX, (int)offsetY, (int)x, (int)y);
        invalidate();
    }

    /**
     * When zoomed, returns how far the image is out of place: the centre shift if it is narrower
     * than bounds, the gap at its left or right edge if wider, else 0. Unzoomed, it is the raw
     * drag offset.
     */
    private float getOffsetX() {
        if (scale > 1.0f) {
            if (drawRect.width() <= bounds.width()) {
                return drawRect.centerX() - imageRect.centerX();
            } else if (drawRect.left > bounds.left) {
                return drawRect.left - bounds.left;
            } else if (drawRect.right < bounds.right) {
                return drawRect.right - bounds.right;
            } else {
                return 0;
            }
        } else {
            return offsetX;
        }
    }

    private float getOffsetY() {
        if (scale > 1.0f) {
            if (drawRect.height() <= bounds.height()) {
                return drawRect.centerY() - imageRect.centerY();
            } else if (drawRect.top > bounds.top) {
                return drawRect.top - bounds.top;
            } else if (drawRect.bottom < bounds.bottom) {
                return drawRect.bottom - bounds.bottom;
            } else {
                return 0;
            }
        } else {
            return offsetY;
        }
    }

    @Override
    public void onGestureEnd() {
        float offsetX = this.getOffsetX();
        // Dragging beyond half the width pages over where there is a page; otherwise the image
        // snaps back.
        int staticMargin = this.bounds.width() / 2;
        int page = this.currentPage;

        if (offsetX > staticMargin && page > 0) {
            // Scrolls until offsetX reaches the view width, where onDraw makes the previous page
            // current; with width 1000 and offset 600 it scrolls by 400. The vertical part moves
            // the image back by its vertical overshoot.
            startScroll(this.getWidth() - offsetX, -this.getOffsetY());
        } else if (offsetX < -staticMargin && page < pictureUris.size() - 1) {
            startScroll(-this.getWidth() - offsetX, -this.getOffsetY());
        } else {
            // Not far enough to change page: move back by the horizontal overshoot, or only
            // vertically when that is zero.
            if (offsetX != 0) {
                startScroll(-offsetX, -this.getOffsetY());
            } else {
                float offsetY = this.getOffsetY();
                if (offsetY != 0) {
                    startScroll(0, -offsetY);
                }
            }
        }
    }

    @Override
    public void onFling(float vx, float vy) {
        updateDrawRect();
        float offsetX = this.getOffsetX();

        // A mainly horizontal fling changes page when a neighbour exists and the image is unzoomed
        // or already pulled toward that side; otherwise it flings within the current image.
        if (Math.abs(vx) > Math.abs(vy)) {
            if (vx > 0) {
                if (currentPage > 0) {
                    if (scale <= 1.0f || offsetX > 0) {
                        startScroll(this.getWidth() - offsetX, 0);
                        return;
                    }
                }
            } else {
                if (currentPage < pictureUris.size() - 1) {
                    if (scale <= 1.0f || offsetX < 0) {
                        startScroll(-this.getWidth() - offsetX, 0);
                        return;
                    }
                }
            }
        }

        // Without zoom both ranges are 0 to 0, so the fling only overshoots by up to the spacing
        // plus any current displacement and then settles back.
        int minX = 0, maxX = 0, minY = 0, maxY = 0;
        int overX = spacing;
        int overY = 0;

        if (offsetX < 0) {
            overX = (int)(spacing - offsetX);
        } else if (offsetX > 0) {
            overX = (int)(spacing + offsetX);
        }

        if (scale > 1) {
            float w = drawRect.width();
            if (w > bounds.width()) {
                // For an image wider than bounds, offsetX may range from where its right edge
                // meets bounds.right to where its left edge meets bounds.left; a narrower image
                // gets a single centring offset.
                minX = (int)(bounds.right - w - imageRect.left);
                maxX = (int)(-imageRect.left + bounds.left);
            } else {
                minX = maxX = (int)((imageRect.width() - w) / 2.0f);
            }

            float h = drawRect.height();
            if (h > bounds.height()) {
                minY = (int)(bounds.bottom - h - imageRect.top);
                maxY = (int)(-imageRect.top + bounds.top);
            } else {
                minY = maxY = (int)((imageRect.height() - h) / 2.0f);
            }

            overY = spacing;
            float offsetY = this.getOffsetY();

            if (offsetY < 0) {
                overY = (int)(spacing - offsetY);
            } else if (offsetY > 0) {
                overY = (int)(spacing + offsetY);
            }
        }
        scroller.fling((int)this.offsetX, (int)offsetY, (int)vx, (int)vy, minX, maxX, minY, maxY, overX, overY);
        postInvalidate();
    }

    @Override
    public void onScale(float start, float end, int focusX, int focusY) {
        // Zoom is relative to the scale saved in onDown when the finger went down, and never drops
        // below 1.
        float sc = end / start * minScale;
        if (sc < 1.0f) {
            sc = 1.0f;
        }
        float k = sc / scale;
        // Shifting by (k - 1) times the focus distance keeps the point under the focus fixed:
        // going from scale 1 to 2 with the focus 100 px right of the image's left edge lowers
        // offsetX by 100, matching that point's move from 100 to 200 px.
        offsetX -= (k - 1) * (focusX - drawRect.left);
        offsetY -= (k - 1) * (focusY - drawRect.top);
        scale = sc;
        invalidate();
    }

    @Override
    public void onDown(int x, int y) {
        // -1 tells onScroll to take its first delta from the gesture's start point.
        lastTouchX = lastTouchY = -1;
        if (!scroller.isFinished()) {
            // A new touch stops any running fling or settle animation.
            scroller.forceFinished(true);
        }
        minScale = scale;
    }

    @Override
    public void onScroll(int startX, int startY, int x, int y) {
        if (lastTouchX == -1) {
            lastTouchX = startX;
            lastTouchY = startY;
        }
        // Only the movement since the previous event is applied, because applyScroll adds to the
        // offsets.
        applyScroll(x - lastTouchX, y - lastTouchY);
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Resetting displayedPage or pendingPage makes onDraw fit the newly loaded bitmap instead of
     * keeping the placeholder's rectangle.
     */
    public void onItemLoaded(int page, GalleryItem item) {
        if (currentPage == page) {
            displayedPage = -1;
            invalidate();
        } else if (pendingPage == page) {
            pendingPage = -1;
            invalidate();
        }
    }

    @Override
    public void onDoubleTap(int x, int y) {
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each animation step copies the scroller position into the offsets; onDraw then checks
        // whether that step completes a page change.
        if(scroller.computeScrollOffset()){
            offsetX = scroller.getCurrX();
            offsetY = scroller.getCurrY();
            postInvalidate();
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentPage == -1 || bounds.isEmpty()) return;

        Bitmap bitmap = bitmapAt(currentPage);

        // A new current page is fitted, and its pan and zoom are reset.
        if (displayedPage != currentPage) {
            fitBitmap(bitmap, imageRect);
            displayedPage = currentPage;
            offsetX = 0;
            offsetY = 0;
            scale = 1;
        }

        updateDrawRect();
        canvas.drawBitmap(bitmap, null, drawRect, null);

        float offsetX = this.getOffsetX();
        // Dragged left: the next page is drawn to the right, with its left edge at width +
        // offsetX.
        if (offsetX < 0) {
            int next = currentPage + 1;
            if (next >= pictureUris.size()) return;
            Bitmap nextBitmap = bitmapAt(next);

            if (next != pendingPage) {
                fitBitmap(nextBitmap, nextRect);
                pendingPage = next;
            }

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            float tx = this.getWidth() + offsetX;
            canvas.translate(tx - bounds.left, 0);
            canvas.drawBitmap(nextBitmap, null, nextRect, null);
            canvas.restore();

            // Once the next page's left edge is within a pixel of 0 it becomes current, keeping tx
            // as its offset so the motion continues smoothly; imageRect takes its fitted
            // rectangle, and because displayedPage still names the old page, the next draw fits it
            // again.
            if (tx < 1) {
                this.offsetX = tx;
                this.offsetY = 0;
                this.scale = 1;
                currentPage = pendingPage;
                prefetchAround(currentPage);
                imageRect.set(nextRect); 
            }
        } else if (offsetX > 0) {
            int next = currentPage - 1;
            if (next < 0) return;
            Bitmap nextBitmap = bitmapAt(next);

            if (next != pendingPage) {
                fitBitmap(nextBitmap, nextRect);
                pendingPage = next;
            }

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            float tx = offsetX - this.getWidth();
            canvas.translate(bounds.left + tx, 0);
            canvas.drawBitmap(nextBitmap, null, nextRect, null);
            canvas.restore();

            if (tx > -1) {
                this.offsetX = tx;
                this.offsetY = 0;
                this.scale = 1;
                currentPage = pendingPage;
                prefetchAround(currentPage);
                imageRect.set(nextRect);
            }
        }

        // Reports the page and the horizontal offset on every draw, including each animation
        // frame.
        if (scrollListener != null) {
            scrollListener.onScrolled(currentPage, offsetX);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // The area inside the padding, in the view's own coordinates.
            bounds.set(getPaddingLeft(),
                    getPaddingTop(),
                    right - left - getPaddingRight(),
                    bottom - top - getPaddingBottom());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureHandler.onTouch(this, event);
    }

    /**
     * Loads the items around the new page and schedules a draw.
     */
    public void setPage(int page) {
        this.currentPage = page;
        prefetchAround(currentPage);
        invalidate();
    }

    /**
     * Copies the list and drops all items and fitted state; an empty list sets currentPage to -1
     * so nothing is drawn, otherwise page 0 is shown.
     */
    public void setPictureUris(List<String> pictureUris) {
        this.pictureUris.clear();
        this.pictureUris.addAll(pictureUris);
        clearItems();
        displayedPage = -1;
        pendingPage = -1;

        if (this.pictureUris.size() == 0) {
            currentPage = -1;
            invalidate();
        } else {
            setPage(0);
        }
    }

    public void setScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }
}
