package com.galvevio.ap1775567649.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * FrameLayout that intercepts horizontal swipes starting in screen edge zones
 * and forwards the intercepted gesture to a SwipeListener.
 */
public class AppressSwipeInterceptLayout extends FrameLayout {

    public static final int EDGE_LEFT  = 0;
    public static final int EDGE_RIGHT = 1;
    public static final int EDGE_BOTH  = 2;

    public interface SwipeListener {
        /**
         * Receives touch events of an intercepted swipe.
         * @return whether the event was consumed.
         */
        boolean onSwipeEvent(MotionEvent event);
    }

    public interface InterceptGuard {
        /**
         * Return false to block this edge's intercept.
         * @param edge EDGE_LEFT or EDGE_RIGHT
         */
        boolean shouldAllowIntercept(int edge);
    }

    private SwipeListener swipeListener;
    private InterceptGuard interceptGuard;
    private float edgeFraction = 0.20f;   // fraction of the width treated as an edge zone
    private int edgeSide = EDGE_LEFT;
    private int activeEdge = EDGE_LEFT;   // which edge is being tracked
    private float downX = 0f;
    private float downY = 0f;
    private boolean tracking = false;
    private boolean decided = false;
    private boolean intercepting = false;

    private final float touchSlop;

    public AppressSwipeInterceptLayout(Context context) {
        super(context);
        // The touch slop is in pixels and already scaled for screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        this.swipeListener = listener;
    }

    public void setInterceptGuard(InterceptGuard guard) {
        this.interceptGuard = guard;
    }

    /**
     * The value is clamped to 0..1. At 0 no touch can start tracking; at 1 the whole width counts
     * as an edge zone.
     */
    public void setEdgeFraction(float fraction) {
        this.edgeFraction = Math.max(0f, Math.min(1f, fraction));
    }

    public void setEdgeSide(int side) {
        // Unknown values fall back to the left edge
        this.edgeSide = (side == EDGE_RIGHT || side == EDGE_BOTH) ? side : EDGE_LEFT;
    }

    public int getActiveEdge() {
        return activeEdge;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't intercept if no listener: default handling
        if (swipeListener == null) {
            return super.onInterceptTouchEvent(ev);
        }

        // Only DOWN and MOVE are handled. UP and CANCEL leave the flags unchanged until the next
        // DOWN resets them.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = ev.getX();
                downY = ev.getY();
                if (edgeSide == EDGE_BOTH) {
                    // With width 1000 and fraction 0.2, the left zone is x < 200 and the right
                    // zone is x > 800. Above 0.5 the zones overlap, and the right edge wins.
                    boolean hitLeft = downX < (getWidth() * edgeFraction);
                    boolean hitRight = downX > (getWidth() * (1f - edgeFraction));
                    tracking = hitLeft || hitRight;
                    activeEdge = hitRight ? EDGE_RIGHT : EDGE_LEFT;
                } else if (edgeSide == EDGE_RIGHT) {
                    tracking = downX > (getWidth() * (1f - edgeFraction));
                    activeEdge = EDGE_RIGHT;
                } else {
                    // EDGE_LEFT (default: left edge)
                    tracking = downX < (getWidth() * edgeFraction);
                    activeEdge = EDGE_LEFT;
                }
                // Let the guard block this edge
                if (tracking && interceptGuard != null && !interceptGuard.shouldAllowIntercept(activeEdge)) {
                    tracking = false;
                    // Marking the gesture as decided makes MOVE ignore the rest of this gesture.
                    decided = true;
                    intercepting = false;
                    break;
                }
                decided = false;
                intercepting = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!tracking || decided) break;

                float dx = ev.getX() - downX;
                float dy = Math.abs(ev.getY() - downY);

                // The decision is made once, on the first move past the slop on either axis. It
                // stays fixed for the whole gesture.
                if (Math.abs(dx) > touchSlop || dy > touchSlop) {
                    decided = true;
                    // For right edge, swipe direction is negative (leftward)
                    boolean validDirection = (activeEdge == EDGE_RIGHT) ? (dx < 0) : (dx > 0);
                    // The swipe must point away from its edge and be more horizontal than
                    // vertical. For example, dx=30 and dy=10 from the left edge intercepts. A
                    // gesture that is vertical first is never taken over later.
                    intercepting = validDirection && Math.abs(dx) > dy;
                }
                break;
            }
        }

        // Returning true takes the rest of the gesture away from the children, and later events
        // arrive at onTouchEvent.
        return intercepting;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When no child takes an edge touch, the rest of the gesture comes here without passing
        // onInterceptTouchEvent, so the swipe is kept and decided here.
        if (swipeListener != null && tracking && !intercepting) {
            onInterceptTouchEvent(event);
            if (!decided) return true;
        }
        // Touches that reach this layout without an intercept get the default FrameLayout
        // handling.
        if (swipeListener == null || !intercepting) {
            return super.onTouchEvent(event);
        }

        return swipeListener.onSwipeEvent(event);
    }
}
