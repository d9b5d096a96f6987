/*
 * Shares one battery-changed filter for reading the sticky battery broadcast.
 */
package de.ixtano.stromping

import android.content.IntentFilter

object IntentFilterHolder {
    val batteryChanged: IntentFilter =
        IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED)
}
