/*
 * Shows a 24-hour time picker and reports the chosen time through a callback. Callers use open,
 * which stores the initial date, the bounds and the callback, then shows the dialog.
 * onCreateDialog seeds the picker from the stored date. onTimeSet turns the picked hour and minute
 * into a Date and hands it to the completion callback.
 */
package brametra.com.idcontrol.common

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.TimePicker

import java.util.Calendar
import java.util.Date

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {
    var completion: ((Date) -> Unit)? = null
    var date: Date? = null
    var minDate: Date? = null
    var maxDate: Date? = null

    fun open(fragmentManager: FragmentManager,
             date: Date? = null,
             minDate: Date? = null,
             maxDate: Date? = null,
             completion: ((Date) -> Unit)? = null) {

        this.date = date
        this.minDate = minDate
        this.maxDate = maxDate
        this.completion = completion
        show(fragmentManager, "TimeDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val c = Calendar.getInstance()
        // Falls back to the current time when open received no date, so the picker starts at now.
        c.time = this.date ?: Date()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        return TimePickerDialog(activity, this, hour, minute, true)
    }

    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {

        val c = Calendar.getInstance()
        // The day comes from today, not from the date given to open, so only the hour and minute
        // come from the picker. For example, picking 14:30 yields today at 14:30:00.
        c.time = Date()
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)

        // Nothing is reported when no completion was passed to open.
        completion?.invoke(c.time)
    }
}
