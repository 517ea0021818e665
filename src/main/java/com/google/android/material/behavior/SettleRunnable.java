package com.google.android.material.behavior;

import android.view.View;

/**
 * Steps a swipe-dismiss settle once per animation frame until it ends; at the end of a dismissal
 * it tells the behavior's OnDismissListener. It sits in material's package because it reads the
 * behavior's viewDragHelper and listener, which material keeps package-private.
 */
public final class SettleRunnable implements Runnable {
    private final SwipeDismissBehavior behavior;
    private final View view;
    private final boolean dismiss;

    public SettleRunnable(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        this.behavior = behavior;
        this.view = view;
        this.dismiss = dismiss;
    }

    @Override
    public void run() {
        if (behavior.viewDragHelper.continueSettling(true)) {
            view.postOnAnimation(this);
        } else if (dismiss && behavior.listener != null) {
            behavior.listener.onDismiss(view);
        }
    }
}
