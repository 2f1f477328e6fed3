package com.zenreria.zdzq

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app with Robolectric as its host, as a launcher would, and prints each TextView's id
 * and text. Not a test: run it alone with `mvn test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails here when the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Throws ClassCastException if the launch component is not an Activity.
        val screen = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start and resume, so the views are inflated before the walk.
        show(Robolectric.buildActivity(screen, launch).setup().get().window.decorView)
    }

    private fun show(view: View) {
        if (view is TextView) {
            // Views without an id print "-", because getResourceEntryName cannot resolve NO_ID.
            println("${if (view.id == View.NO_ID) "-" else view.resources.getResourceEntryName(view.id)}: ${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
