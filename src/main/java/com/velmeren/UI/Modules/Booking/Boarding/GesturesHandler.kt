/*
 * Turns raw touch events on a view into a scroll origin that is locked to one axis per gesture and
 * snapped horizontally to column boundaries. The owner passes each touch to onTouchEvent, which
 * feeds a GestureDetectorCompat whose listener moves currentOrigin for drags and starts
 * OverScroller flings. The owner must also call computeScroll on each animation frame so that
 * fling and snap animations reach currentOrigin. The two direction fields are shared state: a drag
 * sets the axis, a fling inherits it, and goToNearestOrigin resets both to NONE.
 */
package com.velmeren.UI.Modules.Booking.Boarding

import android.content.Context
import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import kotlin.math.ceil
import kotlin.math.floor

class GesturesHandler(
    context: Context,
    val view: View,
    val columnWidth: Float,
    val scrollLimitsProvider: ScrollLimitsProvider
) {
    /**
     * Runs both flings and snap animations, and goToNearestOrigin stops whatever it is running
     * before it starts a snap.
     */
    private val scroller = OverScroller(context, FastOutLinearInInterpolator())
    var doubleTapListener: DoubleTapListener? = null
    /**
     * This is not NONE only from the start of a fling until the next snap, and computeScroll and
     * onTouchEvent use it to tell whether the scroller is driving the origin.
     */
    private var currentFlingDirection = Direction.NONE
    private var currentScrollDirection = Direction.NONE
    var singleTapListener: SingleTapListener? = null
    val verticalFlingEnabled = true
    val horizontalFlingEnabled = true
    private val xScrollingSpeed = 1f
    /**
     * computeScroll ends a fling early and snaps once the scroller velocity is at or below this
     * value.
     */
    private val minimumFlingVelocity: Int = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    /**
     * This is the reverse movement needed in one onScroll step before a horizontal drag may flip
     * between LEFT and RIGHT.
     */
    private val scaledTouchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * The scroll offset in pixels, moved by drags and rewritten by computeScroll while the
     * scroller runs.
     */
    val currentOrigin = PointF(0f, 0f)
    val gestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            return e?.let { singleTapListener?.onSingleTap(it.x, it.y) } ?: false
        }

        // A new touch snaps an unaligned origin to a column, which also stops a running scroller,
        // and it resets both directions so the next drag picks its own axis. Returning true lets
        // the detector deliver the later events of the gesture.
        override fun onDown(e: MotionEvent): Boolean {
            goToNearestOrigin()

            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (currentFlingDirection == Direction.LEFT && !horizontalFlingEnabled
                || currentFlingDirection == Direction.RIGHT && !horizontalFlingEnabled
                || currentFlingDirection == Direction.VERTICAL && !verticalFlingEnabled
            ) {
                return true
            }

            scroller.forceFinished(true)
            // The fling follows the axis chosen by the drag, so a drag still in NONE starts no
            // fling. Horizontal flings are bounded only in x and vertical flings only in y.
            currentFlingDirection = currentScrollDirection
            when (currentFlingDirection) {
                Direction.LEFT, Direction.RIGHT -> scroller.fling(
                    currentOrigin.x.toInt(),
                    currentOrigin.y.toInt(),
                    (velocityX * xScrollingSpeed).toInt(),
                    0,
                    scrollLimitsProvider.xMinLimit.toInt(),
                    scrollLimitsProvider.xMaxLimit.toInt(),
                    Int.MIN_VALUE,
                    Int.MAX_VALUE
                )
                Direction.VERTICAL -> scroller.fling(
                    currentOrigin.x.toInt(),
                    currentOrigin.y.toInt(),
                    0,
                    velocityY.toInt(),
                    Int.MIN_VALUE,
                    Int.MAX_VALUE,
                    scrollLimitsProvider.yMinLimit.toInt(),
                    scrollLimitsProvider.yMaxLimit.toInt()
                )
                else -> {}
            }

            ViewCompat.postInvalidateOnAnimation(view)

            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The first scroll event of a gesture picks the axis from the larger distance, and
            // VERTICAL then stays until reset. LEFT and RIGHT swap only when one step moves back
            // by more than the touch slop; for example, with a slop of 8, a step with distanceX
            // -10 turns LEFT into RIGHT.
            when (currentScrollDirection) {
                Direction.NONE -> {
                    currentScrollDirection = if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        if (distanceX > 0) Direction.LEFT else Direction.RIGHT
                    } else {
                        Direction.VERTICAL
                    }
                }
                Direction.LEFT -> if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (distanceX < -scaledTouchSlop) {
                        currentScrollDirection = Direction.RIGHT
                    }
                }
                Direction.RIGHT -> if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (distanceX > scaledTouchSlop) {
                        currentScrollDirection = Direction.LEFT
                    }
                }
                else -> {}
            }

            when (currentScrollDirection) {
                Direction.LEFT, Direction.RIGHT -> {
                    // The distances are the previous minus the current position, so subtracting
                    // them moves the origin with the finger.
                    currentOrigin.x -= distanceX * xScrollingSpeed
                    ViewCompat.postInvalidateOnAnimation(view)
                }
                Direction.VERTICAL -> {
                    currentOrigin.y -= distanceY
                    ViewCompat.postInvalidateOnAnimation(view)
                }
                else -> {}
            }

            // Only the active axis is clamped, and the clamp runs after the move, so a drag step
            // never leaves the origin outside that axis's limits.
            if (currentScrollDirection == Direction.LEFT || currentScrollDirection == Direction.RIGHT) {
                val minX = scrollLimitsProvider.xMinLimit
                val maxX = scrollLimitsProvider.xMaxLimit

                if (currentOrigin.x > maxX) {
                    currentOrigin.x = maxX
                } else if (currentOrigin.x < minX) {
                    currentOrigin.x = minX
                }
            }

            if (currentScrollDirection == Direction.VERTICAL) {
                val minY = scrollLimitsProvider.yMinLimit
                val maxY = scrollLimitsProvider.yMaxLimit

                if (currentOrigin.y > maxY) {
                    currentOrigin.y = maxY
                } else if (currentOrigin.y < minY) {
                    currentOrigin.y = minY
                }
            }

            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            return e?.let { doubleTapListener?.onDoubleTap(it.x, it.y) } ?: false
        }
    }
    private val gestureDetector = GestureDetectorCompat(context, gestureListener)

    fun resetOrigin() {
        currentOrigin.x = 0f
        currentOrigin.y = 0f
    }

    fun onTouchEvent(event: MotionEvent?): Boolean {
        return event?.let {
            val result = gestureDetector.onTouchEvent(it)
            // A plain release after a horizontal drag snaps to a column here, while a running
            // fling leaves the snap to computeScroll. In both cases the scroll direction is
            // cleared for the next gesture.
            if (it.action == MotionEvent.ACTION_UP && currentFlingDirection == Direction.NONE) {
                if (currentScrollDirection == Direction.RIGHT || currentScrollDirection == Direction.LEFT) {
                    goToNearestOrigin()
                }

                currentScrollDirection = Direction.NONE
            }

            result
        } ?: false
    }

    /**
     * Copies the scroller's progress into currentOrigin. A fling that has ended, or has slowed to
     * the minimum fling velocity, is finished by a snap, while a snap animation, which runs with
     * the fling direction already NONE, simply plays out.
     */
    fun computeScroll() {
        if (scroller.isFinished) {
            if (currentFlingDirection != Direction.NONE) {
                goToNearestOrigin()
            }
        } else {
            if (currentFlingDirection != Direction.NONE && forceFinishScroll()) {
                goToNearestOrigin()
            } else if (scroller.computeScrollOffset()) {
                currentOrigin.y = scroller.currY.toFloat()
                currentOrigin.x = scroller.currX.toFloat()
                ViewCompat.postInvalidateOnAnimation(view)
            }
        }
    }

    /**
     * Snaps the horizontal origin to a column boundary
     */
    private fun goToNearestOrigin() {
        // Example with columnWidth 100 and origin.x -250: a LEFT drag floors -2.5 to -3, which
        // gives nearestOrigin 50 and a scroll of -50 to -300. A RIGHT drag ceils it to -2, which
        // gives -50 and a scroll to -200. After a fling, or with no direction, rounding picks the
        // nearest column.
        var leftDays = currentOrigin.x.toDouble() / columnWidth.toDouble()

        if (currentFlingDirection != Direction.NONE) {
            // snap to nearest day
            leftDays = Math.round(leftDays).toDouble()
        } else if (currentScrollDirection == Direction.LEFT) {
            // snap to last day
            leftDays = floor(leftDays)
        } else if (currentScrollDirection == Direction.RIGHT) {
            // snap to next day
            leftDays = ceil(leftDays)
        } else {
            // snap to nearest day
            leftDays = Math.round(leftDays).toDouble()
        }

        val nearestOrigin = (currentOrigin.x - leftDays * columnWidth).toInt()

        if (nearestOrigin != 0) {
            // Stop current animator
            scroller.forceFinished(true)

            // The snap runs only if its target lies strictly inside the x limits. Otherwise the
            // scroller stays stopped and the origin is left where it is.
            if (currentOrigin.x - nearestOrigin < scrollLimitsProvider.xMaxLimit &&
                currentOrigin.x - nearestOrigin > scrollLimitsProvider.xMinLimit) {
                // Snap to date
                scroller.startScroll(currentOrigin.x.toInt(), currentOrigin.y.toInt(), -nearestOrigin, 0)
                ViewCompat.postInvalidateOnAnimation(view)
            }
        }

        // Reset scrolling and fling direction
        currentFlingDirection = Direction.NONE
        currentScrollDirection = currentFlingDirection
    }

    private fun forceFinishScroll(): Boolean =
        scroller.currVelocity <= minimumFlingVelocity

    internal enum class Direction {
        NONE, LEFT, RIGHT, VERTICAL
    }

    interface SingleTapListener {
        fun onSingleTap(x: Float, y: Float): Boolean
    }

    interface DoubleTapListener {
        fun onDoubleTap(x: Float, y: Float): Boolean
    }

    /**
     * The limits are read from the provider at every use, so they may change between events.
     */
    interface ScrollLimitsProvider {
        val xMinLimit: Float
        val xMaxLimit: Float
        val yMinLimit: Float
        val yMaxLimit: Float
    }
}
