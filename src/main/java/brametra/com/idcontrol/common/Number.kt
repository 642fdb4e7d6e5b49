/*
 * Provides loose numeric casts, delayed or immediate posting of code to mainActivity's UI thread,
 * and percent and currency formatting.
 */
package brametra.com.idcontrol.common

import java.text.NumberFormat
import java.util.Locale
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * Only Int, Double and Float are recognised, tried in that order; a Double of 2.9 becomes 2, while
 * a Long or a String such as "3" yields defaultValue.
 */
fun castToInt(value: Any?, defaultValue: Int = 0): Int {
    return (value as? Int ?:
        ((value as? Double)?.toInt()) ?:
        ((value as? Float)?.toInt() ?:
            defaultValue))
}

@JvmName("castAnyToInt") fun Any?.castToInt(defaultValue: Int = 0): Int = castToInt(this, defaultValue)

fun castToDouble(value: Any?, defaultValue: Double = 0.0): Double {
    return (value as? Double ?:
        ((value as? Float)?.toDouble()) ?:
        ((value as? Int)?.toDouble() ?:
            defaultValue))
}

fun runOnMainThread(after: Long = 0, code: () -> Unit) {
    if(after.toInt() == 0) {
        mainActivity?.runOnUiThread { code() }
    } else {
        // The timer is cancelled once its one task has run, so its thread ends.
        val timer = Timer()
        timer.schedule(timerTask {
            timer.cancel()
            mainActivity?.runOnUiThread { code() }
        }, after)
    }
}

/**
 * Because castToInt matches only Int, Double and Float, a Long or Short receiver returns 0.
 */
fun Number.castInt(): Int { return castToInt(this) }

fun Number.castDouble(): Double { return castToDouble(this) }

fun Number.formatPercent(decimalsPlace: Int = 1): String {
    val value = this.castDouble()
    var nf = NumberFormat.getNumberInstance()
    nf.minimumFractionDigits = decimalsPlace
    nf.maximumFractionDigits = decimalsPlace
    // The value is not multiplied by 100, so 12.345 with one decimal place gives "12.3 %", using
    // the default locale's separators.
    return "${nf.format(value)} %"
}

fun Number.currency(): String {
    // The pt-BR locale is fixed, so output does not follow the device locale.
    val locale = Locale("pt", "BR")
    val formatter = NumberFormat.getCurrencyInstance(locale)
    return formatter.format(this)
}
