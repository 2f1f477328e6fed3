// Stand-in for QMUI's QMUIWindowInsetLayout, which can't be had here: a plain FrameLayout.
package com.qmuiteam.qmui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Applies no window insets, unlike QMUI's.
 */
class QMUIWindowInsetLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
