/*
 * Moves the overlay sideways as a ValueAnimator runs, writing each animated Int into the window
 * params' x and having the service re-apply the layout.
 */
package app.overlay2

import android.animation.ValueAnimator
import android.view.WindowManager
import com.prirerel.mobile.quyou.QyOverlayService

class OverlayPositionListener(
    val layoutParams: WindowManager.LayoutParams,
    val service: QyOverlayService
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val x = animation.animatedValue as Int
        layoutParams.x = x
        service.updateLayout()
    }
}
