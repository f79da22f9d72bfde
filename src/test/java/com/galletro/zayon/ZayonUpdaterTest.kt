/*
 * Runs the updater against a local HttpServer that serves the version JSON, with status and body
 * taken from fields, and the body APK for /zayon.apk. start resets checked, points versionUrl at
 * the server, builds MainActivity, whose setup begins the check, and settles so any dialog is
 * showing. requests counts version fetches only.
 */
package com.galletro.zayon

import android.app.AlertDialog.BUTTON_NEGATIVE
import android.app.AlertDialog.BUTTON_POSITIVE
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ZayonUpdaterTest {
    private var requests = 0
    private var status = 200
    /**
     * %d becomes the server's port when answering, so the url points back to this server.
     */
    private var version = """{"versionCode": 5, "url": "http://127.0.0.1:%d/zayon.apk"}"""
    /**
     * Port 0 lets the system pick a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            val apk = it.requestURI.path == "/zayon.apk"
            if (!apk) requests++
            val body = (if (apk) "APK" else version.format(address.port)).toByteArray()
            // The APK is always sent with 200; status applies only to the version file, so 201
            // sends a valid body that fetch rejects.
            it.sendResponseHeaders(if (apk) 200 else status, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        ZayonUpdater.checked = false
        ZayonUpdater.versionUrl = "http://127.0.0.1:${server.address.port}/version.json"
    }.setup().get().also { settle() }

    @Test
    fun newerVersionIsDownloadedAndInstalledOnNow() {
        val activity = start()
        val dialog = getLatestAlertDialog()
        val texts = listOf(shadowOf(dialog).title, shadowOf(dialog).message) +
            listOf(BUTTON_POSITIVE, BUTTON_NEGATIVE).map { dialog.getButton(it).text }
        assertEquals(listOf(R.string.update_title, R.string.update_message, R.string.update_now, R.string.update_later)
            .map { activity.getString(it) }, texts)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(activity.getString(R.string.update_downloading), ShadowToast.getTextOfLatestToast())
        assertEquals("APK", File(activity.cacheDir, "updates/zayon.apk").readText())
        val install = shadowOf(activity).nextStartedActivity
        // The authority is the application id plus .fileprovider, and the path is the updates
        // folder in the cache.
        assertEquals("content://com.galletro.zayon.fileprovider/updates/zayon.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun laterDownloadsNothingAndNoSecondCheckRuns() {
        val activity = start()
        getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        // checked stays true, so this call fetches nothing and requests stays 1.
        ZayonUpdater.checkOnce(activity)
        settle()
        assertFalse(getLatestAlertDialog().isShowing)
        assertFalse(File(activity.cacheDir, "updates/zayon.apk").exists())
        assertEquals(1, requests)
    }

    @Test
    fun noDialogForSameVersionBadAnswerOrNoServer() {
        // A lower code, malformed JSON and a 201 answer each reach the server but show nothing.
        for ((code, answer) in listOf(200 to """{"versionCode": 4, "url": "x"}""", 200 to "{versionCode", 201 to version)) {
            status = code
            version = answer
            start()
        }
        // With the server stopped the fetch fails to connect, so no request is counted.
        server.stop(0)
        start()
        assertEquals(3, requests)
        assertNull(getLatestAlertDialog())
    }
}
