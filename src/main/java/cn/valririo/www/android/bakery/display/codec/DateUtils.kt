/*
 * Formats epoch-millisecond timestamps as text with a caller-chosen SimpleDateFormat pattern,
 * using the device's default time zone.
 */
package cn.valririo.www.android.bakery.display.codec

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {

    @SuppressLint("SimpleDateFormat")
    fun formatTime(time: Long, pattern: String): String {
        val simpleDateFormat = SimpleDateFormat(pattern)
        return simpleDateFormat.format(Date(time))
    }


    fun getTimePattern(): String {
        return TIME_PATTERN
    }

    /**
     * Gives 24-hour hours and minutes, such as 14:05.
     */
    private const val TIME_PATTERN = "HH:mm"
}
