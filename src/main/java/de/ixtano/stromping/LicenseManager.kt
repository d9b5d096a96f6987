/*
 * Keeps the device's license state in shared preferences and refreshes it from a license-check
 * endpoint with blocking HTTP GET requests that return a JSON object. Each server call sends two
 * device identifiers: a primary one (a stored App Set ID, else the Android ID) and the Android ID.
 * It adds a code or a mode flag where needed. Successful answers store license_until as the last
 * millisecond of the expiry day, along with the code, hash, trial flag and check time. Apart from
 * trialDiagnostics, the server methods let I/O and JSON errors reach the caller.
 */
package de.ixtano.stromping

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

object LicenseManager {
    /**
     * Every server method appends its query to this address. The extra parameter trialStatus,
     * verify or lookup selects the mode, and a plain redemption sends none of them.
     */
    private const val LICENSE_CHECK_URL = "https://licensing.example/app/code-check.php"

    /**
     * Texts are English when AppContentManager.language returns "en" and German otherwise. A
     * missing license_until reads as 0, which is never in the future, so a device that was never
     * activated takes the early return. The stored last millisecond of day D converts back to D in
     * the system zone.
     */
    fun status(context: Context): String {
        val prefs = Prefs.of(context)
        val english = AppContentManager.language(context) == "en"
        val validUntil = prefs.getLong("license_until", 0L)
        val now = System.currentTimeMillis()
        if (validUntil <= now) return "${if (english) "Not activated" else "Nicht freigeschaltet"}\n${if (english) "Device ID: " else "Geräte-ID: "}${deviceHash(context)}"
        val date = Instant.ofEpochMilli(validUntil).atZone(ZoneId.systemDefault()).toLocalDate()
        val code = prefs.getString("license_code", "").orEmpty()
        return buildString {
            append(if (english) "Activated until " else "Freigeschaltet bis ")
            append(date)
            // The code is upper-cased with Locale.ROOT, so the output does not depend on the
            // device locale. A blank code, as left by clearStoredLicense, omits the line.
            if (code.isNotBlank()) {
                append("\n")
                append(if (english) "Redeemed code: " else "Eingelöster Code: ")
                append(code.uppercase(Locale.ROOT))
            }
            append("\n")
            append(if (english) "Device ID: " else "Geräte-ID: ")
            append(deviceHash(context))
        }
    }

    fun summaryStatus(context: Context): String {
        val prefs = Prefs.of(context)
        val english = AppContentManager.language(context) == "en"
        val validUntil = prefs.getLong("license_until", 0L)
        if (validUntil <= System.currentTimeMillis()) return if (english) "Not activated" else "Nicht freigeschaltet"
        val date = Instant.ofEpochMilli(validUntil).atZone(ZoneId.systemDefault()).toLocalDate()
        return if (english) "Activated until $date" else "Freigeschaltet bis $date"
    }

    /**
     * The comparison is strict, so the license counts as expired from the exact stored millisecond
     * onward, and also when the key is missing.
     */
    fun isActive(context: Context): Boolean {
        val prefs = Prefs.of(context)
        return prefs.getLong("license_until", 0L) > System.currentTimeMillis()
    }

    /**
     * Redeems a code and returns a display message, and a blank code is rejected without a
     * request. Non-2xx responses make inputStream throw, and malformed JSON throws from
     * JSONObject. Neither is caught here, and the call blocks on network I/O.
     */
    fun activateOnline(context: Context, rawCode: String): String {
        val english = AppContentManager.language(context) == "en"
        val code = rawCode.trim()
        if (code.isEmpty()) return if (english) "Please enter a code." else "Bitte Code eingeben."

        // The trial check is case-insensitive, and its result is written to trial_used, so
        // redeeming any other code resets that flag to false.
        val isTrialCode = code.equals("TEST3TAGE", ignoreCase = true)

        val identity = networkDeviceIdentity(context)
        val encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name())
        val encodedDevice = URLEncoder.encode(identity.primary, StandardCharsets.UTF_8.name())
        val encodedLegacyDevice = URLEncoder.encode(identity.legacy, StandardCharsets.UTF_8.name())
        // Each value is URL-encoded separately, so an & or = inside a code cannot split the query.
        val url = URL("$LICENSE_CHECK_URL?code=$encodedCode&device=$encodedDevice&deviceLegacy=$encodedLegacyDevice")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }

        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        val ok = json.optBoolean("valid", false)
        val germanMessage = json.optString("message", if (ok) "Code gültig." else "Code ungültig.")
        // Rejections return before anything is written, so a failed attempt leaves an existing
        // license untouched.
        if (!ok) return if (english) englishError(germanMessage) else germanMessage

        val dateText = json.optString("validUntil", "")
        // validUntil must be an ISO yyyy-MM-dd date. A missing or malformed field parses to null
        // and aborts without storing.
        val date = runCatching { LocalDate.parse(dateText) }.getOrNull()
            ?: return if (english) "The website response does not contain a valid expiry date." else "Antwort der Webseite enthält kein gültiges Ablaufdatum."
        // Lizenz gilt bis einschließlich des Ablaufdatums. Intern wird das Ende des Datums gespeichert.
        val validUntil = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1
        // All keys are committed together by one apply. device_hash prefers the server's value and
        // falls back to the locally computed hash.
        Prefs.of(context).edit()
            .putLong("license_until", validUntil)
            .putString("license_code", code)
            .putString("device_hash", json.optString("deviceHash", deviceHash(context)))
            .putBoolean("trial_used", isTrialCode)
            .putLong("last_license_check", System.currentTimeMillis())
            .apply()
        return if (english) "Activated until $date." else "$germanMessage Freigeschaltet bis $date."
    }

    /**
     * Asks the server whether the trial code is still usable on this device. If the response lacks
     * trialAvailable, the local trial_used flag decides and nothing is written. Otherwise
     * trial_used becomes the negation of the server's answer, so a server-side reset also clears
     * the local flag.
     */
    fun syncTrialAvailability(context: Context): Boolean {
        val identity = networkDeviceIdentity(context)
        val encodedCode = URLEncoder.encode("TEST3TAGE", StandardCharsets.UTF_8.name())
        val encodedDevice = URLEncoder.encode(identity.primary, StandardCharsets.UTF_8.name())
        val encodedLegacyDevice = URLEncoder.encode(identity.legacy, StandardCharsets.UTF_8.name())
        val url = URL("$LICENSE_CHECK_URL?code=$encodedCode&device=$encodedDevice&deviceLegacy=$encodedLegacyDevice&trialStatus=1")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        val prefs = Prefs.of(context)
        if (!json.has("trialAvailable")) return !prefs.getBoolean("trial_used", false)
        val available = json.optBoolean("trialAvailable", false)
        prefs.edit()
            .putBoolean("trial_used", !available)
            .putString("device_hash", json.optString("deviceHash", deviceHash(context)))
            .apply()
        return available
    }

    /**
     * Re-checks the stored code with verify=1, and without a stored code it returns false without
     * a request. An invalid answer or an unparsable date clears the license through
     * clearStoredLicense, which also switches monitoring off.
     */
    fun verifyStoredLicenseOnline(context: Context): Boolean {
        val prefs = Prefs.of(context)
        val code = prefs.getString("license_code", "").orEmpty()
        if (code.isBlank()) return false

        val identity = networkDeviceIdentity(context)
        val encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name())
        val encodedDevice = URLEncoder.encode(identity.primary, StandardCharsets.UTF_8.name())
        val encodedLegacyDevice = URLEncoder.encode(identity.legacy, StandardCharsets.UTF_8.name())
        val url = URL("$LICENSE_CHECK_URL?code=$encodedCode&device=$encodedDevice&deviceLegacy=$encodedLegacyDevice&verify=1")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        val valid = json.optBoolean("valid", false)
        if (!valid) {
            clearStoredLicense(prefs)
            return false
        }
        val dateText = json.optString("validUntil", "")
        val date = runCatching { LocalDate.parse(dateText) }.getOrNull()
        if (date == null) {
            clearStoredLicense(prefs)
            return false
        }
        // For expiry day D, midnight starting D+1 in the system zone minus 1 ms gives D
        // 23:59:59.999.
        val validUntil = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1L
        prefs.edit()
            .putLong("license_until", validUntil)
            .putString("device_hash", json.optString("deviceHash", deviceHash(context)))
            .putBoolean("trial_used", false)
            .putLong("last_license_check", System.currentTimeMillis())
            .apply()
        // A valid answer whose day has already passed is still stored, but the method then returns
        // false without clearing it.
        return validUntil > System.currentTimeMillis()
    }

    /**
     * Recovers a license from the device identifiers alone via lookup=1. A license that is still
     * active locally returns true without a request. The server must answer valid with a parsable
     * date and a non-blank code, and if any of these is missing the method returns false and
     * writes nothing.
     */
    fun restoreStoredLicenseFromServer(context: Context): Boolean {
        val prefs = Prefs.of(context)
        val validUntil = prefs.getLong("license_until", 0L)
        if (validUntil > System.currentTimeMillis()) return true

        val identity = networkDeviceIdentity(context)
        val encodedDevice = URLEncoder.encode(identity.primary, StandardCharsets.UTF_8.name())
        val encodedLegacyDevice = URLEncoder.encode(identity.legacy, StandardCharsets.UTF_8.name())
        val url = URL("$LICENSE_CHECK_URL?device=$encodedDevice&deviceLegacy=$encodedLegacyDevice&lookup=1")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(response)
        if (!json.optBoolean("valid", false)) return false
        val date = runCatching { LocalDate.parse(json.optString("validUntil", "")) }.getOrNull() ?: return false
        val code = json.optString("code", "").trim()
        if (code.isBlank()) return false
        val restoredUntil = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1L
        prefs.edit()
            .putLong("license_until", restoredUntil)
            .putString("license_code", code)
            .putString("device_hash", json.optString("deviceHash", deviceHash(context)))
            .putBoolean("trial_used", false)
            .putLong("last_license_check", System.currentTimeMillis())
            .apply()
        return restoredUntil > System.currentTimeMillis()
    }

    /**
     * Shows the identifiers sent to the server next to the stored ID and hash, with "-" for
     * blanks. Calling it can itself store an App Set ID, because networkDeviceIdentity persists
     * one on its first success.
     */
    fun debugIdentitySummary(context: Context): String {
        val prefs = Prefs.of(context)
        val identity = networkDeviceIdentity(context)
        val stableId = prefs.getString("stable_device_id", "").orEmpty().ifBlank { "-" }
        val hash = prefs.getString("device_hash", "").orEmpty().ifBlank { "-" }
        return buildString {
            append("Server-ID: ")
            append(identity.primary.ifBlank { "-" })
            append("\nLegacy-ID: ")
            append(identity.legacy.ifBlank { "-" })
            append("\nGespeicherte ID: ")
            append(stableId)
            append("\nGespeicherter Hash: ")
            append(hash)
        }
    }

    /**
     * Combines the local trial state with a live trialStatus=1 query. Network and JSON failures
     * inside the query are caught and shown as an error block instead of being thrown.
     */
    fun trialDiagnostics(context: Context): String {
        val prefs = Prefs.of(context)
        val trialUsed = prefs.getBoolean("trial_used", false)
        val storedCode = prefs.getString("license_code", "").orEmpty().ifBlank { "-" }
        // A stored value of 0 or less, which is the default for a missing key, shows as "-".
        val storedUntil = prefs.getLong("license_until", 0L).let { until ->
            if (until > 0L) Instant.ofEpochMilli(until).atZone(ZoneId.systemDefault()).toLocalDate().toString() else "-"
        }
        val identity = networkDeviceIdentity(context)
        val serverStatus = runCatching {
            val encodedCode = URLEncoder.encode("TEST3TAGE", StandardCharsets.UTF_8.name())
            val encodedDevice = URLEncoder.encode(identity.primary, StandardCharsets.UTF_8.name())
            val encodedLegacyDevice = URLEncoder.encode(identity.legacy, StandardCharsets.UTF_8.name())
            val url = URL("$LICENSE_CHECK_URL?code=$encodedCode&device=$encodedDevice&deviceLegacy=$encodedLegacyDevice&trialStatus=1")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
            }
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            // A missing trialAvailable key becomes null, and the when below gives it its own text
            // instead of treating it as false.
            val serverTrialAvailable = if (json.has("trialAvailable")) json.optBoolean("trialAvailable", false) else null
            val serverMessage = json.optString("message", "-")
            val serverUntil = json.optString("validUntil", "-")
            val serverCode = json.optString("code", "-")
            val statusText = when (serverTrialAvailable) {
                true -> "frei"
                false -> "bereits genutzt"
                null -> "keine Antwort"
            }
            "Server-Test: $statusText\nServer-Meldung: $serverMessage\nServer-Gültig bis: $serverUntil\nServer-Code: $serverCode"
        }.getOrElse { error ->
            "Server-Test: Fehler\nServer-Meldung: ${error.message ?: "-"}"
        }
        return buildString {
            append("Lokal-Testphase: ")
            append(if (trialUsed) "genutzt" else "frei")
            append("\nLokal-Code: ")
            append(storedCode)
            append("\nLokal-Gültig bis: ")
            append(storedUntil)
            append("\nGeräte-Hash: ")
            append(deviceHash(context))
            append("\n\n")
            append(serverStatus)
        }
    }

    /**
     * Checks only that the active network claims the internet capability, not that it is validated
     * or that the server is reachable. A missing service, network or capabilities object, or any
     * exception, gives false.
     */
    fun hasInternetConnection(context: Context): Boolean {
        return runCatching {
            // These returns leave hasInternetConnection itself, which works because runCatching is
            // inline.
            val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
            val network = manager.activeNetwork ?: return false
            val capabilities = manager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }.getOrDefault(false)
    }

    /**
     * Translates the German server message by substring, and the first match wins. For example, a
     * text containing both "bereits" and "Geräte-ID" yields the trial sentence because that check
     * comes first. Unmatched messages are returned unchanged, still in German.
     */
    private fun englishError(message: String): String = when {
        message.contains("nicht gefunden", ignoreCase = true) -> "Code was not found."
        message.contains("gesperrt", ignoreCase = true) -> "Code is blocked."
        message.contains("abgelaufen", ignoreCase = true) -> "Code has expired."
        message.contains("bereits", ignoreCase = true) -> "The test period has already been activated on this device."
        message.contains("Geräte-ID", ignoreCase = true) -> "Device ID is missing."
        else -> message
    }

    private fun deviceId(context: Context): String = displayDeviceId(context)

    private fun legacyDeviceId(context: Context): String = legacyDeviceIdRaw(context)

    /**
     * Prefers the stored App Set ID over the Android ID, so deviceHash changes once, when
     * networkDeviceIdentity first stores an App Set ID.
     */
    private fun displayDeviceId(context: Context): String {
        val prefs = Prefs.of(context)
        val stored = prefs.getString("stable_device_id", "").orEmpty().trim()
        if (stored.isNotBlank()) return stored
        return legacyDeviceIdRaw(context)
    }

    /**
     * primary is sent as the device parameter and legacy as deviceLegacy.
     */
    private data class DeviceIdentity(
        val primary: String,
        val legacy: String
    )

    private fun networkDeviceIdentity(context: Context): DeviceIdentity {
        val legacy = legacyDeviceIdRaw(context)
        val prefs = Prefs.of(context)
        val stored = prefs.getString("stable_device_id", "").orEmpty().trim()
        if (stored.isNotBlank()) {
            return DeviceIdentity(primary = stored, legacy = legacy)
        }

        /**
         * Tasks.await blocks until the App Set task finishes. Any failure, including a call on the
         * main thread where await throws, yields an empty string.
         */
        val appSetId = runCatching {
            val info = Tasks.await(AppSet.getClient(context).appSetIdInfo)
            info.id?.trim().orEmpty()
        }.getOrDefault("")

        /**
         * Without an App Set ID, the Android ID serves as primary and nothing is stored, so the
         * next call tries the lookup again.
         */
        val primary = appSetId.ifBlank { legacy }
        if (appSetId.isNotBlank()) {
            Prefs.of(context).edit().putString("stable_device_id", appSetId).apply()
        }
        return DeviceIdentity(primary = primary, legacy = legacy)
    }

    /**
     * Returns the trimmed Android ID, or "unknown" when the setting is null or blank.
     */
    private fun legacyDeviceIdRaw(context: Context): String {
        val secureAndroidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim()
            .orEmpty()
        return secureAndroidId.ifBlank { "unknown" }
    }

    /**
     * Keeps trial_used, stable_device_id and last_license_check, so a later restore or trial check
     * still sees them.
     */
    private fun clearStoredLicense(prefs: SharedPreferences) {
        prefs.edit()
            .remove("license_until")
            .remove("license_code")
            .remove("device_hash")
            .putBoolean("monitoring", false)
            .apply()
    }

    /**
     * SHA-1 yields 20 bytes, and each is formatted as two lowercase hex digits because Formatter
     * adds 256 to negative bytes. That gives 40 characters, and take(12) keeps those of the first
     * 6 bytes.
     */
    fun deviceHash(context: Context): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(displayDeviceId(context).toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(12)
    }
}
