/*
 * Sends one text to one number. It returns a German error message on failure and null once the
 * send has been handed to the system.
 */
package de.ixtano.stromping

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager

object SmsSender {
    fun send(context: Context, number: String, message: String): String? {
        val target = number.trim()
        if (target.isEmpty()) return "Keine Handynummer eingetragen."
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return "SMS-Berechtigung fehlt."
        }

        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }

        // divideMessage splits long text into a multipart SMS. No sent or delivery intents are
        // passed, so a null result only means the message was queued.
        manager.sendMultipartTextMessage(target, null, manager.divideMessage(message), null, null)
        return null
    }
}
