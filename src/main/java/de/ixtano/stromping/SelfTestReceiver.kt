/*
 * Runs the scheduled self-test off the main thread when its alarm broadcast arrives.
 */
package de.ixtano.stromping

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SelfTestReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != SelfTestScheduler.ACTION_SELF_TEST) return
        val pending = goAsync()
        Thread {
            try {
                SelfTestScheduler.run(context.applicationContext)
            } finally {
                // This sits in finally so the pending broadcast is released even when run throws.
                pending.finish()
            }
        }.start()
    }
}
