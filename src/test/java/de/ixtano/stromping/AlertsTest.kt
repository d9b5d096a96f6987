/*
 * Robolectric tests run PowerMonitorService with sticky ACTION_BATTERY_CHANGED broadcasts and
 * started commands, and fire the self-test through the shadow AlarmManager's pending intent. They
 * then check the stored preferences, the AlertLog text and the shadow SmsManager. setUp grants SMS
 * permission, fixes the SMS subscription and stores two of the three phone numbers and a licence
 * valid for a day. Service work finishes on other threads, so the tests poll with waitFor before
 * asserting.
 */
package de.ixtano.stromping

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Lets worker threads finish and their results reach the main thread; shared by the tests. */
internal fun waitFor(condition: () -> Boolean) {
    // Up to 200 rounds of 50 ms each, about ten seconds in total. Each round idles the main looper
    // so posted runOnUiThread callbacks run.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    // On timeout the message carries the whole alert log to help locate the failure.
    fail("timed out: " + AlertLog.all(RuntimeEnvironment.getApplication()))
}

/** Power changes, SMS and e-mail alerts and the self-test, through the service and the alarm. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.of(app)
    /**
     * A getter, so each access fetches the shadow of the current SmsManager again.
     */
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // A phone with one SIM: Robolectric has no SMS service to name the default subscription.
        ReflectionHelpers.setField(app.getSystemService(SmsManager::class.java), "mSubId", 1)
        // phone_2 is left empty, so each alert goes to exactly two numbers. The licence runs until
        // one day (86,400,000 ms) from now.
        prefs.edit().putString("phone_1", "+491701111111").putString("phone_3", "+491703333333")
            .putLong("license_until", System.currentTimeMillis() + 86_400_000L).putString("license_code", "ABC").apply()
    }

    /**
     * 0 means unplugged. The tests treat BATTERY_PLUGGED_AC and BATTERY_PLUGGED_USB as mains.
     */
    private fun plugged(value: Int) =
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, value))

    /**
     * Builds a new service for each call and delivers one start command with the given action.
     */
    private fun runService(action: String? = null) =
        Robolectric.buildService(PowerMonitorService::class.java, Intent().setAction(action)).create().startCommand(0, 1)

    @Test
    fun startOnBatteryAlertsEachNumberAndTheReturnOfMainsAlertsAgain() {
        // Starting unplugged sends the battery text to both numbers. The last sent SMS goes to
        // phone_3, so phone_1 is sent first.
        plugged(0)
        runService()
        waitFor { prefs.getString("last_power", "") == "BATTERY" }
        val log = AlertLog.all(app)
        assertTrue(log, log.contains("gesendet an SMS: +491703333333\n${PowerMonitorService.DEFAULT_BATTERY_MESSAGE}"))
        assertTrue(log, log.contains("gesendet an SMS: +491701111111\n${PowerMonitorService.DEFAULT_BATTERY_MESSAGE}"))
        assertEquals("+491703333333", sms.lastSentMultipartTextMessageParams.destinationAddress)
        assertTrue(prefs.getBoolean("monitoring", false))

        // A stored ac_message replaces the default when mains returns.
        prefs.edit().putString("ac_message", "Strom da").apply()
        plugged(BatteryManager.BATTERY_PLUGGED_AC)
        runService(PowerMonitorService.ACTION_CHECK_NOW)
        waitFor { prefs.getString("last_power", "") == "AC" }
        assertEquals(listOf("Strom da"), sms.lastSentMultipartTextMessageParams.parts)
    }

    @Test
    fun startOnMainsSendsNothing() {
        // USB power counts as mains, and a start on mains writes nothing to the log.
        plugged(BatteryManager.BATTERY_PLUGGED_USB)
        runService()
        waitFor { prefs.getString("last_power", "") == "AC" }
        assertEquals("", prefs.getString("alert_log", ""))
    }

    @Test
    fun unreadablePlugStateKeepsTheLastStateAndTheIntervalIsClamped() {
        // No plug broadcast is sent here, so the state stays UNKNOWN. The stored 45 minutes is
        // clamped to 30, so the next check is 1,800,000 ms after the start, with 10 s allowed for
        // slack.
        prefs.edit().putInt("interval_minutes", 45).apply()
        val before = System.currentTimeMillis()
        runService()
        waitFor { prefs.getLong("last_monitor_check", 0L) > 0L }
        // Gives any late writes time to land before the test asserts that nothing was logged.
        Thread.sleep(500)
        assertEquals(PowerState.UNKNOWN.name, prefs.getString("last_power", ""))
        assertEquals("", prefs.getString("alert_log", ""))
        assertTrue(prefs.getLong("next_monitor_check", 0L) - before in 1_800_000L..1_810_000L)
    }

    @Test
    fun expiredLicenceStopsChecking() {
        // A licence that ended 1 ms after the epoch has expired: the check time is still stored,
        // but no state or alert is.
        prefs.edit().putLong("license_until", 1L).apply()
        plugged(0)
        runService()
        waitFor { prefs.getLong("last_monitor_check", 0L) > 0L }
        Thread.sleep(200)
        assertEquals(PowerState.UNKNOWN.name, prefs.getString("last_power", ""))
        assertEquals("", prefs.getString("alert_log", ""))
    }

    @Test
    fun emailAlertWithTheRelayUnreachableIsLoggedAsAnError() {
        // Email-only mode with one address; the check below expects no SMS to be sent.
        prefs.edit().putString("alert_mode", "email").putString("email_1", "a@example.org").apply()
        // Online, so the relay itself is asked
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // An active network with internet capability lets the send reach the relay, so the error
        // logged is not the missing-internet one.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        plugged(0)
        runService()
        waitFor { AlertLog.all(app).contains("E-Mail") }
        assertTrue(AlertLog.all(app), AlertLog.all(app).contains("Fehler: ") && !AlertLog.all(app).contains("Internetverbindung"))
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test
    fun smsWithoutPermissionIsLoggedAsAnError() {
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        // Calls the dispatcher directly, without the service, using the stored mode, which is SMS
        // here.
        AlertDispatcher.sendConfiguredAlerts(app, AlertDispatcher.alertDeliveryMode(app), "Test")
        assertTrue(AlertLog.all(app).contains("Fehler: SMS-Berechtigung fehlt an SMS: -"))
    }

    private fun fireSelfTestAlarm() {
        // The !! fails the test if no alarm was scheduled. Sending the pending intent and idling
        // the looper runs the alarm's receiver at once.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun selfTestAlarmSendsTheTestTextOnce() {
        // The day count does not matter because the alarm is fired directly. After the send, the
        // schedule is cleared, so it fires only once.
        SelfTestScheduler.schedule(app, 2, "sms")
        fireSelfTestAlarm()
        waitFor { sms.lastSentMultipartTextMessageParams != null }
        assertEquals(listOf("StromPing Selbsttest: Die App ist noch aktiv."), sms.lastSentMultipartTextMessageParams.parts)
        waitFor { SelfTestScheduler.scheduledAt(app) == 0L }
    }

    @Test
    fun selfTestWithoutLicenceLogsAndDropsTheSchedule() {
        // Without license_until the licence is inactive, so the alarm logs an error, sends no SMS
        // and removes both the schedule and the stored mode.
        prefs.edit().remove("license_until").apply()
        SelfTestScheduler.schedule(app, 1, "sms")
        fireSelfTestAlarm()
        waitFor { SelfTestScheduler.scheduledAt(app) == 0L }
        assertTrue(AlertLog.all(app).contains("Fehler: Freischaltung nicht aktiv"))
        assertNull(sms.lastSentMultipartTextMessageParams)
        assertFalse(prefs.contains(Prefs.KEY_AUTO_TEST_MODE))
    }
}
