/*
 * Shows two bottom-sheet pickers that return a chosen date or time through callbacks, plus the
 * grids that draw a calendar. DayPickerDialog keeps three pieces of remembered state: the selected
 * day, the first day of the displayed month, and a year-mode flag. The arrows and the header
 * change what is displayed, and the body switches between DayGrid, which changes only the
 * selection, and MonthGrid, which jumps to another month and leaves year mode. TimePickerSheet
 * puts the Material time picker state in the same sheet layout. In both, the caller learns nothing
 * until a bottom button is pressed, and each button calls its own callback before onDismiss.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime

/**
 * Full month names indexed by monthValue - 1, so index 0 is the first month; used in the header
 * text and in the month-cell descriptions.
 */
private val MONTHS = listOf(
    "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
    "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
)
/**
 * Short labels drawn inside MonthGrid cells, indexed the same way as MONTHS.
 */
private val MONTHS_SHORT = listOf(
    "янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек",
)
/**
 * Column headers in Monday-first order, which matches the leading offset computed in DayGrid.
 */
private val WEEKDAYS = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")
/**
 * Month forms used in the spoken day descriptions of DayGrid, indexed by monthValue - 1.
 */
private val GENITIVE = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Окно выбора дня. [clear], если задан, добавляет кнопку сброса, которая вызывает [onClear]. */
@Composable
fun DayPickerDialog(
    initial: LocalDate?,
    onDismiss: () -> Unit,
    title: String = "Выберите день",
    clear: String? = null,
    onClear: () -> Unit = {},
    onPick: (LocalDate) -> Unit,
) {
    // Read once for the life of the sheet, so the today highlight does not move if the sheet stays
    // open past midnight.
    val today = remember { LocalDate.now() }
    // These remember calls have no keys, so a different initial passed after the first composition
    // is ignored; when initial is null, today is preselected.
    var selected by remember { mutableStateOf(initial ?: today) }
    // shown is always the first of a month, and month arithmetic on day 1 never clamps, so paging
    // stays aligned; for example, initial 2024-03-31 gives shown 2024-03-01.
    var shown by remember { mutableStateOf((initial ?: today).withDayOfMonth(1)) }
    // When true, the body shows the twelve-month grid and the arrows step by whole years instead
    // of months.
    var yearMode by remember { mutableStateOf(false) }

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
    horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                title,
                modifier = Modifier.padding(start = 8.dp, bottom = 12.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            CardSurface(
                modifier = Modifier
                    .widthIn(max = CALENDAR_MAX)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally),
            ) {
                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only pages the view; selected is untouched, so a chosen day stays chosen
                        // while the user browses other months.
                        IconButton(onClick = {
                            shown = if (yearMode) shown.minusYears(1) else shown.minusMonths(1)
                        }) {
                            Icon(
                                Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
                                contentDescription = if (yearMode) "Предыдущий год" else "Предыдущий месяц",
                            )
                        }
                        // The header text also toggles between the day and month views; weight(1f)
                        // lets it fill the space between the two arrows.
                        AppText(
                            if (yearMode) "${shown.year}"
                            else "${MONTHS[shown.monthValue - 1]} ${shown.year}",
                            modifier = Modifier
                                .weight(1f)
                                .clip(fieldShape)
                                .clickable(
                                    onClickLabel = if (yearMode) "К дням месяца"
                                    else "Выбрать месяц и год",
                                    role = Role.Button,
                                ) { yearMode = !yearMode }
                                .padding(vertical = 8.dp),
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        IconButton(onClick = {
                            shown = if (yearMode) shown.plusYears(1) else shown.plusMonths(1)
                        }) {
                            Icon(
                                Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                                contentDescription = if (yearMode) "Следующий год" else "Следующий месяц",
                            )
                        }
                    }

                    // Picking a month sets shown to that month in the displayed year and returns
                    // to the day grid, but does not change selected.
                    if (yearMode) {
                        MonthGrid(shown, today) {
                            shown = it
                            yearMode = false
                        }
                    } else {
                        // Tapping a day only updates selected; the caller is told only when Done
                        // is pressed.
                        DayGrid(shown, selected, today) { selected = it }
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The clear button appears only when a label is given; it calls onClear and then
                // onDismiss, and never calls onPick.
                if (clear != null) {
                    PillButton(
                        clear, { onClear(); onDismiss() }, Modifier.weight(1f),
                        ButtonKind.Secondary, ButtonSize.Large,
                    )
                }
                // Returns selected even when it lies in a month other than the one currently
                // displayed.
                PillButton(
                    "Готово", { onPick(selected); onDismiss() }, Modifier.weight(1f),
                    size = ButtonSize.Large,
                )
            }
        }
    }
}

/**
 * Draws one month as Monday-first week rows. month must be the first day of its month, because its
 * dayOfWeek sets the number of leading blanks and withDayOfMonth builds every date from it. Each
 * date is a circular button that reports the tapped day through onChoose.
 */
@Composable
private fun DayGrid(
    month: LocalDate,
    chosen: LocalDate,
    today: LocalDate,
    onChoose: (LocalDate) -> Unit,
) {
    // Пн-первой неделе смещение первого дня месяца — это его dayOfWeek - 1.
    val leading = List(month.dayOfWeek.value - 1) { null }
    // One LocalDate per day, from 1 up to the month length, so leap-year February gets 29 entries.
    val inMonth = (1..month.lengthOfMonth()).map { month.withDayOfMonth(it) }
    // Blanks come first, then dates; a 31-day month starting on Wednesday gives 2 + 31 = 33 cells.
    val cells = leading + inMonth
    // Those 33 cells split into four rows of 7 and a last row of 5; the row loop below pads short
    // rows so every row keeps seven equal columns.
    val weeks = cells.chunked(7)

    Column {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            for (label in WEEKDAYS) {
                AppText(
                    label,
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        for (week in weeks) {
            Row(modifier = Modifier.fillMaxWidth()) {
                for (i in 0 until 7) {
                    // A null here is either a leading blank or a slot past the end of the last
                    // week, and both render as an empty square.
                    val day = week.getOrNull(i)
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(2.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (day != null) {
                            val isSelected = day == chosen
                            val isToday = day == today
                            // A selected day gets a filled circle; today gets only an outline
                            // ring, and only when it is not selected, so the two styles never
                            // stack.
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .then(
                                        if (isSelected) Modifier
                                            .background(MaterialTheme.colorScheme.primary)
                                        else Modifier,
                                    )
                                    .then(
                                        if (!isSelected && isToday) Modifier.border(
                                            1.5.dp,
                                            MaterialTheme.colorScheme.primary,
                                            CircleShape,
                                        ) else Modifier,
                                    )
                                    .clickable(role = Role.Button) { onChoose(day) }
                                    .semantics {
                                        // Gives accessibility services the selection state and the
                                        // full date, because the visible text is only the day
                                        // number.
                                        selected = isSelected
                                        contentDescription =
                                            "${day.dayOfMonth} ${GENITIVE[day.monthValue - 1]} ${day.year}"
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                AppText(
                                    "${day.dayOfMonth}",
                                    fontWeight = if (isSelected || isToday) FontWeight.SemiBold else null,
                                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary
                                    else MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the twelve months of month's year as four rows of three. The filled cell is
 * month.monthValue, and the current-month accent applies only when the displayed year equals
 * today's year.
 */
@Composable
private fun MonthGrid(month: LocalDate, today: LocalDate, onChoose: (LocalDate) -> Unit) {
    Column(
        modifier = Modifier.padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // (1..12).chunked(3) yields [1,2,3], [4,5,6], [7,8,9] and [10,11,12].
        for (row in (1..12).chunked(3)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (m in row) {
                    val isSelectedMonth = m == month.monthValue
                    val isCurrent = m == today.monthValue && month.year == today.year
                    // A tap passes month.withMonth(m), which keeps day 1 and the year, so the
                    // result is again a valid first-of-month for DayGrid.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(fieldShape)
                            .background(
                                if (isSelectedMonth) MaterialTheme.colorScheme.primary
                                else fieldColor(),
                            )
                            .clickable(role = Role.Button) { onChoose(month.withMonth(m)) }
                            .semantics {
                                selected = isSelectedMonth
                                // The spoken label includes the year, which the short cell text
                                // leaves out.
                                contentDescription = "${MONTHS[m - 1]} ${month.year}"
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AppText(
                            MONTHS_SHORT[m - 1],
                            fontWeight = if (isSelectedMonth || isCurrent) FontWeight.SemiBold else null,
                            color = when {
                                // Selection takes priority over the current-month accent, so a
                                // selected current month shows on-primary text on the filled cell.
                                isSelectedMonth -> MaterialTheme.colorScheme.onPrimary
                                isCurrent -> MaterialTheme.colorScheme.primary
                                else -> MaterialTheme.colorScheme.onSurface
                            },
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Выбор времени штатным Material-пикером (часы и минуты, 24-часовой формат).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickerSheet(
    initial: LocalTime,
    onDismiss: () -> Unit,
    title: String = "Время",
    clear: String? = null,
    onClear: () -> Unit = {},
    onPick: (LocalTime) -> Unit,
) {
    // is24Hour makes the picker use a 0–23 hour, which LocalTime.of accepts directly when Done is
    // pressed.
    val state = rememberTimePickerState(
        initialHour = initial.hour,
        initialMinute = initial.minute,
        is24Hour = true,
    )

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 20.dp)
                .navigationBarsPadding(),
    horizontalAlignment = Alignment.Start,
        ) {
            AppText(
                title,
                modifier = Modifier.padding(start = 8.dp, bottom = 12.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            CardSurface(modifier = Modifier.fillMaxWidth()) {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Edits stay inside state until the Done button reads them; dismissing the
                    // sheet any other way discards them.
                    TimePicker(state = state)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (clear != null) {
                    PillButton(
                        clear, { onClear(); onDismiss() }, Modifier.weight(1f),
                        ButtonKind.Secondary, ButtonSize.Large,
                    )
                }
                // Builds the result from hour and minute only, so any seconds or nanoseconds in
                // initial are dropped.
                PillButton(
                    "Готово",
                    { onPick(LocalTime.of(state.hour, state.minute)); onDismiss() },
                    Modifier.weight(1f),
                    size = ButtonSize.Large,
                )
            }
        }
    }
}

/**
 * Caps the width of the calendar card; day cells are square and sized by column width, so without
 * this cap they would grow very large on wide screens.
 */
private val CALENDAR_MAX = 400.dp
