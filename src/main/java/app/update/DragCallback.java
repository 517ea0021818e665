package app.update;

import android.view.View;

import androidx.customview.widget.ViewDragHelper;

/**
 * A ViewDragHelper.Callback whose calls arrive under shorter names.
 */
public abstract class DragCallback extends ViewDragHelper.Callback {
    public abstract int clampHorizontal(View view, int left);

    public abstract int clampVertical(View view, int top);

    public abstract int getHorizontalDragRange(View view);

    public abstract void onCaptured(View view, int pointerId);

    public abstract void onDragStateChanged(int state);

    public abstract void onPositionChanged(View view, int left, int top);

    public abstract void onReleased(View view, float xvel, float yvel);

    public abstract boolean tryCapture(View view, int pointerId);

    @Override
    public final int clampViewPositionHorizontal(View child, int left, int dx) { return clampHorizontal(child, left); }

    @Override
    public final int clampViewPositionVertical(View child, int top, int dy) { return clampVertical(child, top); }

    @Override
    public final int getViewHorizontalDragRange(View child) { return getHorizontalDragRange(child); }

    @Override
    public final void onViewCaptured(View capturedChild, int activePointerId) { onCaptured(capturedChild, activePointerId); }

    @Override
    public final void onViewDragStateChanged(int state) { onDragStateChanged(state); }

    @Override
    public final void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) { onPositionChanged(changedView, left, top); }

    @Override
    public final void onViewReleased(View releasedChild, float xvel, float yvel) { onReleased(releasedChild, xvel, yvel); }

    @Override
    public final boolean tryCaptureView(View child, int pointerId) { return tryCapture(child, pointerId); }
}
