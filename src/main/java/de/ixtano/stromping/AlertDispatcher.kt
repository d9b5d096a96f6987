/*
 * Sends an alert text to saved recipients by SMS, by e-mail through an HTTP form POST, or by both,
 * depending on a mode string. Every attempt, success or failure, is recorded through AlertLog.add.
 * sendConfiguredAlerts picks the channels from the mode, and alertDeliveryMode reads that mode
 * from preferences and narrows it to "sms", "both" or "email". Recipients come from fixed
 * preference keys, trimmed, with empty values dropped. Each recipient is tried on its own, so one
 * failure does not stop the rest.
 */
package de.ixtano.stromping

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object AlertDispatcher {
    private const val EMAIL_ALERT_URL = "https://alerts.example/app/stromping-email-alert.php"

    /**
     * SMS runs first, then e-mail. With an unknown mode neither helper runs and nothing is logged.
     */
    fun sendConfiguredAlerts(context: Context, mode: String, message: String) {
        if (usesSmsAlerts(mode)) sendSmsAlerts(context, message)
        if (usesEmailAlerts(mode)) sendEmailAlerts(context, message)
    }

    fun sendSmsAlerts(context: Context, message: String) {
        // Without the permission no number is tried, and a single entry with target "-" is logged
        // instead.
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            AlertLog.add(context, "SMS", "-", message, "Fehler: SMS-Berechtigung fehlt")
            return
        }
        val phones = savedPhoneNumbers(context)
        if (phones.isEmpty()) {
            AlertLog.add(context, "SMS", "-", message, "Fehler: keine Handynummer gespeichert")
            return
        }
        // runCatching stops an exception for one number from skipping the remaining numbers. It is
        // logged with its message or a fixed fallback text.
        phones.forEach { phone ->
            runCatching {
                // SmsSender returns null on success, otherwise an error description
                val error = SmsSender.send(context, phone, message)
                if (error == null) {
                    AlertLog.add(context, "SMS", phone, message, "gesendet")
                } else {
                    AlertLog.add(context, "SMS", phone, message, "Fehler: $error")
                }
            }.onFailure {
                AlertLog.add(context, "SMS", phone, message, "Fehler: ${it.message ?: "SMS nicht gesendet"}")
            }
        }
    }

    fun sendEmailAlerts(context: Context, message: String) {
        val emails = savedEmailAddresses(context)
        if (emails.isEmpty()) {
            AlertLog.add(context, "E-Mail", "-", message, "Fehler: keine E-Mail-Adresse gespeichert")
            return
        }
        // Connectivity is checked once for the whole batch, and the failure entry lists all
        // addresses joined by commas.
        if (!LicenseManager.hasInternetConnection(context)) {
            AlertLog.add(context, "E-Mail", emails.joinToString(", "), message, "Fehler: keine Internetverbindung")
            return
        }
        emails.forEach { email ->
            runCatching {
                // Both timeouts are 10 seconds, given in milliseconds. A timeout throws and lands
                // in onFailure for this address only.
                val connection = (URL(EMAIL_ALERT_URL).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                }
                // Each key and value is URL-encoded as UTF-8, which gives a body such as
                // email=a%40b.de&subject=...&body=....
                val body = listOf(
                    "email" to email,
                    "subject" to emailSubject(message),
                    "body" to message,
                ).joinToString("&") { (key, value) ->
                    "${URLEncoder.encode(key, StandardCharsets.UTF_8.name())}=${URLEncoder.encode(value, StandardCharsets.UTF_8.name())}"
                }
                // The body must be written before responseCode is read. use closes the writer and,
                // with it, the output stream.
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body)
                    writer.flush()
                }
                val code = connection.responseCode
                // errorStream may be null for a non-2xx code, which yields empty text and then no
                // JSON.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A reply that is not a JSON object becomes null, so the HTTP status alone
                // decides.
                val answer = runCatching { JSONObject(text) }.getOrNull()
                // The server's "ok" flag takes precedence over the HTTP status
                val ok = answer?.optBoolean("ok", code in 200..299) ?: (code in 200..299)
                val fallbackMessage = if (ok) "E-Mail gesendet." else "E-Mail konnte nicht gesendet werden."
                // For example, HTTP 200 with {"ok":false,"message":"Limit"} logs "Fehler: Limit".
                // Without a message key the fallback text is used.
                val statusMessage = answer?.optString("message", fallbackMessage) ?: fallbackMessage
                if (ok) {
                    AlertLog.add(context, "E-Mail", email, message, "gesendet")
                } else {
                    AlertLog.add(context, "E-Mail", email, message, "Fehler: $statusMessage")
                }
            }.onFailure {
                AlertLog.add(context, "E-Mail", email, message, "Fehler: ${it.message ?: "E-Mail nicht gesendet"}")
            }
        }
    }

    /**
     * Reads the eight slots phone_1 to phone_8 in order. Blank slots are dropped, but duplicate
     * numbers are kept and each one is sent to.
     */
    fun savedPhoneNumbers(context: Context): List<String> {
        val prefs = Prefs.of(context)
        return listOf(
            prefs.getString("phone_1", "").orEmpty(),
            prefs.getString("phone_2", "").orEmpty(),
            prefs.getString("phone_3", "").orEmpty(),
            prefs.getString("phone_4", "").orEmpty(),
            prefs.getString("phone_5", "").orEmpty(),
            prefs.getString("phone_6", "").orEmpty(),
            prefs.getString("phone_7", "").orEmpty(),
            prefs.getString("phone_8", "").orEmpty(),
        ).map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * email_address is the default for email_1. The three values are trimmed, blanks are dropped
     * and duplicates are removed, keeping the first occurrence.
     */
    fun savedEmailAddresses(context: Context): List<String> {
        val prefs = Prefs.of(context)
        return listOf(
            prefs.getString("email_1", prefs.getString("email_address", "")).orEmpty(),
            prefs.getString("email_2", "").orEmpty(),
            prefs.getString("email_3", "").orEmpty(),
        ).map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * A missing stored value, or any value other than the three known modes, falls back to "sms".
     */
    fun alertDeliveryMode(context: Context): String = Prefs.of(context).getString("alert_mode", "sms").orEmpty().takeIf { it in listOf("sms", "both", "email") } ?: "sms"

    /**
     * Because of the default argument "sms", both helpers report SMS only when called without a
     * mode.
     */
    fun usesSmsAlerts(mode: String = "sms") = mode == "sms" || mode == "both"

    fun usesEmailAlerts(mode: String = "sms") = mode == "email" || mode == "both"

    /**
     * This is a case-insensitive substring match, so any text containing "wieder da" or "back"
     * gets the all-clear subject, and everything else gets the outage subject.
     */
    private fun emailSubject(message: String): String = when {
        message.contains("wieder da", ignoreCase = true) || message.contains("back", ignoreCase = true) -> "StromPing: Entwarnung"
        else -> "StromPing: Stromausfall"
    }
}
