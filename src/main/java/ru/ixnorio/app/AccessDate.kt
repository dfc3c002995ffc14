/*
 * Turns a Unix time in seconds into a day.month.year string, in the default time zone or a chosen
 * one.
 */
package ru.ixnorio.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Дата доступа в формате дд.мм.гггг по переданному часовому поясу. */
object AccessDate {
    /**
     * Seconds are multiplied by 1000 for Date, so 86400 gives 02.01.1970 in UTC.
     */
    fun format(epochSeconds: Long, zone: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat("dd.MM.yyyy", Locale.forLanguageTag("ru-RU")).apply {
            timeZone = zone
        }.format(Date(epochSeconds * 1000))
}
