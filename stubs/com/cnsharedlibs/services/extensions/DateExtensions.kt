// Stand-in for the date extensions of the maker's shared library (not served).
package com.cnsharedlibs.services.extensions

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

private val dayFormat = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)
private val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

/** The day as the day wheel lists it, e.g. "Wed, Dec 16". */
fun LocalDateTime.convertToTimePickerDate(): String = format(dayFormat)

/** The time as the hour wheel lists it ("5:15 PM"), or else as the interval it starts ("5:15 PM - 5:30 PM"). */
fun LocalDateTime.convertLocalDateTimeToInterval(minutes: Long = 15, isTimePicker: Boolean = false): String =
    if (isTimePicker) format(timeFormat) else "${format(timeFormat)} - ${plusMinutes(minutes).format(timeFormat)}"
