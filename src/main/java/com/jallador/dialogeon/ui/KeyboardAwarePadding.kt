/*
 * Pads a root view so its content clears the system bars and the on-screen keyboard, plus a fixed
 * base margin. Window insets supply the system-bar sizes, and a global layout listener estimates
 * the keyboard height from the visible display frame. Both sources call applyPadding. attach
 * installs both listeners and detach removes them.
 */
package com.jallador.dialogeon.ui

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.roundToInt

class KeyboardAwarePadding(
  private val root: View,
  private val basePaddingDp: Float = 18f,
  private val onPaddingApplied: (() -> Unit)? = null
) {

  private val density = root.resources.displayMetrics.density
  private val basePadPx = (basePaddingDp * density).roundToInt()
  /**
   * A bottom gap smaller than 80dp is treated as no keyboard; at a density of 2.75 that is 220px.
   */
  private val keyboardMinPx = (80f * density).roundToInt()

  private val rect = Rect()
  private var sysLeft = 0
  private var sysTop = 0
  private var sysRight = 0
  private var sysBottom = 0
  private var imeBottom = 0

  private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    val v = root.rootView
    val height = v.height
    if (height <= 0) return@OnGlobalLayoutListener

    v.getWindowVisibleDisplayFrame(rect)
    // The keyboard gap is the root view height below the visible frame. For example, a height of
    // 2400 with a frame bottom of 1500 gives 900, which is above the threshold, so imeBottom
    // becomes 900.
    val bottomInset = (height - rect.bottom).coerceAtLeast(0)
    val newImeBottom = if (bottomInset >= keyboardMinPx) bottomInset else 0

    // Padding is reapplied only on a change, because this listener fires on every layout pass.
    if (newImeBottom != imeBottom) {
      imeBottom = newImeBottom
      applyPadding()
    }
  }

  private val insetsListener = OnApplyWindowInsetsListener { _, insets ->
    sysLeft = insets.systemWindowInsetLeft
    sysTop = insets.systemWindowInsetTop
    sysRight = insets.systemWindowInsetRight
    sysBottom = insets.systemWindowInsetBottom
    applyPadding()
    insets
  }

  fun attach() {
    ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener)
    root.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    // Posting defers the request to the view's queue, so the listener set above receives an inset
    // pass.
    root.post { ViewCompat.requestApplyInsets(root) }
  }

  fun detach() {
    ViewCompat.setOnApplyWindowInsetsListener(root, null)
    root.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
  }

  private fun applyPadding() {
    // The keyboard gap is measured from the bottom of the root, so it already covers the
    // navigation bar, and the max avoids counting it twice. For example, sysBottom 126, imeBottom
    // 900 and base 50 give 950.
    val bottomInset = max(sysBottom, imeBottom)

    root.setPadding(
      sysLeft + basePadPx,
      sysTop + basePadPx,
      sysRight + basePadPx,
      basePadPx + bottomInset
    )

    onPaddingApplied?.invoke()
  }
}
