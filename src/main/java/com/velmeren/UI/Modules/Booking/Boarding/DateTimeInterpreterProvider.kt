/*
 * Builds the DateTimeInterpreter that WeekView uses for day headers and hour labels, creating a
 * new interpreter on each invoke. Dates use WeekView's default date format in upper case. Times
 * use the 24-hour or 12-hour default format, chosen by the device setting read through the stored
 * context. Any formatting exception is printed and gives an empty label.
 */
package com.velmeren.UI.Modules.Booking.Boarding

import android.content.Context
import android.text.format.DateFormat
import com.alamkanak.weekview.DateTimeInterpreter
import com.alamkanak.weekview.WeekView
import java.util.Calendar

internal class DateTimeInterpreterProvider(private val context: Context) : () -> DateTimeInterpreter {
    override fun invoke(): DateTimeInterpreter {
        return object : DateTimeInterpreter {
            override fun interpretDate(date: Calendar): String {
                return try {
                    val sdf = WeekView.DEFAULT_DATE_FORMAT
                    sdf.format(date.time).toUpperCase()
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }

            override fun interpretTime(hour: Int, minutes: Int): String {
                // The calendar starts at the current moment and only its hour and minute are
                // replaced, which is enough because only time fields are formatted.
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minutes)

                return try {
                    if (DateFormat.is24HourFormat(context)) {
                        WeekView.DEFAULT_24H_TIME_FORMAT.format(calendar.time)
                    } else {
                        WeekView.DEFAULT_12H_TIME_FORMAT.format(calendar.time)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ""
                }
            }
        }
    }
}
