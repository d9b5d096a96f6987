/*
 * Keeps a newest-first text log of alert attempts in the preference key alert_log, with entries
 * separated by a line of three dashes and capped at 200. SMS entries are also passed to
 * AppEvents.notifySms.
 */
package de.ixtano.stromping

import android.content.Context
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object AlertLog {
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")

    fun add(context: Context, channel: String, target: String, message: String, status: String) {
        val time = LocalDateTime.now().format(formatter)
        val safeChannel = channel.trim().ifBlank { "Info" }
        val safeTarget = target.trim().ifBlank { "-" }
        // The first line holds a dash and the timestamp, the second reads like "gesendet an SMS:
        // <number>", and the message follows.
        val entry = "- $time\n$status an $safeChannel: $safeTarget\n$message"
        val prefs = Prefs.of(context)
        val existing = prefs.getString("alert_log", "").orEmpty()
        // The new entry is placed first, so take(200) drops the oldest entries.
        val entries = listOf(entry) + existing.split("\n---\n").filter { it.isNotBlank() }
        prefs.edit()
            .putString("alert_log", entries.take(200).joinToString("\n---\n"))
            .apply()
        // The check uses the trimmed channel, so " sms " also triggers the notification.
        if (safeChannel.equals("SMS", ignoreCase = true)) {
            AppEvents.notifySms(context, safeTarget, time, status)
        }
    }

    fun all(context: Context): String {
        // An empty or cleared log returns a placeholder text instead of an empty string.
        return Prefs.of(context).getString("alert_log", "").orEmpty().ifBlank { "Noch keine Meldungen vorhanden." }
    }

    fun clear(context: Context) {
        Prefs.of(context).edit().remove("alert_log").apply()
    }
}
