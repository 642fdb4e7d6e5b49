/*
 * Shows a platform date picker set to a given date or to today, optionally bounded by a minimum
 * and a maximum, and passes the chosen day at midnight to a callback. open stores its arguments in
 * fields and then shows the dialog, and onCreateDialog reads those fields when it builds the
 * dialog. The fragment is its own OnDateSetListener, so the user's choice arrives in onDateSet.
 */
package brametra.com.idcontrol.common

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.widget.DatePicker
import java.util.Calendar
import java.util.Date

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private var date: Date? = null
    private var minDate: Date? = null
    private var maxDate: Date? = null
    private var completion: ((Date) -> Unit)? = null

    fun open(fragmentManager: FragmentManager, date: Date? = null, minDate: Date? = null, maxDate: Date? = null, completion: ((Date) -> Unit)? = null) {
        this.date = date
        this.minDate = minDate
        this.maxDate = maxDate
        this.completion = completion

        this.show(fragmentManager, "DateDialog")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        // A null date opens the picker on the current day.
        c.time = date ?: Date()
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects, so it is passed
        // unchanged.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(activity, this, year, month, day)
        minDate?.let {
            // The bounds widen to whole days, the minimum to 00:00:00.000 and the maximum to
            // 23:59:59.999, so both boundary days stay selectable.
            dialog.datePicker.minDate = it.getStartOfDay().time
        }
        maxDate?.let {
            dialog.datePicker.maxDate = it.getEndOfDay().time
        }
        return dialog
    }

    /**
     * month arrives zero-based, like Calendar.MONTH. Zeroing the time fields in the device time
     * zone gives the chosen day at 00:00:00.000.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        val c = Calendar.getInstance()
        c.set(Calendar.YEAR, year)
        c.set(Calendar.MONTH, month)
        c.set(Calendar.DAY_OF_MONTH, day)
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)

        completion?.invoke(c.time)
    }
}
