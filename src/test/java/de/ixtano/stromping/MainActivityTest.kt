/*
 * Robolectric tests start MainActivity through setup() after storing preferences, then drive it
 * with clicks, seek bar changes and menu item ids 0..6. They check view texts, stored preferences,
 * shadow services, toasts and dialogs. No server answers during the tests, so the activation,
 * trial, restore, version and diagnostics paths are checked for their error texts and for the
 * licence staying inactive. Texts are expected in German except after the language switch.
 */
package de.ixtano.stromping

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenu
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.of(app)

    /**
     * setup() runs onCreate, onStart and onResume, so the fields are filled and the SMS receiver
     * is registered before the test acts.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<TextView>(id).performClick()

    /**
     * Valid for one day from now, which is enough for LicenseManager.isActive to return true.
     */
    private fun storeLicence() =
        prefs.edit().putLong("license_until", System.currentTimeMillis() + 86_400_000L).putString("license_code", "ABC").apply()

    /**
     * Builds a fresh menu each time, so the titles match the current language; item ids equal
     * their index.
     */
    private fun MainActivity.chooseMenuItem(item: Int) =
        onOptionsItemSelected(RoboMenu(this).also { onCreateOptionsMenu(it) }.findItem(item))

    private fun dialogAfterMenu(activity: MainActivity, item: Int): String {
        // Clears earlier dialogs so that waitFor sees only the dialog this menu choice opens,
        // possibly after background work.
        ShadowAlertDialog.reset()
        activity.chooseMenuItem(item)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).message.toString()
    }

    @Test
    fun startShowsSavedSettingsAndStatus() {
        storeLicence()
        // Only the older email_address key is set, so email1 shows it through the fallback. An
        // interval of 12 gives progress 11, last check 1 ms shows the 1970 date, and the unset
        // next check shows "-".
        prefs.edit().putString("phone_1", "+491701111111").putString("email_address", "old@example.org")
            .putString("alert_mode", "both").putInt("interval_minutes", 12).putBoolean("monitoring", true)
            .putString("last_power", "BATTERY").putLong("last_monitor_check", 1L).apply()
        val activity = start()

        assertEquals("+491701111111", activity.text(R.id.phone1))
        assertEquals("old@example.org", activity.text(R.id.email1))
        assertEquals(R.id.modeBoth, activity.findViewById<RadioGroup>(R.id.alertMode).checkedRadioButtonId)
        assertEquals(11, activity.findViewById<SeekBar>(R.id.intervalSeek).progress)
        assertEquals("Prüfintervall: 12 Minuten", activity.text(R.id.intervalText))
        assertEquals(PowerMonitorService.DEFAULT_AC_MESSAGE, activity.text(R.id.acMessage))
        val status = activity.text(R.id.statusText)
        assertTrue(status, status.startsWith("Freigeschaltet bis"))
        assertTrue(status, status.contains("Überwachung: aktiv\nLetzter Stromstatus: Akku\nLetzte Prüfung: 01.01.1970"))
        assertTrue(status, status.contains("Nächste Prüfung: -"))
    }

    @Test
    fun saveStoresFieldsModeIntervalAndDefaults() {
        val activity = start()
        // Leading and trailing spaces must be trimmed on save, and a blank AC message must be
        // replaced by the default.
        activity.findViewById<EditText>(R.id.phone2).setText(" +491702222222 ")
        activity.findViewById<EditText>(R.id.email1).setText("a@example.org")
        activity.findViewById<RadioGroup>(R.id.alertMode).check(R.id.modeEmail)
        activity.findViewById<EditText>(R.id.batteryMessage).setText("Akku!")
        activity.findViewById<EditText>(R.id.acMessage).setText(" ")
        // Setting progress 29 updates the label at once through the listener, showing 30 minutes
        // before any save.
        activity.findViewById<SeekBar>(R.id.intervalSeek).progress = 29
        assertEquals("Prüfintervall: 30 Minuten", activity.text(R.id.intervalText))
        activity.click(R.id.saveButton)

        assertEquals("+491702222222", prefs.getString("phone_2", null))
        assertEquals(listOf("a@example.org"), AlertDispatcher.savedEmailAddresses(app))
        assertEquals("email", AlertDispatcher.alertDeliveryMode(app))
        assertEquals("Akku!", prefs.getString("battery_message", null))
        assertEquals(PowerMonitorService.DEFAULT_AC_MESSAGE, prefs.getString("ac_message", null))
        assertEquals(30, prefs.getInt("interval_minutes", 0))
        assertEquals("Einstellungen gespeichert.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startMonitoringNeedsLicence() {
        val activity = start()
        // Without a licence no service starts and the status line explains why; the same activity
        // then starts the service once the licence is stored.
        activity.click(R.id.startButton)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(activity.text(R.id.statusText).startsWith("Nicht freigeschaltet: Die Überwachung wurde nicht gestartet."))

        storeLicence()
        activity.click(R.id.startButton)
        val started = shadowOf(app).nextStartedService
        assertEquals(PowerMonitorService::class.java.name, started.component!!.className)
        // A plain start carries no action, unlike the check button.
        assertNull(started.action)
        // SMS is the default mode, so the screen asks for the permission the alerts need.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.SEND_SMS))
    }

    @Test
    fun checkNowSendsTheCheckActionToTheService() {
        storeLicence()
        start().click(R.id.checkButton)
        assertEquals(PowerMonitorService.ACTION_CHECK_NOW, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun stopStopsTheServiceAndStoresMonitoringOff() {
        storeLicence()
        prefs.edit().putBoolean("monitoring", true).apply()
        val activity = start()
        activity.click(R.id.stopButton)
        // The stop must both stop the service and clear the monitoring flag that refresh shows.
        assertEquals(PowerMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(prefs.getBoolean("monitoring", true))
        assertTrue(activity.text(R.id.statusText).contains("Überwachung: aus"))
    }

    @Test
    fun alertLogFollowsNewEntriesAndClears() {
        val activity = start()
        assertEquals("Noch keine Meldungen vorhanden.", activity.text(R.id.logText))
        // The log view is updated without any refresh call; in the activity only the SMS receiver
        // does that while the screen is resumed.
        AlertLog.add(app, "SMS", "+491701111111", "Stromausfall", "gesendet")
        // Idling the main looper delivers pending work on the main thread before the text is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.text(R.id.logText).contains("gesendet an SMS: +491701111111\nStromausfall"))

        // Clearing empties the stored log, and the view falls back to the empty-log text.
        activity.click(R.id.clearLogButton)
        assertEquals("Noch keine Meldungen vorhanden.", activity.text(R.id.logText))
        assertEquals("", prefs.getString("alert_log", ""))
    }

    @Test
    fun activationAsksForACodeAndReportsAnUnreachableServer() {
        val activity = start()
        // With an empty code the licence text starts with the prompt; with a code and no server it
        // starts with the failure prefix, followed by the inactive status.
        activity.click(R.id.activateButton)
        waitFor { activity.text(R.id.licenseText).startsWith("Bitte Code eingeben.") }

        activity.findViewById<EditText>(R.id.licenseInput).setText("ABC-123")
        activity.click(R.id.activateButton)
        waitFor { activity.text(R.id.licenseText).startsWith("Lizenzprüfung fehlgeschlagen: ") }
        assertTrue(activity.text(R.id.licenseText).contains("Nicht freigeschaltet"))
        assertFalse(LicenseManager.isActive(app))
    }

    @Test
    fun trialWithTheServerUnreachableReportsTheErrorAndStaysInactive() {
        val activity = start()
        // Either the trial availability step or the activation fails without a server, and the
        // failure prefix must appear with the licence still inactive.
        activity.click(R.id.trialButton)
        waitFor { activity.text(R.id.licenseText).startsWith("Lizenzprüfung fehlgeschlagen: ") }
        assertFalse(LicenseManager.isActive(app))
    }

    @Test
    fun restoreAtStartWithoutAServerLeavesTheScreenNotActivated() {
        val activity = start()
        // Waits for the background restore started in onCreate to finish before the status is
        // read.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.text(R.id.statusText).startsWith("Nicht freigeschaltet\n"))
        assertFalse(LicenseManager.isActive(app))
    }

    @Test
    fun diagnosticsShowIdentityAndTrialState() {
        // Item 6 is diagnostics; it shows the server ID, a free local trial and a server error
        // when no server answers.
        val message = dialogAfterMenu(start(), 6)
        assertTrue(message, message.startsWith("Server-ID: "))
        assertTrue(message, message.contains("Lokal-Testphase: frei"))
        assertTrue(message, message.contains("Server-Test: Fehler"))
    }

    @Test
    fun selfTestSchedulesAndCancelsTheAlarm() {
        prefs.edit().putString("alert_mode", "both").apply()
        val activity = start()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Progress 2 means 3 days and so the plural label. The click stores the days, takes the
        // stored mode "both" and sets an alarm at the scheduled time.
        activity.findViewById<SeekBar>(R.id.selfTestDaysSeek).progress = 2
        assertEquals("Selbsttest in 3 Tagen", activity.text(R.id.selfTestDaysText))

        activity.click(R.id.selfTestButton)
        assertEquals(3, prefs.getInt(Prefs.KEY_AUTO_TEST_DAYS, 0))
        assertEquals("both", SelfTestScheduler.scheduledMode(app))
        assertEquals(SelfTestScheduler.scheduledAt(app), alarms.nextScheduledAlarm?.triggerAtTime)
        assertFalse(activity.text(R.id.selfTestText).endsWith(" -"))

        // Cancelling removes the alarm, and the next self-test shows as "-".
        activity.click(R.id.selfTestCancelButton)
        assertNull(alarms.nextScheduledAlarm)
        assertEquals("Nächster Selbsttest: -", activity.text(R.id.selfTestText))
    }

    @Test
    fun pagesShowBuiltInOrCachedText() {
        val activity = start()
        // Item 3 shows the built-in terms. After a cached entry is stored under the language and
        // page key, item 0 shows the cached info text instead.
        assertEquals(AppContentManager.defaults("de")["terms"], dialogAfterMenu(activity, 3))
        prefs.edit().putString("content_cache", """{"de":{"info":"Aus dem Netz"}}""").apply()
        assertEquals("Aus dem Netz", dialogAfterMenu(activity, 0))
    }

    @Test
    fun languageSwitchChangesTheTextsTheCodeWrites() {
        val activity = start()
        // Item 4 switches to English. Status, licence and the unstored battery message then use
        // the English texts, and item 1 shows the English buy page.
        activity.chooseMenuItem(4)
        assertEquals("en", AppContentManager.language(app))
        assertTrue(activity.text(R.id.statusText).startsWith("Not activated\nMonitoring: off"))
        assertTrue(activity.text(R.id.licenseText).startsWith("Not activated\nDevice ID: "))
        assertEquals(PowerMonitorService.DEFAULT_BATTERY_MESSAGE_EN, activity.text(R.id.batteryMessage))
        assertEquals("Self-test in 1 day", activity.text(R.id.selfTestDaysText))
        assertEquals(AppContentManager.defaults("en")["buy"], dialogAfterMenu(activity, 1))
    }

    @Test
    fun versionCheckWithTheServerUnreachableShowsTheError() {
        // Item 5 is the version check; without a server it shows an error dialog with the failure
        // prefix.
        val message = dialogAfterMenu(start(), 5)
        assertTrue(message, message.startsWith("Versionsprüfung fehlgeschlagen: "))
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
