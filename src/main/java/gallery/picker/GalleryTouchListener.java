/*
 * Turns raw touch events into scroll, pinch-scale, fling and double-tap callbacks on a single
 * GestureListener. onTouch tracks at most two pointer ids and drives a small state machine. A
 * gesture starts INACTIVE and becomes SCROLL or SCALE once a pointer moves past the touch slop
 * (SCALE when two pointers are down), and it is reset on lift or cancel. A VelocityTracker fed
 * every event decides on lift whether a scroll ends in a fling, and a lift that never passed slop
 * is checked against the previous tap for a double tap. Pinch spans are smoothed by a six-sample
 * running average of both pointers' coordinates.
 */
package gallery.picker;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.LinkedList;

public class GalleryTouchListener implements View.OnTouchListener {
    /**
     * Callbacks for the gestures recognised by this listener.
     */
    public interface GestureListener {

        void onFling(float velocityX, float velocityY);

        void onDown(int x, int y);

        public void onScroll(int startX, int startY, int x, int y);

        void onScale(float previousSpan, float span, int focusX, int focusY);

        void onDoubleTap(int x, int y);

        void onGestureEnd();
    }

    /**
     * Current gesture state.
     */
    public static enum GestureState {
        INACTIVE, SCROLL, SCALE, TWIST
    }

    /**
     * Keeps a running sum over the last six samples of both pointers'
     * coordinates, so that their average can be taken.
     */
    class TouchHistory {
        /**
         * Oldest sample first, holding at most six entries, each of four floats: primary x, y,
         * secondary x, y.
         */
        private LinkedList<float[]> samples = new LinkedList<float[]>();
        private float[] sum = new float[4];

        public void clear() {
            this.samples.clear();
            Arrays.fill(this.sum, 0);
        }

        /**
         * Keeps sum equal to the total of the samples held: once six are stored, the oldest is
         * dropped and its values are subtracted as the new one is added. Example: six x samples
         * summing to 600, plus a new 130 with 100 dropped, give a sum of 630. Each sample must
         * carry at least four values.
         */
        public void addSample(float... sample) {
            float[] first = null;

            if (this.samples.size() == 6) {
                first = this.samples.removeFirst();
            }

            this.samples.addLast(sample);

            for (int i = 0; i < this.sum.length; ++i) {
                if (first != null) {
                    this.sum[i] += sample[i] - first[i];
                } else {
                    this.sum[i] += sample[i];
                }
            }
        }

        /**
         * Divides each running sum by the number of samples held, and returns all zeros when there
         * are none.
         */
        public float[] average() {

            int size = this.samples.size();
            float[] avg = new float[this.sum.length];

            if (size != 0) {
                for (int i = 0; i < avg.length; ++i) {
                    avg[i] = this.sum[i] / size;
                }
            }

            return avg;
        }
    }

    private GestureState state = GestureState.INACTIVE;

    /**
     * Pointer ids, or -1 when the slot is empty.
     */
    private int primaryPointer = -1; // primary pointer, may change if finger
    // lifted
    private int secondaryPointer = -1; // ancillary pointer, used for scaling

    /**
     * Last stored position of each pointer: the touch-down point until it passes slop, then
     * updated on each scroll or scale move.
     */
    private float[] primaryPoint = new float[2];
    private float[] secondaryPoint = new float[2]; // secondary pointer
    /**
     * Set only when a pointer crosses the slop, so during a scroll it stays the start point passed
     * to onScroll.
     */
    private float[] movedPoint = new float[2]; // the last trigger moved point

    /**
     * Time and position of the previous tap. The time starts at zero, so the first tap can never
     * complete a double tap.
     */
    private long lastTapTime;
    private float lastTapX, lastTapY;

    /**
     * Captured once when a scale starts, and every onScale in that gesture reports against them.
     */
    private float initialSpan;

    private int focusX;
    private int focusY;

    private int touchSlopSquared;

    private int doubleTapSlopSquared;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    private TouchHistory history = new TouchHistory();

    private GestureListener listener;

    private VelocityTracker velocityTracker;

    public GalleryTouchListener(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();

        // Slops are kept squared so they can be compared with squared distances without a square
        // root. Example: a slop of 8 px gives 64, so a move of (5, 6) at 61 stays inside and (6,
        // 6) at 72 passes.
        this.touchSlopSquared = touchSlop * touchSlop;
        touchSlop = configuration.getScaledDoubleTapSlop();
        this.doubleTapSlopSquared = touchSlop * touchSlop;
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Two live pointers mean a pinch, one means a drag.
     */
    private GestureState resolveGestureState() {
        return (this.primaryPointer != -1 && this.secondaryPointer != -1) ? GestureState.SCALE : GestureState.SCROLL;
    }

    /**
     * check double tap gesture event.
     */
    private void checkDoubleTap(float x, float y) {
        // A tap counts as the second of a pair when it comes within the double-tap timeout and the
        // double-tap slop of the previous one. Every call records the current tap, so a third
        // quick tap in the same spot fires onDoubleTap again.
        long time = System.currentTimeMillis();

        if ((time - this.lastTapTime) <= ViewConfiguration.getDoubleTapTimeout()) {
            float deltaX = x - this.lastTapX;
            float deltaY = y - this.lastTapY;
            float distance = deltaX * deltaX + deltaY * deltaY;

            if (distance <= this.doubleTapSlopSquared) {
                if (this.listener != null)
                    this.listener.onDoubleTap((int) x, (int) y);
            }
        }

        this.lastTapX = x;
        this.lastTapY = y;
        this.lastTapTime = time;
    }

    /**
     * Compares the pointer's current position with the stored point in history. On passing the
     * slop it records the position in movedPoint, which becomes the scroll origin.
     */
    private boolean isPastSlop(MotionEvent event, int pointer, float[] history) {
        int index = event.findPointerIndex(pointer);
        float x = event.getX(index), y = event.getY(index);

        float deltaX = x - history[0];
        float deltaY = y - history[1];

        float distance = deltaX * deltaX + deltaY * deltaY;

        if (distance > this.touchSlopSquared) {
            this.movedPoint[0] = x;
            this.movedPoint[1] = y;
            return true;
        }

        return false;
    }

    /**
     * Updates the stored point to the current position and reports a scroll from the slop-crossing
     * origin to here, so callers get the total drag rather than a per-event delta.
     */
    private void scrollPointer(MotionEvent event, int pointer, float[] history) {
        int index = event.findPointerIndex(pointer);
        float x = event.getX(index), y = event.getY(index);
        history[0] = x;
        history[1] = y;
        if (this.listener != null)
            this.listener.onScroll((int) this.movedPoint[0], (int) this.movedPoint[1], (int) x, (int) y);
    }

    /**
     * Set a callback to call when a gesture is recognised.
     * 
     * @param listener The callback that will run.
     */
    public void setListener(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int index = event.getActionIndex();
        int action = event.getActionMasked();
        int pointerId = event.getPointerId(index);
        // Obtained lazily and released on ACTION_UP, so each gesture gets a fresh tracker.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }

        this.velocityTracker.addMovement(event);

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            this.primaryPointer = pointerId;
            this.state = GestureState.INACTIVE;
            this.primaryPoint[0] = event.getX(index);
            this.primaryPoint[1] = event.getY(index);

            if (this.listener != null)
                this.listener.onDown((int) this.primaryPoint[0], (int) this.primaryPoint[1]);
            break;
        case MotionEvent.ACTION_POINTER_DOWN: // secondary pointer down
            // A new pointer fills the secondary slot first, or the primary slot if the primary
            // finger has lifted, and a third concurrent pointer is not tracked. Either way the
            // gesture restarts INACTIVE with history seeded from the stored points.
            if (this.secondaryPointer == -1) {
                this.secondaryPointer = pointerId;
                this.secondaryPoint[0] = event.getX(index);
                this.secondaryPoint[1] = event.getY(index);
            } else if (this.primaryPointer == -1) {
                this.primaryPointer = pointerId;
                this.primaryPoint[0] = event.getX(index);
                this.primaryPoint[1] = event.getY(index);
            }

            this.state = GestureState.INACTIVE;

            this.history.clear();
            this.history.addSample(this.primaryPoint[0], this.primaryPoint[1], this.secondaryPoint[0],
                    this.secondaryPoint[1]);
            break;
        case MotionEvent.ACTION_MOVE:
            switch (this.state) {
            case SCROLL:
                if (this.primaryPointer != -1) {
                    this.scrollPointer(event, this.primaryPointer, this.primaryPoint);
                } else if (this.secondaryPointer != -1) {
                    this.scrollPointer(event, this.secondaryPointer, this.secondaryPoint);
                }
                break;
            case SCALE:
                // A pinch that lost a pointer stays in SCALE but reports nothing until another
                // pointer goes down and restarts the gesture.
                if (this.primaryPointer != -1 && this.secondaryPointer != -1) {
                    int primPtrIndex = event.findPointerIndex(this.primaryPointer);
                    int scndPtrIndex = event.findPointerIndex(this.secondaryPointer);

                    this.primaryPoint[0] = event.getX(primPtrIndex);
                    this.secondaryPoint[0] = event.getX(scndPtrIndex);
                    this.primaryPoint[1] = event.getY(primPtrIndex);
                    this.secondaryPoint[1] = event.getY(scndPtrIndex);

                    this.history.addSample(this.primaryPoint[0], this.primaryPoint[1], this.secondaryPoint[0],
                            this.secondaryPoint[1]);

                    if (this.listener != null) {
                        // The smoothed span is reported rather than the raw one, so onScale can
                        // trail the fingers by up to six samples.
                        float[] avg = this.history.average();
                        // scaling
                        float deltaX = avg[0] - avg[2], deltaY = avg[1] - avg[3];
                        float span = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        this.listener.onScale(this.initialSpan, span, focusX, focusY);
                    }
                }
                break;
            case INACTIVE:
                // The primary pointer is checked first, and the new state depends on how many
                // pointers are down when slop is crossed. The first onScroll has equal start and
                // end points.
                if (this.primaryPointer != -1 && this.isPastSlop(event, this.primaryPointer, this.primaryPoint)) {
                    this.state = this.resolveGestureState();
                    this.primaryPoint[0] = this.movedPoint[0];
                    this.primaryPoint[1] = this.movedPoint[1];

                    if (this.listener != null)
                        this.listener.onScroll((int) this.movedPoint[0], (int) this.movedPoint[1],
                                (int) this.movedPoint[0], (int) this.movedPoint[1]);
                } else if (this.secondaryPointer != -1 && this.isPastSlop(event, this.secondaryPointer, this.secondaryPoint)) {
                    this.state = this.resolveGestureState();
                    this.secondaryPoint[0] = this.movedPoint[0];
                    this.secondaryPoint[1] = this.movedPoint[1];

                    if (this.listener != null)
                        this.listener.onScroll((int) this.movedPoint[0], (int) this.movedPoint[1],
                                (int) this.movedPoint[0], (int) this.movedPoint[1]);
                }

                // In INACTIVE the stored points change only when a pointer crosses slop, so these
                // samples mostly repeat the touch-down positions.
                if (this.primaryPointer != -1 && this.secondaryPointer != -1) {
                    this.history.addSample(this.primaryPoint[0], this.primaryPoint[1], this.secondaryPoint[0],
                            this.secondaryPoint[1]);
                }

                // Runs only on the move that leaves INACTIVE for SCALE, since later moves take the
                // SCALE branch. The focus sum is truncated to int before halving: x averages of
                // 100.6 and 201.0 give 301, then 150.
                if (this.state == GestureState.SCALE) {
                    float[] avg = this.history.average();
                    float deltaX = avg[0] - avg[2], deltaY = avg[1] - avg[3];
                    this.initialSpan = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                    this.focusX = (int) (avg[0] + avg[2]) / 2;
                    this.focusY = (int) (avg[1] + avg[3]) / 2;
                }
                break;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // With both slots cleared, later moves do nothing until a new ACTION_DOWN.
            this.secondaryPointer = this.primaryPointer = -1;
            this.state = GestureState.INACTIVE;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            if (pointerId == this.primaryPointer) {
                this.primaryPointer = -1;
            } else if (pointerId == this.secondaryPointer) {
                this.secondaryPointer = -1;
            }

            // A remaining finger must pass slop again before it scrolls, while a SCALE state is
            // left as it is.
            if (this.state == GestureState.SCROLL) {
                this.state = GestureState.INACTIVE;
            }
            break;
        case MotionEvent.ACTION_UP:
            // Velocity in pixels per second, capped at the system maximum fling speed.
            this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);

            if (this.listener != null) {
                float velocityX = this.velocityTracker.getXVelocity(), velocityY = this.velocityTracker.getYVelocity();
                float distance = (float) Math.sqrt(velocityX * velocityX + velocityY * velocityY);

                // A fling only follows a scroll; any other lift ends the gesture, and only one
                // that never passed slop counts as a tap.
                if (distance > this.minFlingVelocity && this.state == GestureState.SCROLL) {
                    // The fling test uses the speed across both axes: velocities of (600, 800)
                    // give 1000 px/s.
                    this.listener.onFling(velocityX, velocityY);
                } else {
                    // The double-tap check runs only for a lift that never passed slop, using the
                    // stored primary touch-down point. With no listener set, no tap is recorded at
                    // all.
                    this.listener.onGestureEnd();
                    // check double tap
                    if (this.state == GestureState.INACTIVE)
                        checkDoubleTap(this.primaryPoint[0], this.primaryPoint[1]);
                }
            }
            // Recycling returns the tracker to the system pool, and nulling it makes the next
            // event obtain a new one.
            this.velocityTracker.recycle();
            this.velocityTracker = null;
            // reset as on cancel
            this.secondaryPointer = this.primaryPointer = -1;
            this.state = GestureState.INACTIVE;
            break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }
}
