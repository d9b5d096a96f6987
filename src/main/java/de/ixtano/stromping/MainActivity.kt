/*
 * Binds the layout's views in onCreate, fills them from the stored settings with fillFields and
 * writes them back with save. refresh rebuilds the status, licence, self-test and log texts from
 * preferences and the helper objects; it runs in onResume and after most button actions. Licence,
 * trial, content, version and diagnostics calls go through inBackground, which runs them on a new
 * thread and hands a Result back on the UI thread. Each text is chosen per call by localized, so
 * the language switch re-fills and refreshes the screen. The SMS receiver is registered in
 * onResume and removed in onPause.
 */
package de.ixtano.stromping

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The app's only screen: recipients and messages, monitoring, licence, self-test, alert log, and
 * the info pages, language and version check in the options menu.
 */
class MainActivity : Activity() {
    /**
     * Used only by time(), which formats in the device's time zone; for example, 1 ms after the
     * epoch gives a 01.01.1970 date there.
     */
    private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    /**
     * The key order matches phoneFields and emailFields, so zip pairs each key with its field; zip
     * stops at the shorter list.
     */
    private val phoneKeys = listOf(Prefs.KEY_PHONE_1, Prefs.KEY_PHONE_2, Prefs.KEY_PHONE_3)
    private val emailKeys = listOf(Prefs.KEY_EMAIL_1, Prefs.KEY_EMAIL_2, Prefs.KEY_EMAIL_3)
    /**
     * Read in both directions: fillFields looks up the button for a stored mode with getValue,
     * which throws for any mode not listed here, and save looks the mode up from the checked
     * button.
     */
    private val modeButtons = mapOf(
        Prefs.ALERT_MODE_SMS to R.id.modeSms,
        Prefs.ALERT_MODE_EMAIL to R.id.modeEmail,
        Prefs.ALERT_MODE_BOTH to R.id.modeBoth,
    )

    /**
     * Every lateinit view is assigned in onCreate before any listener or fillFields reads it;
     * reading one earlier throws.
     */
    private lateinit var statusText: TextView
    private lateinit var licenseText: TextView
    private lateinit var licenseInput: EditText
    private lateinit var phoneFields: List<EditText>
    private lateinit var emailFields: List<EditText>
    private lateinit var alertMode: RadioGroup
    private lateinit var acMessage: EditText
    private lateinit var batteryMessage: EditText
    private lateinit var intervalText: TextView
    private lateinit var intervalSeek: SeekBar
    private lateinit var selfTestDaysText: TextView
    private lateinit var selfTestDaysSeek: SeekBar
    private lateinit var selfTestText: TextView
    private lateinit var logText: TextView

    // Registered only while the screen is in front, so the log follows each SMS as it is sent.
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Reloads the whole log text from storage and ignores the intent's extras.
            logText.text = AlertLog.all(context)
        }
    }

    /**
     * Order matters: views are bound first, then listeners are wired, then the fields are filled,
     * and only then does background work start that may call refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        licenseText = findViewById(R.id.licenseText)
        licenseInput = findViewById(R.id.licenseInput)
        phoneFields = listOf(R.id.phone1, R.id.phone2, R.id.phone3).map { findViewById(it) }
        emailFields = listOf(R.id.email1, R.id.email2, R.id.email3).map { findViewById(it) }
        alertMode = findViewById(R.id.alertMode)
        acMessage = findViewById(R.id.acMessage)
        batteryMessage = findViewById(R.id.batteryMessage)
        intervalText = findViewById(R.id.intervalText)
        intervalSeek = findViewById(R.id.intervalSeek)
        selfTestDaysText = findViewById(R.id.selfTestDaysText)
        selfTestDaysSeek = findViewById(R.id.selfTestDaysSeek)
        selfTestText = findViewById(R.id.selfTestText)
        logText = findViewById(R.id.logText)

        // Progress starts at 0, so the label shows progress + 1; for example, progress 11 shows 12
        // minutes. The label also updates when fillFields sets the progress in code.
        intervalSeek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                intervalText.text = intervalLabel(progress + 1)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // The listener gets the activity so it can build its label through the public
        // selfTestDaysText.
        selfTestDaysSeek.setOnSeekBarChangeListener(SelfTestDaysSeekBarListener(selfTestDaysText, this))
        onClick(R.id.saveButton) { save() }
        // A null action starts plain monitoring, while the check button sends ACTION_CHECK_NOW;
        // both pass the same licence and permission check.
        onClick(R.id.startButton) { startMonitoring(null) }
        onClick(R.id.checkButton) { startMonitoring(PowerMonitorService.ACTION_CHECK_NOW) }
        onClick(R.id.stopButton) {
            stopService(Intent(this, PowerMonitorService::class.java))
            // The flag is cleared after stopService, so the refresh on the next line already shows
            // monitoring as off.
            Prefs.of(this).edit().putBoolean(Prefs.KEY_MONITORING, false).apply()
            refresh()
        }
        onClick(R.id.activateButton) {
            // The code is read here on the UI thread, because views must not be read from the
            // worker thread.
            val code = licenseInput.text.toString()
            inBackground({ LicenseManager.activateOnline(this, code) }) { showLicenseResult(it) }
        }
        onClick(R.id.trialButton) {
            // Only when syncTrialAvailability returns true is the fixed trial code sent to
            // activateOnline. Otherwise the refusal text is returned as a successful value, so
            // showLicenseResult shows it like a server reply.
            inBackground({
                if (LicenseManager.syncTrialAvailability(this)) {
                    LicenseManager.activateOnline(this, "TEST3TAGE")
                } else {
                    localized("Die Testphase wurde auf diesem Gerät bereits genutzt.", "The trial has already been used on this device.")
                }
            }) { showLicenseResult(it) }
        }
        onClick(R.id.selfTestButton) {
            // Days are progress + 1. The mode is the stored delivery mode, not an unsaved choice
            // in the radio group.
            SelfTestScheduler.schedule(this, selfTestDaysSeek.progress + 1, AlertDispatcher.alertDeliveryMode(this))
            refresh()
        }
        onClick(R.id.selfTestCancelButton) {
            SelfTestScheduler.cancel(this)
            refresh()
        }
        onClick(R.id.clearLogButton) {
            AlertLog.clear(this)
            refresh()
        }

        // Runs on every creation, so a recreated activity shows stored values rather than earlier
        // unsaved edits.
        fillFields()
        SelfTestScheduler.restore(this)
        // A failed refresh keeps the cached or built-in texts.
        inBackground({ AppContentManager.refresh(this) }) { }
        // The restore is tried only without an active licence. Only a successful true result
        // triggers a refresh; a false result or a failure leaves the screen as it is.
        if (!LicenseManager.isActive(this)) {
            inBackground({ LicenseManager.restoreStoredLicenseFromServer(this) }) { restored ->
                if (restored.getOrDefault(false)) refresh()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
        val filter = IntentFilter(AppEvents.ACTION_SMS_SENT)
        // RECEIVER_NOT_EXPORTED is passed only from Tiramisu on, where the constant exists; older
        // versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(smsReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(smsReceiver, filter)
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume; removing a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(smsReceiver)
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The language item always names the other language, since choosing it switches to that
        // one.
        val titles = if (isEnglish()) {
            listOf("Info", "Buy", "System", "Terms", "Deutsch", "Check for updates", "Licence diagnostics")
        } else {
            listOf("Info", "Kaufen", "System", "Nutzungsbedingungen", "English", "Nach Updates suchen", "Lizenz-Diagnose")
        }
        // Each item's id and order equal its index 0..6, which PAGES and the MENU_ constants
        // depend on.
        titles.forEachIndexed { index, title -> menu.add(Menu.NONE, index, index, title) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item's own title becomes the dialog title, so dialogs follow the menu's language.
        val title = item.title.toString()
        when (item.itemId) {
            in PAGES.indices -> showDialog(title, AppContentManager.text(this, PAGES[item.itemId]))
            MENU_LANGUAGE -> {
                // Toggles between "en" and "de". invalidateOptionsMenu rebuilds the titles, and
                // fillFields replaces unsaved field edits with stored values or the new language's
                // defaults.
                AppContentManager.setLanguage(this, if (isEnglish()) "de" else "en")
                invalidateOptionsMenu()
                fillFields()
                refresh()
            }
            MENU_VERSION -> inBackground({ VersionManager.checkOnline() }) { showVersion(title, it) }
            MENU_DIAGNOSTICS -> inBackground({
                // Both parts are joined with a blank line; on failure the dialog shows the error's
                // toString.
                LicenseManager.debugIdentitySummary(this) + "\n\n" + LicenseManager.trialDiagnostics(this)
            }) { showDialog(title, it.getOrElse { error -> error.toString() }) }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Public; "Tag" and "day" are used only for exactly 1, so 1 gives "Selbsttest in 1 Tag" and 3
     * gives "Selbsttest in 3 Tagen".
     */
    fun selfTestDaysText(days: Int): String =
        localized("Selbsttest in $days ${if (days == 1) "Tag" else "Tagen"}", "Self-test in $days ${if (days == 1) "day" else "days"}")

    private fun intervalLabel(minutes: Int): String =
        localized("Prüfintervall: $minutes Minuten", "Check interval: $minutes minutes")

    private fun fillFields() {
        val prefs = Prefs.of(this)
        // A missing key shows an empty field.
        phoneKeys.zip(phoneFields).forEach { (key, field) -> field.setText(prefs.getString(key, "")) }
        // email_1 falls back to the older single address, as AlertDispatcher reads it.
        emailFields[0].setText(prefs.getString(Prefs.KEY_EMAIL_1, prefs.getString(Prefs.KEY_EMAIL_ADDRESS, "")))
        // drop(1) skips the first pair, which the line above already filled with its fallback.
        emailKeys.zip(emailFields).drop(1).forEach { (key, field) -> field.setText(prefs.getString(key, "")) }
        alertMode.check(modeButtons.getValue(AlertDispatcher.alertDeliveryMode(this)))
        // A missing key gives null and so the default in the current language; a stored text is
        // shown unchanged.
        acMessage.setText(prefs.getString(Prefs.KEY_AC_MESSAGE, null) ?: defaultAcMessage())
        batteryMessage.setText(prefs.getString(Prefs.KEY_BATTERY_MESSAGE, null) ?: defaultBatteryMessage())
        // A stored 45 becomes 30 and progress 29; an unset value gives 5 and progress 4.
        val minutes = prefs.getInt(Prefs.KEY_INTERVAL_MINUTES, 5).coerceIn(1, 30)
        intervalSeek.progress = minutes - 1
        intervalText.text = intervalLabel(minutes)
        // Clamped to 1..7; a stored 0 shows as 1 day at progress 0.
        val days = prefs.getInt(Prefs.KEY_AUTO_TEST_DAYS, 1).coerceIn(1, 7)
        selfTestDaysSeek.progress = days - 1
        selfTestDaysText.text = selfTestDaysText(days)
    }

    private fun refresh() {
        val prefs = Prefs.of(this)
        val monitoring = prefs.getBoolean(Prefs.KEY_MONITORING, false)
        // Compares against the PowerState names; any other value, such as an empty string or
        // UNKNOWN, is shown as unknown.
        val lastPower = when (prefs.getString(Prefs.KEY_LAST_POWER, "")) {
            PowerState.AC.name -> localized("Netzstrom", "mains power")
            PowerState.BATTERY.name -> localized("Akku", "battery")
            else -> localized("unbekannt", "unknown")
        }
        // The first line is the licence summary, so the status text starts with the licence state.
        statusText.text = listOf(
            LicenseManager.summaryStatus(this),
            localized("Überwachung: ", "Monitoring: ") + if (monitoring) localized("aktiv", "on") else localized("aus", "off"),
            localized("Letzter Stromstatus: ", "Last power state: ") + lastPower,
            localized("Letzte Prüfung: ", "Last check: ") + time(prefs.getLong(Prefs.KEY_LAST_MONITOR_CHECK, 0L)),
            localized("Nächste Prüfung: ", "Next check: ") + time(prefs.getLong(Prefs.KEY_NEXT_MONITOR_CHECK, 0L)),
        ).joinToString("\n")
        // Uses the ok colour only when monitoring is on and the licence is active; any other
        // combination uses warn.
        statusText.setTextColor(getColor(if (monitoring && LicenseManager.isActive(this)) R.color.ok else R.color.warn))
        licenseText.text = LicenseManager.status(this)
        selfTestText.text = localized("Nächster Selbsttest: ", "Next self-test: ") + time(SelfTestScheduler.scheduledAt(this))
        logText.text = AlertLog.all(this)
    }

    private fun save() {
        // All values go into one editor. apply updates the in-memory preferences at once, so
        // fillFields below already reads the new values.
        val edit = Prefs.of(this).edit()
        phoneKeys.zip(phoneFields).forEach { (key, field) -> edit.putString(key, field.text.toString().trim()) }
        // email_1 is written even when it is blank, so after a save the older single address is no
        // longer used as its fallback.
        emailKeys.zip(emailFields).forEach { (key, field) -> edit.putString(key, field.text.toString().trim()) }
        // With no button checked the id is -1, no entry matches, and SMS is stored. Blank messages
        // are stored as the current language's defaults, and the interval is stored as progress +
        // 1.
        edit.putString(Prefs.KEY_ALERT_MODE, modeButtons.entries.firstOrNull { it.value == alertMode.checkedRadioButtonId }?.key ?: Prefs.ALERT_MODE_SMS)
            .putString(Prefs.KEY_AC_MESSAGE, acMessage.text.toString().trim().ifBlank { defaultAcMessage() })
            .putString(Prefs.KEY_BATTERY_MESSAGE, batteryMessage.text.toString().trim().ifBlank { defaultBatteryMessage() })
            .putInt(Prefs.KEY_INTERVAL_MINUTES, intervalSeek.progress + 1)
            .apply()
        // Re-reads what was just stored, so trimmed values and filled-in defaults appear in the
        // fields.
        fillFields()
        toast(localized("Einstellungen gespeichert.", "Settings saved."))
    }

    /**
     * Starts the service, or sends it a manual check; both need an active licence.
     */
    private fun startMonitoring(action: String?) {
        if (!LicenseManager.isActive(this)) {
            // This text stays until the next refresh replaces the status.
            statusText.text = localized("Nicht freigeschaltet: Die Überwachung wurde nicht gestartet.", "Not activated: monitoring was not started.")
            return
        }
        // SEND_SMS is needed only when the stored mode uses SMS, and POST_NOTIFICATIONS only from
        // Tiramisu on; permissions already granted are filtered out.
        val missing = listOfNotNull(
            Manifest.permission.SEND_SMS.takeIf { AlertDispatcher.usesSmsAlerts(AlertDispatcher.alertDeliveryMode(this)) },
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // The request is asynchronous, and the service is started on the next line without waiting
        // for the answer.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        startForegroundService(Intent(this, PowerMonitorService::class.java).setAction(action))
        toast(if (action == null) localized("Überwachung gestartet.", "Monitoring started.") else localized("Prüfung läuft.", "Checking now."))
    }

    private fun showLicenseResult(result: Result<String>) {
        // A failure becomes the prefix plus the error's toString.
        val message = result.getOrElse { localized("Lizenzprüfung fehlgeschlagen: ", "Licence check failed: ") + it }
        // refresh sets licenseText to the plain status, so it must run before the line below adds
        // the message on top.
        refresh()
        licenseText.text = "$message\n\n${LicenseManager.status(this)}"
    }

    private fun showVersion(title: String, result: Result<VersionManager.VersionCheck>) {
        // On failure it shows the error dialog, and the return leaves showVersion, not only the
        // lambda.
        val check = result.getOrElse {
            showDialog(title, localized("Versionsprüfung fehlgeschlagen: ", "Version check failed: ") + it)
            return
        }
        val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(check.message).setNegativeButton("OK", null)
        if (check.updateAvailable) {
            // The download button appears only when an update is available; it opens the URL with
            // ACTION_VIEW.
            dialog.setPositiveButton("Download") { _, _ -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(check.downloadUrl))) }
        }
        dialog.show()
    }

    private fun showDialog(title: String, message: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    /**
     * Runs blocking network work on a worker thread and hands its result, or its error, back to
     * the main thread.
     */
    private fun <T> inBackground(work: () -> T, done: (Result<T>) -> Unit) {
        // Each call starts its own thread and nothing cancels it. runCatching turns any thrown
        // Throwable into a failed Result.
        Thread {
            val result = runCatching(work)
            // The callback is skipped if the activity was destroyed meanwhile, so it never touches
            // views of a dead screen.
            runOnUiThread { if (!isDestroyed) done(result) }
        }.start()
    }

    /**
     * Buttons are TextView subclasses, so this cast works for them; a view of another type would
     * throw ClassCastException.
     */
    private fun onClick(id: Int, action: () -> Unit) = findViewById<TextView>(id).setOnClickListener { action() }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    /**
     * Any stored language other than "en" counts as German.
     */
    private fun isEnglish() = AppContentManager.language(this) == "en"

    private fun localized(german: String, english: String) = if (isEnglish()) english else german

    private fun defaultAcMessage() = localized(PowerMonitorService.DEFAULT_AC_MESSAGE, PowerMonitorService.DEFAULT_AC_MESSAGE_EN)

    private fun defaultBatteryMessage() = localized(PowerMonitorService.DEFAULT_BATTERY_MESSAGE, PowerMonitorService.DEFAULT_BATTERY_MESSAGE_EN)

    /**
     * Zero or negative times, meaning never stored, show as "-".
     */
    private fun time(millis: Long): String =
        if (millis > 0L) Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(formatter) else "-"

    companion object {
        // Menu item ids: the pages take 0..3, in this order.
        private val PAGES = listOf("info", "buy", "system", "terms")
        /**
         * These must stay at or above PAGES.size, because the PAGES.indices branch in
         * onOptionsItemSelected is tested first and would capture lower ids.
         */
        private const val MENU_LANGUAGE = 4
        private const val MENU_VERSION = 5
        private const val MENU_DIAGNOSTICS = 6
    }
}
