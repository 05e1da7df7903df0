/*
 * Holds each fixed icon or text used on the plans screen in a private top-level lambda that is
 * built once when the file is initialized. Each lambda is exposed through an internal read-only
 * property whose getter returns that same object. Callers pass these properties as slot arguments,
 * nothing here is mutated, and they can be read in any order. Five of the seven icons are
 * decorative at 18 dp with no content description, while the watchers and add icons carry one.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Today
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hint

/**
 * Composable content kept as singletons so it is not recreated on recomposition.
 */

private val emptyDatedHintLambda: @Composable LazyItemScope.() -> Unit = {
            Hint(
                    text =
                            "С датой пока ничего. Дела без даты — выше, в «Без даты».",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 12.dp)
            )
        }

/**
 * The LazyItemScope receiver matches the content parameter of LazyListScope.item, so this hint can
 * be passed straight in as a lazy-list item. Its padding of 6 dp at the sides and 12 dp above and
 * below is built in, so callers do not add it.
 */
internal val plansEmptyDatedHint get() = emptyDatedHintLambda

/**
 * This icon has a content description, so accessibility services announce it, unlike the
 * decorative 18 dp icons below.
 */
private val watchersIconLambda: @Composable () -> Unit = {
                            Icon(Icons.Outlined.Visibility, contentDescription = "Наблюдатели")
                        }

internal val plansWatchersIcon get() = watchersIconLambda

private val addToPlansIconLambda: @Composable () -> Unit = {
                Icon(Icons.Outlined.Add, contentDescription = "Добавить в планы")
            }

internal val plansAddIcon get() = addToPlansIconLambda

private val undatedTitleLambda: @Composable () -> Unit = {
                AppText(text = "Без даты")
            }

internal val plansUndatedTitle get() = undatedTitleLambda

/**
 * A null content description marks the icon as decorative. The fixed 18 dp size applies whatever
 * slot receives it.
 */
private val undatedInboxIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val plansUndatedInboxIcon get() = undatedInboxIconLambda

private val allAssistantsTextLambda: @Composable () -> Unit = {
                AppText(text = "Все ассистенты")
            }

internal val plansAllAssistantsText get() = allAssistantsTextLambda

private val todayIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Today, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val plansTodayIcon get() = todayIconLambda

private val todayTextLambda: @Composable () -> Unit = {
                AppText(text = "Сегодня")
            }

internal val plansTodayText get() = todayTextLambda

private val tomorrowTextLambda: @Composable () -> Unit = {
                AppText(text = "Завтра")
            }

internal val plansTomorrowText get() = tomorrowTextLambda

private val eventIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Event, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val plansEventIcon get() = eventIconLambda

private val calendarMonthIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.CalendarMonth, contentDescription = null, modifier = Modifier.size(18.dp))
}

internal val plansCalendarMonthIcon get() = calendarMonthIconLambda

/**
 * Shows the same text as plansUndatedTitle, but it is a separate lambda instance. The two
 * properties therefore never return the same object and can be changed independently.
 */
private val undatedFilterTextLambda: @Composable () -> Unit = {
                AppText(text = "Без даты")
            }

internal val plansUndatedFilterText get() = undatedFilterTextLambda

private val undatedFilterIconLambda: @Composable () -> Unit = {
    Icon(Icons.Outlined.Inbox, contentDescription = null, modifier = Modifier.size(18.dp))
}

/**
 * Identical in content to plansUndatedInboxIcon, yet a distinct object. Editing one icon does not
 * change the other.
 */
internal val plansUndatedFilterIcon get() = undatedFilterIconLambda
