package com.galletro.zayon

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

fun webViewOf(activity: Activity) =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

// Runs the UI thread, waits for the updater's network work, then runs what that posted.
fun settle() {
    shadowOf(Looper.getMainLooper()).idle()
    ZayonUpdater.worker.submit {}.get()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The host's part for README's start command, not a test: starts MainActivity and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println("WebView loads: " + shadowOf(webViewOf(activity)).lastLoadedUrl)
        ShadowAlertDialog.getLatestAlertDialog()?.let { println("Dialog: ${shadowOf(it).title}: ${shadowOf(it).message}") }
    }
}
