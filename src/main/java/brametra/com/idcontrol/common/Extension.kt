/*
 * Shared helpers: visibility and trimmed-text accessors for views, Date formatting and parsing
 * with SimpleDateFormat masks, Calendar-based day boundaries and comparisons, MD5 hex digests, and
 * an error message taken from a Throwable. Formatting, parsing and the Calendar helpers all use
 * the device's default locale and time zone.
 */
package brametra.com.idcontrol.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import retrofit2.HttpException

// View
fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * The JVM name keeps this from clashing with the extension below, which also compiles to a static
 * setVisible(View, boolean).
 */
@JvmName("setViewVisible") fun setVisible(view: View, value: Boolean) = view.setVisible(value)

fun View.setVisible(value: Boolean) {
    // Hidden views use GONE, so they take no layout space.
    visibility = (if (value) View.VISIBLE else View.GONE)
}

fun EditText.getTextTrimmed(): String {
    return text.toString().trim()
}

/**
 * The JVM name avoids a clash with getTextTrimmed, which a property getter would otherwise compile
 * to.
 */
val EditText.textTrimmed: String @JvmName("textTrimmed") get() = getTextTrimmed()

fun EditText.setTextTrimmed(value: String) {
    setText(value.trim())
}

/**
 * Always returns the trimmed text, whatever the field's visibility.
 */
fun EditText.getTextAndVisibility(): String? {
    return getTextTrimmed()
}

fun EditText.setTextAndVisibility(value: String?) {
    setText(value)
    // A null value hides the field.
    setVisible(value != null)
}

fun TextView.getTextAndVisibility(): String? {
    return text.toString().trim()
}

fun TextView.setTextAndVisibility(value: String?) {
    text = value
    setVisible(value != null)
}

fun RecyclerView.setLinear() {
    layoutManager = LinearLayoutManager(context)
}

// Util
fun Date.format(mask: String): String {
    // A new SimpleDateFormat is created on each call. It uses the default locale, so month names
    // in brExtensionDate follow the device language.
    val sdf = SimpleDateFormat(mask)
    return sdf.format(this)
}

fun Date.brDate(): String {
    return format("dd/MM/yyyy")
}

fun Date.brDateTime(): String {
    return format("dd/MM/yyyy HH:mm:ss")
}

fun Date.w3c(): String {
    // The quoted z is printed as the letter itself, after the local time of day.
    return format("yyyy-MM-dd'T'HH:mm:ss'z'")
}

fun Date.brExtensionDate(): String {
    return format("dd 'de' MMMM")
}

fun Date.brTime(): String {
    return format("HH:mm")
}

/**
 * Returns the first millisecond of the same day in the device time zone.
 */
fun Date.getStartOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

/**
 * Returns the last millisecond of the same day, 23:59:59.999.
 */
fun Date.getEndOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.set(Calendar.HOUR_OF_DAY, 23)
    cal.set(Calendar.MINUTE, 59)
    cal.set(Calendar.SECOND, 59)
    cal.set(Calendar.MILLISECOND, 999)
    return cal.time
}

/**
 * Compares day, month and year in the device time zone and ignores the time of day.
 */
fun Date.isSameDate(date: Date): Boolean {
    val calThis = Calendar.getInstance()
    calThis.time = this
    val calDate = Calendar.getInstance()
    calDate.time = date

    return calThis.get(Calendar.DAY_OF_MONTH) == calDate.get(Calendar.DAY_OF_MONTH) &&
            calThis.get(Calendar.MONTH) == calDate.get(Calendar.MONTH) &&
            calThis.get(Calendar.YEAR) == calDate.get(Calendar.YEAR)

}

fun String.parseSqlDate(): Date? {
    return parseDate("yyyy-MM-dd HH:mm:ss")
}

/**
 * The default mask expects a numeric offset such as -0300. Unparseable input returns null rather
 * than throwing.
 */
fun String.parseDate(mask: String = "yyyy-MM-dd'T'HH:mm:ssZ"): Date? {
    val sdf = SimpleDateFormat(mask)
    return try {
        sdf.parse(this)
    } catch (e: Exception) {
        null
    }
}

/**
 * With only hours and minutes in the mask, the date part of the result is the epoch day.
 */
fun String.parseTime(mask: String = "HH:mm"): Date? {
    val sdf = SimpleDateFormat(mask)
    return try {
        sdf.parse(this)
    } catch (e: Exception) {
        null
    }
}

fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    // Kotlin's toByteArray encodes the string as UTF-8.
    val digested = md.digest(toByteArray())
    return digested.joinToString("") {
        // Each of the 16 digest bytes becomes two lowercase hex digits, giving 32 characters.
        String.format("%02x", it)
    }
}

/**
 * Mutates the receiver in place, so every holder of this Date sees the change. Hour, minute and
 * second come from time; the receiver keeps its own milliseconds.
 */
fun Date.adjustTime(time: Date) {
    val dateComponents = Calendar.getInstance()
    val timeComponents = Calendar.getInstance()

    timeComponents.time = time
    dateComponents.time = this

    dateComponents.set(Calendar.HOUR_OF_DAY, timeComponents.get(Calendar.HOUR_OF_DAY))
    dateComponents.set(Calendar.MINUTE, timeComponents.get(Calendar.MINUTE))
    dateComponents.set(Calendar.SECOND, timeComponents.get(Calendar.SECOND))

    this.time = dateComponents.timeInMillis
}

/**
 * For HTTP errors this returns the raw error body, which OkHttp lets a caller read only once. Any
 * other error, or an empty body, gives the fixed generic message.
 */
fun Throwable.getError(): String {
    return when (this) {
        is HttpException -> this.response().errorBody()?.string() ?: "Ocorreu um erro"
        else -> "Ocorreu um erro"
    }
}
