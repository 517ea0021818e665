/*
 * Checks DismissDragCallback, the ViewDragHelper callback that SwipeDismissBehavior uses, on a
 * 200x100 child laid out in a FrameLayout. setUp lays the view out, gives the behavior a
 * ViewDragHelper driven by this callback, and records each onDismiss. swipe feeds down, move and
 * end events through that helper and then idles the looper so any settle finishes. The tests cover
 * horizontal clamping by swipe direction and layout direction, alpha fading, and whether a release
 * dismisses or snaps back.
 */
package com.google.android.material.behavior

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DismissDragCallbackTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val child = View(activity)
    private val behavior = SwipeDismissBehavior<View>()
    private val callback = DismissDragCallback(behavior)
    private val dismissed = mutableListOf<View>()

    @Before
    fun setUp() {
        val parent = FrameLayout(activity).apply { addView(child, FrameLayout.LayoutParams(200, 100)) }
        activity.setContentView(parent)
        // Idling runs layout, so the child has its 200 px width before any clamping or swiping.
        shadowOf(Looper.getMainLooper()).idle()
        behavior.viewDragHelper = ViewDragHelper.create(parent, callback)
        behavior.setListener(object : SwipeDismissBehavior.OnDismissListener {
            override fun onDismiss(view: View) { dismissed += view }
            override fun onDragStateChanged(state: Int) {}
        })
    }

    // A finger on the view moves dx in the given time, then lifts (a cancel releases without a fling).
    private fun swipe(dx: Int, millis: Long, end: Int = MotionEvent.ACTION_UP) {
        val t = SystemClock.uptimeMillis()
        // The finger goes down at x 50 and moves and ends at 50+dx. Speed comes from dx over
        // millis: 80 px in 1000 ms is slow, while 40 px in 10 ms counts as a fling.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 50, MotionEvent.ACTION_MOVE to 50 + dx, end to 50 + dx)) {
            val time = if (action == MotionEvent.ACTION_DOWN) t else t + millis
            behavior.viewDragHelper.processTouchEvent(MotionEvent.obtain(t, time, action, x.toFloat(), 50f, 0))
        }
        // One second lets the settle animation end, which is when a dismissal is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun range(direction: Int): List<Int> {
        behavior.setSwipeDirection(direction)
        // Clamping -500 and 500 gives the lowest and highest left the current direction allows for
        // the 200 px child.
        return listOf(-500, 500).map { callback.clampViewPositionHorizontal(child, it, 0) }
    }

    @Test
    fun clampsByDirectionAndFadesRightward() {
        callback.onViewCaptured(child, 0)
        // With a view already captured, a new capture under pointer 1 is refused.
        assertFalse(callback.tryCaptureView(child, 1))
        assertEquals(listOf(0, 200), range(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END))
        assertEquals(listOf(-200, 0), range(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START))
        assertEquals(listOf(-200, 200), range(SwipeDismissBehavior.SWIPE_DIRECTION_ANY))
        // layoutDirection takes effect only when the app declares RTL support. In RTL,
        // START_TO_END means moving left.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_SUPPORTS_RTL
        child.layoutDirection = View.LAYOUT_DIRECTION_RTL
        assertEquals(listOf(-200, 0), range(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END))
        assertEquals(listOf(0, 200), range(SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START))
        assertEquals(child.top, callback.clampViewPositionVertical(child, 40, 40))
        // The fractions are of the 200 px width, so fading starts at 20 px and ends at 120 px. At
        // left 70, alpha is 1-(70-20)/(120-20), which is 0.5.
        behavior.setStartAlphaSwipeDistance(0.1f)
        behavior.setEndAlphaSwipeDistance(0.6f)
        for ((left, alpha) in listOf(-50 to 1f, 20 to 1f, 70 to 0.5f, 120 to 0f)) {
            callback.onViewPositionChanged(child, left, 0, 0, 0)
            assertEquals(alpha, child.alpha, 0.001f)
        }
    }

    @Test
    fun releaseWithoutFlingDismissesPastHalfTheWidth() {
        // A cancel releases with no velocity. 80 px is under half the width, so the view snaps
        // back to 0. -120 px is past half, so the view goes to -200 and is dismissed.
        swipe(80, 1000, MotionEvent.ACTION_CANCEL)
        assertEquals(0, child.left)
        assertTrue(dismissed.isEmpty())
        swipe(-120, 1000, MotionEvent.ACTION_CANCEL)
        assertEquals(-200, child.left)
        assertEquals(listOf(child), dismissed)
    }

    @Test
    fun flingDismissesOnlyTheWayOfTheSwipeDirection() {
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
        // A fast leftward fling against START_TO_END snaps back. A rightward fling dismisses even
        // though it covers only 40 px.
        swipe(-40, 10)
        assertEquals(0, child.left)
        swipe(40, 10)
        assertEquals(200, child.left)
        assertEquals(listOf(child), dismissed)
    }
}
