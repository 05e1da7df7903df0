/*
 * Shows who authored a plan item and when it changed, as small rows of an avatar followed by text.
 * rememberPlanAuthors builds a PlanAuthors lookup from the client's sessions and account settings,
 * and ProvidePlanAuthors publishes it through LocalPlanAuthors. PlanByline and PlanAuthorship read
 * that local, resolve the creator and editor ids from PlanTime, and draw each person with
 * AuthorFace. The lookup must be provided higher in the tree, or every lookup falls back to the
 * default.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText

import java.time.LocalDate

/**
 * With the NONE default, composables read outside ProvidePlanAuthors resolve every id through
 * PlanAuthors.NONE instead of failing.
 */
val LocalPlanAuthors = compositionLocalOf { PlanAuthors.NONE }

/** Авторы планов: ассистенты по id их сессий, пересчитываются при смене сессий или настроек аккаунта. */
@Composable
fun rememberPlanAuthors(client: HappierClient): PlanAuthors {
    // Both flows are collected as state, so a change in either one recomposes this function and
    // changes the remember keys below.
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    return remember(sessions, accountSettings) {
        // Keys each assistant by its session id; if two assistants share an id, associateBy keeps
        // the last one in the list.
        PlanAuthors(Assistants.list(sessions.values, accountSettings).associateBy { it.session.id })
    }
}

@Composable
fun ProvidePlanAuthors(client: HappierClient, content: @Composable () -> Unit) {
    // The lookup is rebuilt by rememberPlanAuthors inside this provider, so everything in content
    // sees up-to-date authors.
    CompositionLocalProvider(LocalPlanAuthors provides rememberPlanAuthors(client), content)
}

@Composable
fun AuthorFace(author: PlanAuthor, size: Dp = 16.dp) {
    // The current user is drawn as a primary-colored circle with a person icon at 70% of its size
    // (a 16 dp circle holds an 11.2 dp icon); any other author is drawn by AssistantAvatar.
    if (author.me) {
        Box(
            Modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Person,
                contentDescription = null,
                modifier = Modifier.size(size * 0.7f),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
        }
    } else {
        AssistantAvatar(name = author.name, pack = author.pack, size = size)
    }
}

/**
 * Строка «автор · когда изменено · extra» с лицом того, кто правил последним.
 * Автор — из [LocalPlanAuthors].
 */
@Composable
fun PlanByline(
    item: PlanItem,
    today: LocalDate,
    modifier: Modifier = Modifier,
    extra: String? = null,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // Only the last editor appears in the byline; the creator is never shown here.
    val author = LocalPlanAuthors.current.of(PlanTime.editor(item))
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AuthorFace(author)
        Spacer(Modifier.width(6.dp))
        // listOfNotNull drops a missing name, change text or extra, so no stray separators appear:
        // with a null name and extra "draft", the line reads as the change words, then " · draft".
        AppText(
            listOfNotNull(author.name, PlanTime.changedWords(item.updatedAt, today), extra).joinToString(" · "),
            color = color,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Кто создал запись и кто изменил её последним. Если это один и тот же автор и правка была меньше
 * чем через минуту после создания, выводится одна строка.
 */
@Composable
fun PlanAuthorship(item: PlanItem, today: LocalDate, modifier: Modifier = Modifier) {
    val who = LocalPlanAuthors.current
    val creator = who.of(PlanTime.creator(item))
    val editor = who.of(PlanTime.editor(item))
    // For example, with the same author, createdAt 1_000 and updatedAt 50_000 differ by 49_000,
    // which gives one line, while updatedAt 70_000 gives 69_000 and two lines; a different editor
    // always gives two lines, whatever the timing.
    val singleHand = PlanTime.creator(item) == PlanTime.editor(item) && item.updatedAt - item.createdAt < 60_000L
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (singleHand) {
            // Одна рука — одна строка. Вторая только повторила бы её.
            Line(creator, "создано и изменено ${PlanTime.changedWords(item.updatedAt, today)}")
        } else {
            // Тот, кто правил последним, — сверху.
            Line(editor, "изменено ${PlanTime.changedWords(item.updatedAt, today)}")
            // This line uses createdAt, while the editor line above uses updatedAt.
            Line(creator, "создано ${PlanTime.changedWords(item.createdAt, today)}", Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun Line(author: PlanAuthor, words: String, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AuthorFace(author)
        Spacer(Modifier.width(6.dp))
        // Unlike PlanByline, the text may wrap to two lines before it is ellipsized.
        AppText(
            "${author.name} · $words",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
