/*
 * Holds the key names and alert-mode values shared across the app, and opens the one private
 * SharedPreferences file they are stored in. Every reader and writer goes through of(), so all of
 * them share the same store.
 */
package de.ixtano.stromping

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Name of the single preferences file. Changing it would make all saved settings unreachable,
     * because of() would then open a new, empty file.
     */
    private const val NAME = "StromPing"

    const val KEY_EMAIL_1 = "email_1"
    const val KEY_EMAIL_2 = "email_2"
    const val KEY_EMAIL_3 = "email_3"
    const val KEY_PHONE_1 = "phone_1"
    const val KEY_PHONE_2 = "phone_2"
    const val KEY_PHONE_3 = "phone_3"
    const val KEY_PHONE_4 = "phone_4"
    const val KEY_PHONE_5 = "phone_5"
    const val KEY_PHONE_6 = "phone_6"
    const val KEY_PHONE_7 = "phone_7"
    const val KEY_PHONE_8 = "phone_8"
    const val KEY_INTERVAL_MINUTES = "interval_minutes"
    const val KEY_MONITORING = "monitoring"
    const val KEY_AC_MESSAGE = "ac_message"
    const val KEY_BATTERY_MESSAGE = "battery_message"
    const val KEY_ALERT_LOG = "alert_log"
    const val KEY_EMAIL_ADDRESS = "email_address"
    const val KEY_ALERT_MODE = "alert_mode"
    const val KEY_PENDING_ALERT_MODE = "pending_alert_mode"
    const val KEY_LANGUAGE = "language"
    const val KEY_SMS_LOG = "sms_log"
    const val KEY_LAST_POWER = "last_power"
    const val KEY_LAST_MONITOR_CHECK = "last_monitor_check"
    const val KEY_NEXT_MONITOR_CHECK = "next_monitor_check"
    const val KEY_LICENSE_CODE = "license_code"
    const val KEY_LICENSE_UNTIL = "license_until"
    const val KEY_TRIAL_USED = "trial_used"
    const val KEY_DEVICE_HASH = "device_hash"
    const val KEY_STABLE_DEVICE_ID = "stable_device_id"
    const val KEY_LAST_LICENSE_CHECK = "last_license_check"
    const val KEY_TERMS_ACCEPTED = "terms_accepted"
    const val KEY_AUTO_TEST_AT = "auto_test_at"
    const val KEY_AUTO_TEST_DAYS = "auto_test_days"
    const val KEY_AUTO_TEST_MODE = "auto_test_mode"
    const val KEY_SMS_PERMISSION_HINT_SHOWN = "sms_permission_hint_shown"
    const val KEY_CONTENT_CACHE = "content_cache"
    const val KEY_CONTENT_CACHE_TIME = "content_cache_time"
    const val KEY_CONTACT_LOG = "contact_log"
    const val KEY_VERSION_INFO_URL = "version_info_url"

    /**
     * These are the values written under the mode keys. SelfTestScheduler.scheduledMode falls back
     * to ALERT_MODE_SMS when the stored mode is missing or blank.
     */
    const val ALERT_MODE_SMS = "sms"
    const val ALERT_MODE_EMAIL = "email"
    const val ALERT_MODE_BOTH = "both"

    /**
     * Each call opens the store by the same name in MODE_PRIVATE. Callers can fetch it on demand
     * instead of keeping an instance, and they still see each other's edits.
     */
    fun of(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
