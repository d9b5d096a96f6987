/*
 * Broadcasts an SMS-sent event with number, time and status, limited by setPackage to this app's
 * own package so only its receivers get it.
 */
package de.ixtano.stromping

import android.content.Context
import android.content.Intent

object AppEvents {

    const val ACTION_SMS_SENT = "de.ixtano.stromping.SMS_SENT"
    const val EXTRA_TIME = "time"
    const val EXTRA_NUMBER = "number"
    const val EXTRA_STATUS = "status"

    fun notifySms(context: Context, number: String, time: String, status: String) {
        context.sendBroadcast(
            Intent(ACTION_SMS_SENT)
                .setPackage(context.packageName)
                .putExtra(EXTRA_TIME, time)
                .putExtra(EXTRA_NUMBER, number)
                .putExtra(EXTRA_STATUS, status)
        )
    }
}
