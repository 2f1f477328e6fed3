// Stand-in for QMUI's QMUIAlphaImageButton, which can't be had here: a plain ImageButton.
package com.qmuiteam.qmui.alpha

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton

/**
 * Does not fade when pressed or disabled, unlike QMUI's.
 */
class QMUIAlphaImageButton(context: Context, attrs: AttributeSet?) : ImageButton(context, attrs)
