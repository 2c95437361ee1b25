/*
 * Keeps an activity's content view above the soft keyboard by resizing it to the visible window
 * height. assistActivity creates an instance that registers a global layout listener on the first
 * child of the content frame. On each layout pass the listener compares the visible height with
 * the last one seen and, when it has changed, sets the child's height and requests a new layout.
 * The listener holds the instance, so callers keep no reference.
 */
package com.valdaria.wmsdk.auth.view

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class UtilActivity private constructor(activity: Activity) {
  private val mChildOfContent: View
  private var usableHeightPrevious = 0
  private val frameLayoutParams: FrameLayout.LayoutParams

  // Shrinks the content to the visible area when the soft keyboard covers more than a quarter of the screen.
  private fun possiblyResizeChildOfContent() {
    val usableHeightNow = computeUsableHeight()

    if (usableHeightNow != usableHeightPrevious) {
      val usableHeightSansKeyboard: Int = mChildOfContent.rootView.height
      val heightDifference = usableHeightSansKeyboard - usableHeightNow

      // With a root height of 2000 and a visible height of 1200, the difference of 800 exceeds
      // 500, so the height becomes 1200; a difference of 100 restores the full 2000.
      if (heightDifference > usableHeightSansKeyboard / 4) {
        frameLayoutParams.height = usableHeightSansKeyboard - heightDifference
      } else {
        frameLayoutParams.height = usableHeightSansKeyboard
      }

      mChildOfContent.requestLayout()

      usableHeightPrevious = usableHeightNow
    }
  }

  private fun computeUsableHeight(): Int {
    val r = Rect()

    mChildOfContent.getWindowVisibleDisplayFrame(r)

    return r.bottom - r.top
  }

  init {
    val content = activity.findViewById<FrameLayout>(android.R.id.content)
    mChildOfContent = content.getChildAt(0)

    mChildOfContent.viewTreeObserver.addOnGlobalLayoutListener { possiblyResizeChildOfContent() }

    // The content child has to carry FrameLayout params, or this cast throws.
    frameLayoutParams = mChildOfContent.layoutParams as FrameLayout.LayoutParams
  }

  companion object {
    fun assistActivity(activity: Activity) {
      UtilActivity(activity)
    }
  }
}
