/*
 * A foreground service that periodically checks whether the device runs on a charger or on
 * battery, and raises configured alerts when that changes. onStartCommand shows the notification,
 * resets or keeps the saved state, runs one check immediately and schedules the next. Each
 * scheduled run starts a check on its own thread and reschedules itself. A check reads the plug
 * state from the sticky battery broadcast, compares it with last_power in preferences and hands
 * alert text to AlertDispatcher. The notification text is replaced to show the license or power
 * state.
 */
package de.ixtano.stromping

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.BatteryManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class PowerMonitorService : Service() {

    /**
     * Bound to the main looper, so checkTask runs on the main thread, while the checks themselves
     * run on separate threads.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The stored minute count is clamped to 1..30, e.g. 45 gives 30 minutes (1,800,000 ms) and 0
     * gives one minute.
     */
    private fun intervalMillis(): Long {
        val interval = Prefs.of(this)
            .getInt("interval_minutes", 5)
            .coerceIn(1, 30)

        return interval * 60_000L
    }

    /**
     * Saves when the next check is due, then posts checkTask once. Because each run reposts
     * itself, this forms the repeating cycle.
     */
    private fun scheduleNextCheck() {
        val nextCheck = System.currentTimeMillis() + intervalMillis()

        Prefs.of(this)
            .edit()
            .putLong("next_monitor_check", nextCheck)
            .apply()

        handler.postDelayed(checkTask, intervalMillis())
    }

    private val checkTask = object : Runnable {
        override fun run() {
            // Checks run on a new thread because they may block on the online license check. The
            // next run is scheduled without waiting for this one.
            Thread { checkPower() }.start()
            scheduleNextCheck()
        }
    }

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification("Überwachung aktiv"))

        val isManualCheck = intent?.action == ACTION_CHECK_NOW

        // The inner apply is Kotlin's scope function on the editor, and the outer apply() writes
        // the changes. A normal start resets last_power, so starting on battery alerts at once and
        // starting on mains stays silent. A manual check keeps last_power.
        Prefs.of(this)
            .edit()
            .putBoolean("monitoring", true)
            .apply {
                if (!isManualCheck) {
                    putString("last_power", PowerState.UNKNOWN.name)
                }
            }
            .apply()

        // Clearing pending callbacks first keeps repeated start commands from running parallel
        // schedules.
        handler.removeCallbacks(checkTask)
        Thread { checkPower() }.start()
        scheduleNextCheck()

        // The system recreates a killed service with a null intent, which counts as a normal start
        // and resets last_power.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(checkTask)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // One check at a time, so a manual check waits for a running one and compares against the
    // state it saved instead of alerting the same change twice.
    @Synchronized
    private fun checkPower() {
        val prefs = Prefs.of(this)
        prefs.edit().putLong("last_monitor_check", System.currentTimeMillis()).apply()

        // An expired local license only updates the notification; the service keeps running and
        // scheduling checks.
        if (!LicenseManager.isActive(this)) {
            updateNotification("Abo abgelaufen")
            return
        }

        // If the online check fails, fall back to the locally stored license state
        val isStillLicensed = runCatching {
            LicenseManager.verifyStoredLicenseOnline(this)
        }.getOrElse { LicenseManager.isActive(this) }

        // A license rejected online stops the service, and onDestroy then removes pending
        // callbacks.
        if (!isStillLicensed) {
            updateNotification("Freischaltung nicht mehr gültig")
            stopSelf()
            return
        }

        val currentState = readPowerState()
        // An unreadable plug state ends the check without saving, so the next check compares
        // against the older state.
        if (currentState == PowerState.UNKNOWN) return

        // A missing or unrecognized stored name becomes UNKNOWN instead of throwing.
        val lastState = runCatching {
            PowerState.valueOf(prefs.getString("last_power", PowerState.UNKNOWN.name) ?: PowerState.UNKNOWN.name)
        }.getOrDefault(PowerState.UNKNOWN)

        updateNotification(labelFor(currentState))

        // Alert when starting on battery, or on any change between two known states
        val firstStart = lastState == PowerState.UNKNOWN && currentState == PowerState.BATTERY
        // For example, last AC and now BATTERY sends the battery message, while last UNKNOWN and
        // now AC sends nothing but records AC below.
        val stateChanged = lastState != PowerState.UNKNOWN && lastState != currentState

        if (firstStart || stateChanged) {
            val text = if (currentState == PowerState.BATTERY) {
                // A saved custom message wins; the German defaults apply only when none is stored.
                prefs.getString("battery_message", DEFAULT_BATTERY_MESSAGE)
            } else {
                prefs.getString("ac_message", DEFAULT_AC_MESSAGE)
            }

            sendConfiguredAlerts(text.orEmpty())
        }

        // Saved after alerting, so the next check compares against this reading.
        prefs.edit().putString("last_power", currentState.name).apply()
    }

    private fun readPowerState(): PowerState {
        // A null receiver returns the current sticky battery broadcast
        val intent = registerReceiver(null, IntentFilterHolder.batteryChanged)
        // Without a sticky broadcast the value stays -1, which maps to UNKNOWN, as do plug values
        // not listed below.
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1

        return when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC,
            BatteryManager.BATTERY_PLUGGED_USB,
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> PowerState.AC
            0 -> PowerState.BATTERY
            else -> PowerState.UNKNOWN
        }
    }

    private fun sendConfiguredAlerts(text: String) {
        AlertDispatcher.sendConfiguredAlerts(
            this,
            AlertDispatcher.alertDeliveryMode(this),
            text
        )
    }

    private fun updateNotification(text: String) {
        val manager = getSystemService(NotificationManager::class.java)
        manager.notify(NOTIFICATION_ID, notification(text))
    }

    private fun notification(text: String): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every notification
        // built here.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("StromPing")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun labelFor(state: PowerState): String {
        // Any state other than AC reads as battery; UNKNOWN never reaches here because checkPower
        // returns first.
        return if (state == PowerState.AC) "Strom 220V" else "Strom Akku"
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "StromPing Überwachung",
            NotificationManager.IMPORTANCE_LOW
        )

        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "StromPing_monitor"
        /**
         * Shared by startForeground and notify, so each update replaces the foreground
         * notification.
         */
        private const val NOTIFICATION_ID = 2001
        const val ACTION_CHECK_NOW = "de.ixtano.stromping.CHECK_NOW"
        const val DEFAULT_BATTERY_MESSAGE = "Stromausfall: Das Handy läuft jetzt über Akku."
        const val DEFAULT_AC_MESSAGE = "Netzstrom ist wieder da: Das Handy wird wieder über 220V versorgt."
        const val DEFAULT_BATTERY_MESSAGE_EN = "Power outage: the phone is now running on battery."
        const val DEFAULT_AC_MESSAGE_EN = "Mains power is back: the phone is charging again."
    }
}
