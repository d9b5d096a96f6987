/*
 * Checks, under Robolectric, the helpers that turn stored settings into alert behaviour. Each test
 * writes settings through the same Prefs object the helpers read from, then asserts what
 * AlertDispatcher, AlertLog, AppContentManager or SelfTestScheduler make of them.
 */
package de.ixtano.stromping

import android.app.AlarmManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the alerts rest on: recipients, alert mode, the log, texts and the self-test schedule. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit builds a new test instance for each test method, so these fields are created again
     * every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs.of(app)

    @Test
    fun recipientsAreTrimmedInSlotOrderAndEmailsFallBackAndDeduplicate() {
        // Slots 1, 2 and 8 are filled with gaps. The blank slot 2 must be dropped, and the others
        // must come back trimmed and in slot order.
        prefs.edit().putString("phone_1", " +491701 ").putString("phone_2", " ").putString("phone_8", "+491708")
            .putString("email_address", "a@example.org").putString("email_2", " a@example.org ").putString("email_3", "b@example.org").apply()
        assertEquals(listOf("+491701", "+491708"), AlertDispatcher.savedPhoneNumbers(app))
        // email_address acts as the first e-mail slot. email_2 trims to the same address and is
        // removed as a duplicate, so two of the three remain.
        assertEquals(listOf("a@example.org", "b@example.org"), AlertDispatcher.savedEmailAddresses(app))
    }

    @Test
    fun unknownAlertModeFallsBackToSms() {
        // An unrecognised mode must read back as sms.
        prefs.edit().putString("alert_mode", "fax").apply()
        assertEquals("sms", AlertDispatcher.alertDeliveryMode(app))
        // The mode "both" counts as SMS and e-mail at once.
        assertTrue(AlertDispatcher.usesSmsAlerts("both") && AlertDispatcher.usesEmailAlerts("both"))
        assertTrue(!AlertDispatcher.usesEmailAlerts("sms") && !AlertDispatcher.usesSmsAlerts("email"))
    }

    @Test
    fun alertLogKeepsTheNewest200First() {
        // Entries 0 to 200 make 201, one more than the limit of 200.
        repeat(201) { AlertLog.add(app, "E-Mail", "x@example.org", "Meldung $it", "gesendet") }
        val entries = AlertLog.all(app).split("\n---\n")
        assertEquals(200, entries.size)
        // Newest first: entry 200 leads, and entry 0 is dropped as the oldest, so entry 1 ends the
        // list.
        assertTrue(entries.first().endsWith("Meldung 200"))
        assertTrue(entries.last().endsWith("Meldung 1"))
    }

    @Test
    fun textsFallBackToGermanAndToBuiltInTexts() {
        // "fr" is not kept, so the language resolves to "de".
        AppContentManager.setLanguage(app, "fr")
        assertEquals("de", AppContentManager.language(app))
        // The blank info text must give way to the built-in default, while the non-blank buy text
        // is used as cached.
        prefs.edit().putString("content_cache", """{"de":{"info":" ","buy":"Kaufen"}}""").apply()
        assertEquals(AppContentManager.defaults("de")["info"], AppContentManager.text(app, "info"))
        assertEquals("Kaufen", AppContentManager.text(app, "buy"))
        // A cache that is not JSON must fall back to the built-in texts rather than fail.
        prefs.edit().putString("content_cache", "kein JSON").apply()
        assertEquals(AppContentManager.defaults("de")["buy"], AppContentManager.text(app, "buy"))
    }

    @Test
    fun selfTestClampsDaysAndIgnoresPastOrCancelledSchedules() {
        // 30 days is cut to the maximum of 7, and an empty mode is stored as sms.
        SelfTestScheduler.schedule(app, 30, "")
        assertEquals(7, prefs.getInt(Prefs.KEY_AUTO_TEST_DAYS, 0))
        assertEquals("sms", SelfTestScheduler.scheduledMode(app))
        // 0 days is raised to the minimum of 1.
        SelfTestScheduler.schedule(app, 0, "email")
        assertEquals(1, prefs.getInt(Prefs.KEY_AUTO_TEST_DAYS, 0))

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        SelfTestScheduler.cancel(app)
        // After cancel, run must write nothing, so the log still reports that it is empty.
        SelfTestScheduler.run(app)
        assertEquals("Noch keine Meldungen vorhanden.", AlertLog.all(app))
        // restore must not set an alarm for a due time one second in the past.
        prefs.edit().putLong(Prefs.KEY_AUTO_TEST_AT, System.currentTimeMillis() - 1000L).apply()
        SelfTestScheduler.restore(app)
        assertNull(alarms.nextScheduledAlarm)
    }
}
