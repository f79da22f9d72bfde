/*
 * Fetches a JSON version file on a background thread and, when it names a higher versionCode than
 * the running build plus an APK url, offers an update in a dialog on the UI thread. Accepting
 * downloads the APK into the cache and opens the system installer on its FileProvider URI. Both
 * network steps run on one single-thread executor, and any failure ends that step silently.
 */
package com.galletro.zayon

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ZayonUpdater {

    // {"versionCode": 5, "url": "<APK address>"}; a run sets another with -Dzayon.update.url.
    var versionUrl = System.getProperty("zayon.update.url") ?: "https://platform.example/ar/zayon/version.json"

    // Network work runs here, off the UI thread.
    internal val worker = Executors.newSingleThreadExecutor()
    /**
     * Set before the fetch is queued and never cleared, so repeated or failed checks are not
     * retried.
     */
    internal var checked = false

    fun checkOnce(activity: Activity) {
        if (checked) return
        checked = true
        worker.execute {
            // No server, an answer that is not 200 or a malformed file: nothing shows.
            val json = try {
                JSONObject(String(fetch(versionUrl)))
            } catch (e: Exception) {
                return@execute
            }
            val apkUrl = json.optString("url")
            // optInt gives 0 and optString an empty string for missing keys, so a file lacking
            // either never offers; for example, a served 5 offers only when VERSION_CODE is 4 or
            // less.
            if (json.optInt("versionCode") > BuildConfig.VERSION_CODE && apkUrl.isNotEmpty()) {
                activity.runOnUiThread { offer(activity, apkUrl) }
            }
        }
    }

    private fun offer(activity: Activity, apkUrl: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(R.string.update_message)
            .setPositiveButton(R.string.update_now) { _, _ -> download(activity, apkUrl) }
            .setNegativeButton(R.string.update_later, null)
            .show()
    }

    private fun download(activity: Activity, apkUrl: String) {
        Toast.makeText(activity, R.string.update_downloading, Toast.LENGTH_SHORT).show()
        worker.execute {
            // The folder is the cache-path that xml/file_paths shares through the FileProvider.
            val apk = File(activity.cacheDir, "updates/zayon.apk")
            try {
                // Any earlier download at the same path is overwritten.
                apk.parentFile!!.mkdirs()
                apk.writeBytes(fetch(apkUrl))
            } catch (e: IOException) {
                return@execute
            }
            val uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".fileprovider", apk)
            activity.runOnUiThread {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
    }

    private fun fetch(url: String) = (URL(url).openConnection() as HttpURLConnection).run {
        // Anything but 200, even 201, throws, which callers treat as no update.
        if (responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP $responseCode")
        inputStream.use { it.readBytes() }
    }
}
