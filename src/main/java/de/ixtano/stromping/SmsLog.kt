/*
 * Keeps a text log of SMS attempts in preferences, newest first, and passes each new entry to
 * AppEvents.notifySms.
 */
package de.ixtano.stromping

import android.content.Context
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object SmsLog {
    private val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")

    fun add(context: Context, number: String, message: String, status: String) {
        val timestamp = LocalDateTime.now().format(formatter)
        val entry = "- $timestamp\n$status an $number\n$message"
        val prefs = Prefs.of(context)
        val old = prefs.getString(Prefs.KEY_SMS_LOG, "").orEmpty()
        // The new entry goes first, blank pieces are dropped, and the list is capped at 200, so
        // the oldest entries fall off.
        val entries = (listOf(entry) + old.split("\n---\n").filter { it.isNotBlank() })
            .take(200)
        prefs.edit().putString(Prefs.KEY_SMS_LOG, entries.joinToString("\n---\n")).apply()
        AppEvents.notifySms(context, number, timestamp, status)
    }

    fun all(context: Context): String {
        val log = Prefs.of(context).getString(Prefs.KEY_SMS_LOG, "").orEmpty()
        // A blank log returns a German placeholder text instead of an empty string.
        return log.ifBlank { "Noch keine SMS-Meldungen vorhanden." }
    }

    fun clear(context: Context) {
        Prefs.of(context).edit().remove(Prefs.KEY_SMS_LOG).apply()
    }
}
