/*
 * ViewDragHelper callback that lets a SwipeDismissBehavior drag a view sideways and decides on
 * release whether to dismiss it. onViewCaptured records the pointer and the starting left edge.
 * clampViewPositionHorizontal keeps the view within one width of that edge on the allowed side,
 * and onViewPositionChanged fades it with distance. onViewReleased picks the settle target and
 * posts a SettleRunnable carrying the dismiss decision. Vertical position never changes.
 */
package com.google.android.material.behavior;

import android.view.View;
import android.view.ViewParent;

import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;

public final class DismissDragCallback extends ViewDragHelper.Callback {
    public final SwipeDismissBehavior behavior;
    /**
     * INVALID_POINTER while no drag is in progress; reset on release.
     */
    public int activePointer;
    /**
     * Left edge when capture began; every bound and threshold is measured from it.
     */
    public int originalLeft;

    public DismissDragCallback(SwipeDismissBehavior swipeDismissBehavior) {
        this.behavior = swipeDismissBehavior;
        this.activePointer = ViewDragHelper.INVALID_POINTER;
    }

    @Override
    public final int clampViewPositionHorizontal(View view, int left, int dx) {
        int width;
        int i2;
        int i3;
        boolean z = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // swipe direction: 0 = start to end, 1 = end to start, otherwise both ways
        int i4 = this.behavior.swipeDirection;
        // Example with originalLeft 0 and width 300 in left-to-right layout: start-to-end allows 0
        // to 300, end-to-start -300 to 0, and both ways -300 to 300; right-to-left swaps the first
        // two.
        if (i4 == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END) {
            if (z) {
                i2 = this.originalLeft - view.getWidth();
                i3 = this.originalLeft;
            } else {
                i2 = this.originalLeft;
                width = view.getWidth();
                i3 = width + i2;
            }
        } else if (i4 != SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START) {
            i2 = this.originalLeft - view.getWidth();
            i3 = view.getWidth() + this.originalLeft;
        } else if (z) {
            i2 = this.originalLeft;
            width = view.getWidth();
            i3 = width + i2;
        } else {
            i2 = this.originalLeft - view.getWidth();
            i3 = this.originalLeft;
        }
        // Clamps the proposed left into [i2, i3], e.g. 350 becomes 300 when the range is 0 to 300.
        return Math.min(Math.max(i2, left), i3);
    }

    @Override
    public final int clampViewPositionVertical(View view, int top, int dy) {
        return view.getTop();
    }

    @Override
    public final int getViewHorizontalDragRange(View view) {
        // A nonzero range tells the drag helper the view can move horizontally.
        return view.getWidth();
    }

    @Override
    public final void onViewCaptured(View view, int activePointerId) {
        this.activePointer = activePointerId;
        this.originalLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            // Keeps the parent from taking over the gesture mid-drag.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void onViewDragStateChanged(int state) {
        this.behavior.getClass();
    }

    @Override
    public final void onViewPositionChanged(View view, int left, int top, int dx, int dy) {
        // Alpha fades between two thresholds set as fractions of the width past originalLeft.
        // Example: originalLeft 0, width 200, start 0.1 and end 0.6 give 20 and 120, so left 70
        // gives alpha 1 - 50/100 = 0.5.
        float width = ((float) this.originalLeft) + (((float) view.getWidth()) * this.behavior.alphaStartSwipeDistance);
        float width2 = ((float) this.originalLeft) + (((float) view.getWidth()) * this.behavior.alphaEndSwipeDistance);
        float f = (float) left;
        if (f <= width) {
            view.setAlpha(1.0f);
        } else if (f >= width2) {
            view.setAlpha(0.0f);
        } else {
            float f3 = 1.0f - (f - width) / (width2 - width);
            float f4 = 0.0f;
            // Keeps alpha within 0 to 1.
            if (f3 > 1.0f) {
                f4 = 1.0f;
            } else if (f3 >= 0.0f) {
                f4 = f3;
            }
            view.setAlpha(f4);
        }
    }

    @Override
    public final void onViewReleased(View view, float f, float f2) {
        int i;
        boolean z;
        this.activePointer = ViewDragHelper.INVALID_POINTER;
        int width = view.getWidth();
        SwipeDismissBehavior behavior = this.behavior;
        // f is the horizontal fling velocity; a nonzero value decides by direction alone, so even
        // a short fling dismisses if it points the allowed way. In right-to-left layout
        // start-to-end means leftward, hence the swapped sign checks.
        if (f != 0.0f) {
            boolean z3 = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            int i2 = behavior.swipeDirection;
            if (i2 == SwipeDismissBehavior.SWIPE_DIRECTION_ANY) {
                z = true;
            } else if (i2 == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END) {
                z = z3 ? f < 0.0f : f > 0.0f;
            } else if (i2 == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START) {
                z = z3 ? f > 0.0f : f < 0.0f;
            } else {
                z = false;
            }
        } else {
            int i4 = view.getLeft() - this.originalLeft;
            float f3 = (float) view.getWidth();
            behavior.getClass();
            // without a fling the view is dismissed once dragged past half its width
            z = Math.abs(i4) >= Math.round(f3 * 0.5f);
        }
        if (!z) {
            i = this.originalLeft;
        } else if (!(f < 0.0f)) {
            // A dismissal slides a full width off toward the side the view already moved to, or to
            // the left when flung left.
            i = view.getLeft() >= this.originalLeft ? this.originalLeft + width : this.originalLeft - width;
        } else {
            i = this.originalLeft - width;
        }
        // settleCapturedViewAt returns true while movement remains; the SettleRunnable is then
        // posted to run on the next animation frame.
        if (behavior.viewDragHelper.settleCapturedViewAt(i, view.getTop())) {
            SettleRunnable settleRunnable = new SettleRunnable(behavior, view, z);
            view.postOnAnimation(settleRunnable);
        }
    }

    @Override
    public final boolean tryCaptureView(View view, int pointerId) {
        int i2 = this.activePointer;
        // A pointer can capture only when none is active or the same pointer returns, and the
        // behavior must allow the view.
        return (i2 == ViewDragHelper.INVALID_POINTER || i2 == pointerId) && this.behavior.canSwipeDismissView(view);
    }
}
