/*
 * Supplies two shadows for MainActivityTest: FileChooserParams.parseResult, and a
 * CookieManager.getInstance that always returns one RoboCookieManager whose flush only counts
 * calls.
 */
package com.galletro.zayon

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Robolectric has no WebView provider to parse a chooser's result.
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

// Robolectric's cookie manager does not record flush().
@Implements(CookieManager::class)
class ShadowFlushCountingCookieManager {
    companion object {
        /**
         * Never reset, so tests read differences.
         */
        var flushes = 0
        private val manager = object : RoboCookieManager() {
            override fun flush() { flushes++ }
        }

        @JvmStatic @Implementation
        fun getInstance(): CookieManager = manager
    }
}
