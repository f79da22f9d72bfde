/*
 * Hosts the platform's web app in one full-screen WebView. Links to platform hosts stay inside it,
 * and everything else is handed to external apps. onCreate builds the dark root layout and
 * configures the WebView with two inner clients, then either restores saved state or loads the
 * start page. When the web client hands a link off, it sets reloadOnResume, and onResume uses that
 * flag once to refresh a platform page. Main-frame load errors show an inline offline page.
 * File-chooser requests are parked in pendingFileChooser until the activity-result launcher
 * answers and clears them.
 */
package com.galletro.zayon

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {

    /**
     * START_URL is the first page loaded, the fallback retry target and the base URL of the
     * offline page.
     */
    private companion object {
        const val START_URL = "https://platform.example/ar/zayon"
    }

    private lateinit var webView: WebView
    /**
     * Holds the page's file-chooser callback between onShowFileChooser and the activity result.
     * Only one is outstanding at a time.
     */
    private var pendingFileChooser: ValueCallback<Array<Uri>>? = null
    // Set when a link is handed off to an external app; on return the
    // platform page is reloaded.
    private var reloadOnResume = false

    // Delivers the picked image back to the page's file chooser.
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            pendingFileChooser?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            // Clearing the callback stops a later result from answering the same chooser twice.
            pendingFileChooser = null
        }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // The root and the WebView share this colour, so no different colour shows before the page
        // paints.
        val zayonBg = Color.parseColor("#0B1210")

        val root = FrameLayout(this).apply {
            setBackgroundColor(zayonBg)
            // Pads the root by the system-bar insets, so web content is not drawn under the status
            // bar.
            fitsSystemWindows = true
        }
        // Light status-bar glyphs on the dark background.
        WindowInsetsControllerCompat(window, root).isAppearanceLightStatusBars = false

        webView = WebView(this).apply {
            setBackgroundColor(zayonBg)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = ZayonWebViewClient()
            webChromeClient = ZayonChromeClient()
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // The third-party cookie setting is per WebView, so it needs the instance created above.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        root.addView(webView, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setContentView(root)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the WebView history first and only closes the activity at its
                // first entry.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // On recreation the saved history is restored instead of reloading START_URL, which would
        // lose the page the user was on.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(START_URL)
        }

        // Checks for app updates.
        ZayonUpdater.checkOnce(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the same bundle that onCreate passes to restoreState.
        webView.saveState(outState)
    }

    override fun onPause() {
        super.onPause()
        // Persists cookies now, so the session survives if the process is killed while in the
        // background.
        CookieManager.getInstance().flush()
    }

    // Reloads the platform page when returning from an external hand-off.
    override fun onResume() {
        super.onResume()
        if (!reloadOnResume) return
        // The flag is cleared before the checks, so each hand-off triggers at most one reload even
        // when the current page is not eligible.
        reloadOnResume = false

        val current = webView.url ?: return
        if (!current.startsWith("https://")) return
        val host = Uri.parse(current).host?.lowercase()
        if (!isPlatformHost(host)) return
        webView.reload()
    }

    override fun onDestroy() {
        // Releases the WebView before the activity is torn down. It must not be used after this.
        webView.destroy()
        super.onDestroy()
    }

    // Branded offline screen with a retry button. The failed URL is only reused as
    // the retry target when it is https and free of quote and markup characters.
    private fun showOfflinePage(view: WebView, failedUrl: String) {
        val retryUrl = if (failedUrl.startsWith("https://") &&
            failedUrl.none { it == '\'' || it == '"' || it == '<' || it == '>' || it == '\\' }
        ) failedUrl else START_URL
        // Ampersands in retryUrl are escaped to &amp; because the value sits inside the onclick
        // attribute.
        val html = """
            <!doctype html>
            <html dir="rtl" lang="ar"><head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>زايون</title>
            <style>
              body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;
                   background:#0B1210;color:#E7F1EC;font-family:sans-serif;text-align:center}
              .logo{width:96px;height:96px;border-radius:50%;background:#0E8C5F;color:#fff;
                    font-size:52px;font-weight:800;line-height:96px;margin:0 auto 24px}
              h1{font-size:22px;margin:0 0 10px}
              p{color:#9DB4A9;font-size:15px;margin:0 0 28px;line-height:1.7}
              button{background:#0E8C5F;color:#fff;border:0;border-radius:12px;
                     padding:14px 44px;font-size:16px;font-weight:700;font-family:inherit}
              button:active{opacity:.85}
            </style></head>
            <body><div style="padding:24px">
              <div class="logo">Z</div>
              <h1>لا يوجد اتصال</h1>
              <p>تعذّر الوصول إلى منصّة زايون.<br>تحقّق من اتصالك بالإنترنت ثم أعد المحاولة.</p>
              <button onclick="location.replace('${retryUrl.replace("&", "&amp;")}')">إعادة المحاولة</button>
            </div></body></html>
        """.trimIndent()
        // Using START_URL as the base URL gives the offline document the platform origin.
        view.loadDataWithBaseURL(START_URL, html, "text/html", "utf-8", null)
    }

    /**
     * Matches the exact host or any subdomain. The leading dot means "otherplatform.example" does
     * not match, and a null host gives false.
     */
    private fun isPlatformHost(host: String?) =
        host == "platform.example" || host?.endsWith(".platform.example") == true

    private fun isPaymentHost(host: String?) =
        host == "mega-pay.cc" || host?.endsWith(".mega-pay.cc") == true

    private inner class ZayonWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()

            // Returning false lets the WebView load the page itself.
            if (scheme == "https" && isPlatformHost(host)) return false

            if (scheme == "http" && isPlatformHost(host)) {
                // Only the scheme changes; host, path and query are kept. It returns true because
                // a new load has already been started.
                view.loadUrl(uri.buildUpon().scheme("https").build().toString())
                return true
            }

            // Anything else is opened in an external app.
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                // The flag is set only if startActivity did not throw, so a link with no handler
                // causes no reload later.
                reloadOnResume = true
                if (isPaymentHost(host)) {
                    Toast.makeText(this@MainActivity, R.string.payment_opened_in_browser, Toast.LENGTH_LONG).show()
                }
            } catch (e: ActivityNotFoundException) {
                // No handler — leave the page untouched.
            }
            // Every link that was not kept in the WebView returns true, including one with no
            // handler, so the WebView never loads it.
            return true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Main-frame failure → branded offline screen. Sub-resource failures are ignored.
            if (!request.isForMainFrame) return
            // The failed URL becomes the retry target of the offline page.
            showOfflinePage(view, request.url.toString())
        }
    }

    private inner class ZayonChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // An older unanswered chooser is cancelled with null before it is replaced, so no
            // callback is left waiting.
            pendingFileChooser?.onReceiveValue(null)
            pendingFileChooser = filePathCallback

            val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // The picker is limited to images, whatever fileChooserParams asks for.
                type = "image/*"
            }
            return try {
                fileChooserLauncher.launch(Intent.createChooser(contentIntent, getString(R.string.choose_image)))
                true
            } catch (e: ActivityNotFoundException) {
                // When no picker app exists, the callback is cancelled and cleared, so the next
                // request starts with no stale state.
                pendingFileChooser = null
                filePathCallback.onReceiveValue(null)
                false
            }
        }
    }
}
