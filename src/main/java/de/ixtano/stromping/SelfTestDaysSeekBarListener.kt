/*
 * Keeps a day-count label in step with a seek bar, with the activity formatting the text.
 */
package de.ixtano.stromping

import android.widget.SeekBar
import android.widget.TextView

class SelfTestDaysSeekBarListener(
    private val selfTestDaysLabel: TextView,
    private val activity: MainActivity
) : SeekBar.OnSeekBarChangeListener {

    /**
     * Runs for user drags and programmatic changes alike, since fromUser is ignored.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Seek bar progress is zero-based, the day count starts at 1
        selfTestDaysLabel.text = activity.selfTestDaysText(progress + 1)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
