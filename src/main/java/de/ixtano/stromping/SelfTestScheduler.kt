/*
 * Plans a single self-test alarm 1 to 7 days ahead and keeps its time, day count and alert mode in
 * preferences. When SelfTestReceiver calls run, it sends the test alert. schedule stores the state
 * first and then sets the alarm. restore re-arms from the stored time, and run clears everything
 * through cancel, so each scheduling fires once. Scheduling and cancelling rebuild the same
 * PendingIntent, which lets cancel match the armed alarm.
 */
package de.ixtano.stromping

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

object SelfTestScheduler {
    private const val REQUEST_CODE = 4816
    const val ACTION_SELF_TEST = "de.ixtano.stromping.ACTION_SELF_TEST"

    fun schedule(context: Context, days: Int, mode: String) {
        // Clamps the delay before it is stored and used: 0 becomes 1 day and 10 becomes 7.
        val safeDays = days.coerceIn(1, 7)
        val triggerAt = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(safeDays.toLong())
        Prefs.of(context).edit()
            .putLong(Prefs.KEY_AUTO_TEST_AT, triggerAt)
            .putInt(Prefs.KEY_AUTO_TEST_DAYS, safeDays)
            .putString(Prefs.KEY_AUTO_TEST_MODE, mode)
            .apply()
        scheduleAlarm(context, triggerAt)
    }

    fun cancel(context: Context) {
        Prefs.of(context).edit()
            .remove(Prefs.KEY_AUTO_TEST_AT)
            .remove(Prefs.KEY_AUTO_TEST_DAYS)
            .remove(Prefs.KEY_AUTO_TEST_MODE)
            .apply()
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        manager.cancel(pendingIntent(context))
    }

    fun restore(context: Context) {
        val at = Prefs.of(context).getLong(Prefs.KEY_AUTO_TEST_AT, 0L)
        // A zero time, meaning never scheduled or cancelled, is not re-armed, and neither is a
        // time already in the past.
        if (at <= System.currentTimeMillis()) return
        scheduleAlarm(context, at)
    }

    fun scheduledAt(context: Context): Long = Prefs.of(context).getLong(Prefs.KEY_AUTO_TEST_AT, 0L)
    fun scheduledMode(context: Context): String = Prefs.of(context).getString(Prefs.KEY_AUTO_TEST_MODE, Prefs.ALERT_MODE_SMS).orEmpty().ifBlank { Prefs.ALERT_MODE_SMS }

    fun run(context: Context) {
        val scheduledAt = Prefs.of(context).getLong(Prefs.KEY_AUTO_TEST_AT, 0L)
        // A zero time means cancel already ran, so a stray broadcast sends nothing.
        if (scheduledAt <= 0L) return
        if (!LicenseManager.isActive(context)) {
            AlertLog.add(context, "Selbsttest", "-", "Selbsttest", "Fehler: Freischaltung nicht aktiv")
            cancel(context)
            return
        }
        val mode = scheduledMode(context)
        val language = AppContentManager.language(context)
        val message = if (language == "en") {
            "StromPing self-test: the app is still active."
        } else {
            "StromPing Selbsttest: Die App ist noch aktiv."
        }
        AlertDispatcher.sendConfiguredAlerts(context, mode, message)
        cancel(context)
    }

    private fun scheduleAlarm(context: Context, triggerAt: Long) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // RTC_WAKEUP with setAndAllowWhileIdle fires by wall-clock time even in Doze, though the
        // system may deliver it somewhat late.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
    }

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, SelfTestReceiver::class.java).apply {
            action = ACTION_SELF_TEST
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
