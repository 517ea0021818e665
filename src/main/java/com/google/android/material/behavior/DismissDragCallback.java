package com.google.android.material.behavior;

import app.compat.ViewReflection;
import app.update.DragCallback;

import android.view.View;
import android.view.ViewParent;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.lang.reflect.Field;

/**
 * Drag callback for a swipe-dismiss behavior: the view moves only horizontally, within one view
 * width of where it was captured, fades as it goes, and on release settles either back at its
 * start or fully off to one side.
 */
public final class DismissDragCallback extends DragCallback {
    public final SwipeDismissBehavior behavior;
    public int activePointer;
    public int originalLeft;

    public DismissDragCallback(SwipeDismissBehavior swipeDismissBehavior) {
        this.behavior = swipeDismissBehavior;
        // -1 means no pointer owns the view, and tryCapture then accepts any pointer.
        this.activePointer = -1;
    }

    @Override
    public final int clampHorizontal(View view, int i) {
        int width;
        int i2;
        int i3;
        Field field = ViewReflection.cachedField;
        // Layout direction 1 is right-to-left, which mirrors the meaning of directions 0 and 1
        // below.
        boolean z = view.getLayoutDirection() == 1;
        // swipe direction: 0 = start to end, 1 = end to start, otherwise both ways
        int i4 = this.behavior.swipeDirection;
        // Example with originalLeft 100 and width 300: direction 0 in left-to-right allows [100,
        // 400], in right-to-left [-200, 100]; any other value allows [-200, 400].
        if (i4 == 0) {
            if (z) {
                i2 = this.originalLeft - view.getWidth();
                i3 = this.originalLeft;
            } else {
                i2 = this.originalLeft;
                width = view.getWidth();
                i3 = width + i2;
            }
        } else if (i4 != 1) {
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
        return Math.min(Math.max(i2, i), i3);
    }

    @Override
    public final int clampVertical(View view, int i) {
        // Returning the current top pins the view vertically.
        return view.getTop();
    }

    @Override
    public final int getHorizontalDragRange(View view) {
        return view.getWidth();
    }

    @Override
    public final void onCaptured(View view, int i) {
        this.activePointer = i;
        // Every clamp range, fade threshold and settle target is measured from this left edge.
        this.originalLeft = view.getLeft();
        ViewParent parent = view.getParent();
        if (parent != null) {
            // Keeps ancestors from intercepting the rest of the gesture.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public final void onDragStateChanged(int i) {
        this.behavior.getClass();
    }

    @Override
    public final void onPositionChanged(View view, int i, int i2) {
        // Fading is measured rightward only, so positions at or left of the start stay fully
        // opaque. Example: originalLeft 0, width 200, fractions 0.1 and 0.6 give opaque up to 20,
        // transparent from 120, alpha 0.5 at 70.
        float width = ((float) this.originalLeft) + (((float) view.getWidth()) * this.behavior.alphaStartSwipeDistance);
        float width2 = ((float) this.originalLeft) + (((float) view.getWidth()) * this.behavior.alphaEndSwipeDistance);
        float f = (float) i;
        if (f <= width) {
            view.setAlpha(1.0f);
        } else if (f >= width2) {
            view.setAlpha(0.0f);
        } else {
            float f3 = 1.0f - (f - width) / (width2 - width);
            float f4 = 0.0f;
            if (f3 > 1.0f) {
                f4 = 1.0f;
            } else if (f3 >= 0.0f) {
                f4 = f3;
            }
            view.setAlpha(f4);
        }
    }

    @Override
    public final void onReleased(View view, float f, float f2) {
        int i;
        boolean z;
        // Releasing frees the view for capture by any pointer.
        this.activePointer = -1;
        int width = view.getWidth();
        SwipeDismissBehavior behavior = this.behavior;
        // On a fling, direction 2 dismisses at any nonzero velocity, 0 and 1 only when the
        // velocity points their way (mirrored in right-to-left), and other values never dismiss.
        if (f != 0.0f) {
            Field field = ViewReflection.cachedField;
            boolean z3 = view.getLayoutDirection() == 1;
            int i2 = behavior.swipeDirection;
            if (i2 == 2) {
                z = true;
            } else if (i2 == 0) {
                z = z3 ? f < 0.0f : f > 0.0f;
            } else if (i2 == 1) {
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
            i = view.getLeft() >= this.originalLeft ? this.originalLeft + width : this.originalLeft - width;
        } else {
            i = this.originalLeft - width;
        }
        // Settling continues over several frames, so the runnable is posted to keep stepping it
        // and carries whether this was a dismissal.
        if (behavior.viewDragHelper.settleCapturedViewAt(i, view.getTop())) {
            SettleRunnable settleRunnable = new SettleRunnable(behavior, view, z);
            Field field = ViewReflection.cachedField;
            view.postOnAnimation(settleRunnable);
        }
    }

    @Override
    public final boolean tryCapture(View view, int i) {
        int i2 = this.activePointer;
        // Another pointer cannot capture the view while one already owns it.
        return (i2 == -1 || i2 == i) && this.behavior.canSwipeDismissView(view);
    }
}
