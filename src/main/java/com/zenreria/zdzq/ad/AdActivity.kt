package com.zenreria.zdzq.ad

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout

/**
 * Base screen: sets the content from getLayoutId(), then calls initViews().
 *
 * Ad stand-in: no ad network can be had here, so the ad that applySelectedMode() would show is
 * nothing, and onPrepare() runs at once.
 */
abstract class AdActivity : Activity() {
    /**
     * The container that ads show in; the stand-in shows none there.
     */
    private var contentContainer: FrameLayout? = null

    abstract fun getLayoutId(): Int
    abstract fun initViews()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews() looks views up with findViewById, so the layout must be set first or every
        // lookup gives null.
        setContentView(getLayoutId())
        initViews()
    }

    fun setContentContainer(container: FrameLayout) {
        contentContainer = container
    }

    /**
     * Shows an ad, then calls onPrepare(); with the stand-in, onPrepare() runs at once.
     */
    fun applySelectedMode() {
        // Runs synchronously, so code after this call sees onPrepare()'s effects already applied.
        onPrepare()
    }

    /**
     * Runs the action chosen before applySelectedMode(); subclasses override it.
     */
    open fun onPrepare() {
    }
}
