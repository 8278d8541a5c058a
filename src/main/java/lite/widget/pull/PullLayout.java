package lite.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Pull-to-refresh layout around one AbsListView child. The header (xlistview_header) is laid out
 * just above this layout's top and the footer (xlistview_footer) just below its bottom; a pull
 * scrolls the whole layout, at half the finger's distance, so one of them comes in. Released past
 * its content's height, it stays there loading and the listener is told; stopRefresh() sends it back.
 */
public class PullLayout extends FrameLayout {

    /**
     * Told when a refresh starts; isFooter is true for a pull up at the list's end.
     */
    public interface OnRefreshListener {
        void onRefresh(boolean isFooter);
    }

    private static final int IDLE = 0;
    private static final int HEADER = 1;
    private static final int FOOTER = 2;

    private final Scroller scroller;
    private final int touchSlop;
    private AbsListView list;
    private View header;
    private View headerContent;
    private View headerArrow;
    private View headerProgress;
    private TextView headerHint;
    private TextView headerTime;
    private View footer;
    private View footerContent;
    private View footerProgress;
    private TextView footerHint;
    private OnRefreshListener listener;
    private boolean footerPullable = true;
    /**
     * IDLE, or HEADER / FOOTER while that one is loading.
     */
    private int loading = IDLE;
    /**
     * IDLE, or HEADER / FOOTER while the finger pulls that one.
     */
    private int dragging = IDLE;
    private float downY;

    public PullLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setFooterPullable(boolean pullable) {
        footerPullable = pullable;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a refresh as if pulled and released: header true for the header (the listener gets
     * onRefresh(false)), false for the footer (onRefresh(true)); animate true slides it in, false puts it in place
     * at once, or at the first layout when called before one (as in onCreate).
     */
    public void startRefresh(boolean header, boolean animate) {
        startLoading(header ? HEADER : FOOTER);
        if (animate) {
            smoothScrollTo(restingScroll());
        } else {
            scroller.forceFinished(true);
            scrollTo(0, restingScroll());
        }
    }

    /**
     * Ends the refresh: the hint says complete, the header's time shows now, and it goes back.
     */
    public void stopRefresh() {
        if (loading == HEADER) {
            headerHint.setText(ResourceIds.StringIds.xlistview_header_hint_complete);
            headerProgress.setVisibility(View.INVISIBLE);
            headerArrow.setVisibility(View.VISIBLE);
        } else if (loading == FOOTER) {
            footerHint.setText(ResourceIds.StringIds.xlistview_footer_complete);
            footerProgress.setVisibility(View.INVISIBLE);
        }
        headerTime.setText(getResources().getString(ResourceIds.StringIds.xlistview_header_last_time)
                + String.format("%tF %<tT", System.currentTimeMillis()));
        loading = IDLE;
        smoothScrollTo(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof AbsListView) {
                list = (AbsListView) getChildAt(i);
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        header = inflater.inflate(ResourceIds.LayoutIds.xlistview_header, this, false);
        headerContent = header.findViewById(ResourceIds.ViewIds.xlistview_header_content);
        headerArrow = header.findViewById(ResourceIds.ViewIds.xlistview_header_arrow);
        headerProgress = header.findViewById(ResourceIds.ViewIds.xlistview_header_progressbar);
        headerHint = (TextView) header.findViewById(ResourceIds.ViewIds.xlistview_header_hint_textview);
        headerTime = (TextView) header.findViewById(ResourceIds.ViewIds.xlistview_header_time);
        addView(header);
        footer = inflater.inflate(ResourceIds.LayoutIds.xlistview_footer, this, false);
        footerContent = footer.findViewById(ResourceIds.ViewIds.xlistview_footer_content);
        footerProgress = footer.findViewById(ResourceIds.ViewIds.xlistview_footer_progressbar);
        footerHint = (TextView) footer.findViewById(ResourceIds.ViewIds.xlistview_footer_hint_textview);
        addView(footer);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        header.layout(0, -header.getMeasuredHeight(), width, 0);
        footer.layout(0, height, width, height + footer.getMeasuredHeight());
        // Heights are known only now, so a refresh started before the first layout takes its place here.
        if (dragging == IDLE && scroller.isFinished()) {
            scrollTo(0, restingScroll());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = IDLE;
                break;
            case MotionEvent.ACTION_MOVE:
                startDrag(ev.getY());
                break;
            default:
                break;
        }
        return dragging != IDLE;
    }

    /**
     * Gets the events once onInterceptTouchEvent took them, or when no child took the down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging != IDLE) {
            pull(ev.getY());
            release();
        } else {
            onInterceptTouchEvent(ev);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            invalidate();
        }
    }

    /**
     * Starts a drag once the finger has moved past the touch slop, down with the list at its top
     * or up with it at its end (footer pulling on), and nothing loads; then follows the finger.
     */
    private void startDrag(float y) {
        float dy = y - downY;
        if (dragging == IDLE && loading == IDLE && Math.abs(dy) > touchSlop) {
            if (dy > 0 && !list.canScrollList(-1)) {
                dragging = HEADER;
            } else if (dy < 0 && footerPullable && !list.canScrollList(1)) {
                dragging = FOOTER;
            }
        }
        if (dragging != IDLE) {
            pull(y);
        }
    }

    private void pull(float y) {
        int distance = (int) ((y - downY) / 2);
        scroller.forceFinished(true);
        if (dragging == HEADER) {
            distance = Math.max(distance, 0);
            scrollTo(0, -distance);
            headerHint.setText(distance > headerContent.getHeight()
                    ? ResourceIds.StringIds.xlistview_header_hint_ready
                    : ResourceIds.StringIds.xlistview_header_hint_normal);
        } else {
            distance = Math.max(-distance, 0);
            scrollTo(0, distance);
            footerHint.setText(distance > footerContent.getHeight()
                    ? ResourceIds.StringIds.xlistview_footer_hint_ready
                    : ResourceIds.StringIds.xlistview_footer_hint_normal);
        }
    }

    private void release() {
        View content = dragging == HEADER ? headerContent : footerContent;
        if (Math.abs(getScrollY()) > content.getHeight()) {
            startLoading(dragging);
        }
        dragging = IDLE;
        smoothScrollTo(restingScroll());
    }

    private void startLoading(int which) {
        loading = which;
        if (which == HEADER) {
            headerHint.setText(ResourceIds.StringIds.xlistview_header_hint_loading);
            headerArrow.setVisibility(View.INVISIBLE);
            headerProgress.setVisibility(View.VISIBLE);
        } else {
            footerHint.setText(ResourceIds.StringIds.xlistview_footer_loading);
            footerProgress.setVisibility(View.VISIBLE);
        }
        listener.onRefresh(which == FOOTER);
    }

    /**
     * The scroll at rest: the loading header or footer shown whole, else none.
     */
    private int restingScroll() {
        if (loading == HEADER) {
            return -headerContent.getHeight();
        }
        if (loading == FOOTER) {
            return footerContent.getHeight();
        }
        return 0;
    }

    private void smoothScrollTo(int y) {
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY());
        invalidate();
    }
}
