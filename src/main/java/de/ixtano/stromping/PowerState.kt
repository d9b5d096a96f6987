/*
 * Power source states; UNKNOWN covers unreadable plug values and the reset at start.
 */
package de.ixtano.stromping

enum class PowerState {
    AC,
    BATTERY,
    UNKNOWN
}
