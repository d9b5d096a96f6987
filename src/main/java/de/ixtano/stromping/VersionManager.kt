/*
 * Fetches a JSON version file over HTTP, compares its latestVersion with CURRENT_VERSION, and
 * returns a VersionCheck with German text for display. checkOnline blocks on the network and lets
 * connection or JSON errors propagate. Callers must therefore run it off the main thread and catch
 * failures.
 */
package de.ixtano.stromping

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object VersionManager {
    const val CURRENT_VERSION = "1.1.24"

    private const val VERSION_CHECK_URL = "https://app.power-monitor.example/app/version-check.php"

    data class VersionCheck(
        val message: String,
        val downloadUrl: String,
        val updateAvailable: Boolean
    )

    fun checkOnline(): VersionCheck {
        val connection = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000

        /**
         * Reading inputStream performs the request, and an HTTP error status throws here.
         */
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        val latestVersion = json.optString("latestVersion", "")
        val downloadUrl = json.optString("downloadUrl", "")

        if (latestVersion.isBlank()) {
            return VersionCheck(
                message = "Installierte Version: $CURRENT_VERSION\nVersionsdatei enthält keine Versionsnummer.",
                downloadUrl = "",
                updateAvailable = false
            )
        }

        /**
         * The download link is passed on only when the server version is strictly newer.
         */
        return if (compareVersions(latestVersion, CURRENT_VERSION) > 0) {
            VersionCheck(
                message = "Installierte Version: $CURRENT_VERSION\nNeue Version verfügbar: $latestVersion",
                downloadUrl = downloadUrl,
                updateAvailable = true
            )
        } else {
            VersionCheck(
                message = "Installierte Version: $CURRENT_VERSION\nKeine neue Version verfügbar.",
                downloadUrl = "",
                updateAvailable = false
            )
        }
    }

    private fun compareVersions(left: String, right: String): Int {
        // Non-numeric parts count as 0 and missing parts are padded with 0. So 1.2 equals 1.2.0,
        // and 1.10 ranks above 1.9 because parts are compared as numbers.
        val leftParts = left.split(".").map { it.toIntOrNull() ?: 0 }
        val rightParts = right.split(".").map { it.toIntOrNull() ?: 0 }
        val count = maxOf(leftParts.size, rightParts.size)
        for (i in 0 until count) {
            val l = leftParts.getOrNull(i) ?: 0
            val r = rightParts.getOrNull(i) ?: 0
            if (l != r) return l.compareTo(r)
        }
        return 0
    }
}
