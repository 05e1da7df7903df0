package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText

/** Найденное сообщение: отрывок с выделенными словами, автор и время; нажатие открывает чат на нём. */
@Composable
internal fun OpenHit(
    hit: HappierClient.SearchHit,
    sessionId: String,
    info: SessionInfo?,
    terms: List<String>,
    onOpen: (sessionId: String, highlightSeq: Long?) -> Unit,
) {
    val text = remember(hit.snippet, terms) { hit.snippet.highlight(terms) }
    Column(
        Modifier.fillMaxWidth()
            .clickable { onOpen(sessionId, hit.seq) }
            .padding(horizontal = 22.dp, vertical = 8.dp),
    ) {
        AppText(text, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // Only the role "user" is the reader; every other role is the agent.
        val who = if (hit.role == "user") "Вы" else (info?.agent?.title ?: "Агент")
        AppText(
            listOf(who, relativeTime(hit.at)).filter { it.isNotEmpty() }.joinToString(" · "),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Текст с выделенными полужирным вхождениями слов [terms], без учёта регистра. */
internal fun String.highlight(terms: List<String>): AnnotatedString {
    val lower = lowercase()
    val marks = BooleanArray(length)
    for (t in terms.filter { it.isNotBlank() }) {
        var at = lower.indexOf(t.lowercase())
        while (at >= 0) {
            for (i in at until minOf(length, at + t.length)) marks[i] = true
            at = lower.indexOf(t.lowercase(), at + t.length)
        }
    }
    // Inside the builder a bare `length` is the builder's own (0 at first): the snippet's is named.
    return buildAnnotatedString {
        var i = 0
        while (i < this@highlight.length) {
            val on = marks[i]
            var j = i
            while (j < this@highlight.length && marks[j] == on) j++
            if (on) pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
            append(this@highlight.substring(i, j))
            if (on) pop()
            i = j
        }
    }
}
