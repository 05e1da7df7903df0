package com.zenmerex.app.core.text

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Дата для разделителя дня: формат зависит от того, совпадает ли год с текущим. */
fun ruDay(at: Long, now: Long): String {
    val loc = Locale.forLanguageTag("")
    val year = SimpleDateFormat("yyyy", loc)
    val pattern = if (year.format(Date(at)) == year.format(Date(now)))
        "" else ""
    return SimpleDateFormat(pattern, loc).format(Date(at))
}
