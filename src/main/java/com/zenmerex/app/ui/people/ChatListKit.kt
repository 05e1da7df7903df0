/*
 * Shared building blocks for the chat list: text styles read from the Material theme, a timestamp
 * formatter relative to the current day, the row frame and grey placeholder rows for loading.
 * listTime measures against the local midnight that startOfToday computes. A caller can compute
 * today once and pass it, so that many rows are formatted against one reference. LoadingRows
 * reuses ChatRowFrame, so the placeholders have the same padding, spacing and alignment as real
 * rows.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The chat list's name line. */
val nameStyle: TextStyle @Composable get() = MaterialTheme.typography.bodyLarge

/** The time at the end of a chat row's name line. */
val timeStyle: TextStyle @Composable get() = MaterialTheme.typography.labelMedium

/** The preview under a chat row's name. */
val previewStyle: TextStyle @Composable get() = MaterialTheme.typography.bodyMedium

/** Midnight of today in the device's zone, in ms. */
fun startOfToday(now: Long = System.currentTimeMillis()): Long =
    Calendar.getInstance().apply {
        // The Calendar uses the default time zone, so zeroing the four time fields keeps the local
        // date and lands on its midnight.
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

/**
 * A list time: "14:05" for today ([today] is today's midnight), a weekday for the last six days,
 * "3 мар." this year, "03.03.24" before; "" for no time.
 */
fun listTime(at: Long, today: Long = startOfToday()): String {
    // Zero or a negative value means no time and yields an empty string.
    if (at <= 0) return ""
    // The formatter gets a fixed Russian locale, so weekday and month abbreviations stay Russian
    // whatever the device language is.
    val ru = Locale.forLanguageTag("ru")
    // The branches are tested top to bottom, and the first match picks the pattern.
    val pattern = when {
        at >= today -> "HH:mm"
        // 6 × 86,400,000 ms is six 24-hour days before today's midnight. With today as Friday
        // 00:00, anything from the previous Saturday 00:00 onwards shows a weekday.
        at >= today - 6 * 86_400_000L -> "EE"
        // Compares the calendar years of at and today, both in the default zone, so an older date
        // from this year gets day and month without a year.
        Calendar.getInstance().apply { timeInMillis = at }.get(Calendar.YEAR) ==
            Calendar.getInstance().apply { timeInMillis = today }.get(Calendar.YEAR) -> "d MMM"
        else -> "dd.MM.yy"
    }
    // A new SimpleDateFormat is built on each call and formats in the default time zone.
    return SimpleDateFormat(pattern, ru).format(Date(at))
}

/** The frame of a chat-list row: [photo], then [titleRow] over [preview]. */
@Composable
fun ChatRowFrame(
    modifier: Modifier = Modifier,
    photo: @Composable () -> Unit,
    titleRow: @Composable RowScope.() -> Unit,
    preview: @Composable RowScope.() -> Unit = {},
) {
    // The caller's modifier is applied first, so its clicks or background cover the row's own
    // padding.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        photo()
        // The weight lets the text column take all the width left after the photo.
        Column(Modifier.weight(1f)) {
            // Both inner rows hand their content a RowScope, so slots can use weight or alignment
            // inside the line.
            Row(verticalAlignment = Alignment.CenterVertically, content = titleRow)
            Row(verticalAlignment = Alignment.CenterVertically, content = preview)
        }
    }
}

/** Grey placeholder rows while the chat list loads. */
@Composable
fun LoadingRows(count: Int = 3) {
    val fill = MaterialTheme.colorScheme.surfaceVariant
    // One content description covers the whole block, so accessibility announces loading once
    // rather than once per bar.
    Column(Modifier.semantics { contentDescription = "Загрузка" }) {
        // A count of zero emits an empty column.
        repeat(count) {
            // The bars fill half and 80% of the width to suggest a name and a longer preview.
            ChatRowFrame(
                photo = { Box(Modifier.size(52.dp).clip(CircleShape).background(fill)) },
                titleRow = { Box(Modifier.fillMaxWidth(0.5f).height(14.dp).clip(CircleShape).background(fill)) },
                preview = { Box(Modifier.padding(top = 8.dp).fillMaxWidth(0.8f).height(12.dp).clip(CircleShape).background(fill)) },
            )
        }
    }
}
