/*
 * Robolectric tests of MainActivity's WebView: start page and settings, which links stay in the
 * WebView and which go to other apps, reloading on resume, the offline error page, the file
 * chooser, back navigation, restoring on recreate and flushing cookies on pause. Each test builds
 * its own activity through controller, with the update check switched off. request fakes a
 * WebResourceRequest, and open passes it to the WebView's client, returning true when the activity
 * took over the load.
 */
package com.galletro.zayon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class, ShadowFlushCountingCookieManager::class])
class MainActivityTest {
    private val startUrl = "https://platform.example/ar/zayon"
    /**
     * also runs before setup, so checked is already true when setup starts the update check, and
     * no fetch or dialog follows.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).also { ZayonUpdater.checked = true }.setup()
    private val activity get() = controller.get()
    private val web get() = webViewOf(activity)

    /**
     * The proxy answers getUrl with the parsed url and every other call with mainFrame, which
     * covers isForMainFrame.
     */
    private fun request(url: String, mainFrame: Boolean = true) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "getUrl") Uri.parse(url) else mainFrame } as WebResourceRequest

    private fun open(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request(url))

    @Test
    fun launchShowsStartPageWithJavaScriptStorageAndCookies() {
        assertEquals(R.style.Theme_Zayon, shadowOf(activity).callGetThemeResId())
        assertEquals(startUrl, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test
    fun platformLinksStayAndOthersGoToAnApp() {
        assertFalse(open("https://m.platform.example/x"))
        // An http link on the host is taken over but reloaded in the WebView as https, with no app
        // started.
        assertTrue(open("http://platform.example/x"))
        assertEquals("https://platform.example/x", shadowOf(web).lastLoadedUrl)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(open("https://xplatform.example/"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://xplatform.example/"), intent.action to intent.data)
        assertNull(ShadowToast.getLatestToast())
        open("https://pay.mega-pay.cc/")
        assertEquals(activity.getString(R.string.payment_opened_in_browser), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resumeReloadsOnlyAfterAnAppTookALink() {
        // checkActivities(true) makes a start with no matching app fail, so the link below reaches
        // no app: no toast and, on resume, no reload; with checking off, tel:1 counts as taken,
        // and the next resume reloads once.
        controller.pause().resume()
        shadowOf(activity.application).checkActivities(true)
        assertTrue(open("https://mega-pay.cc/"))
        assertNull(ShadowToast.getLatestToast())
        controller.pause().resume()
        assertEquals(0, shadowOf(web).reloadInvocations)
        shadowOf(activity.application).checkActivities(false)
        open("tel:1")
        controller.pause().resume()
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun mainFrameErrorShowsOfflinePageWithSafeRetry() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = ""
        }
        val client = shadowOf(web).webViewClient
        // An error on a subresource, not the main frame, leaves the page as it is.
        client.onReceivedError(web, request("https://platform.example/a.js", false), error)
        assertNull(shadowOf(web).lastLoadDataWithBaseURL)
        // The retry url goes into script with & escaped; an http url or one holding a quote falls
        // back to the start url.
        for ((failed, retry) in listOf(
            "https://platform.example/a?b&c" to "https://platform.example/a?b&amp;c",
            "http://platform.example/a" to startUrl,
            "https://platform.example/a'b" to startUrl,
        )) {
            client.onReceivedError(web, request(failed), error)
            assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("location.replace('$retry')"))
        }
    }

    @Test
    fun fileChooserHandsBackPickedImageOrNull() {
        val answers = mutableListOf<List<Uri>?>()
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val choose = { shadowOf(web).webChromeClient.onShowFileChooser(web, { answers += it?.toList() }, params) }
        // A second chooser while one is pending answers the first callback with null, hence the
        // leading null in answers.
        assertTrue(choose() && choose())
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(activity.getString(R.string.choose_image), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val image = Uri.parse("content://media/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(image))
        // With no picker app able to start, the chooser returns false and its callback gets null.
        shadowOf(activity.application).checkActivities(true)
        assertFalse(choose())
        assertEquals(listOf(null, listOf(image), null), answers)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreateRestoresPageInsteadOfStartUrl() {
        shadowOf(web).pushEntryToHistory("https://platform.example/a")
        // Saved state brings back the WebView history, so the start url is not loaded again.
        controller.recreate()
        assertEquals("https://platform.example/a", web.url)
        assertNotEquals(startUrl, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun pauseFlushesCookies() {
        // The counter is shared across tests, so compare against its value before pausing.
        val flushes = ShadowFlushCountingCookieManager.flushes
        controller.pause()
        assertEquals(flushes + 1, ShadowFlushCountingCookieManager.flushes)
    }
}
