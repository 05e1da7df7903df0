/*
 * Renders one row of the native session list and delegates its click to openNativeSession, passing
 * along the shared state holders and the client. The busy list is the shared signal for an
 * in-progress transfer. While it holds the session's remoteSessionId, the row ignores clicks,
 * swaps its subtitle for a transfer message and shows a spinner. Because busy is a
 * SnapshotStateList read during composition, the row recomposes when that list changes.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors

import kotlinx.coroutines.CoroutineScope

/**
 * Строка Happier-сессии в списке: индикатор активности, заголовок, подпись
 * (папка, время, связь с ZenmeRex, владелец) и спиннер, пока сессия переносится.
 */
@Composable
internal fun LazyItemScope.NativeSessionsItemContent(
    index: Int,
    items: List<HappierClient.NativeSession>,
    linked: Map<String, String>,
    busy: SnapshotStateList<String>,
    sessionsDelegate: State<List<HappierClient.NativeSession>>,
    onOpen: (HappierClient.NativeSession) -> Unit,
    machineIdDelegate: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    heldDelegate: MutableState<HappierClient.NativeSession?>,
    confirmDelegate: MutableState<HappierClient.NativeSession?>,
    errorDelegate: MutableState<String?>,
) {
    val session = items[index]
    // A non-null value means the session is already linked. It adds the "уже в ZenmeRex" part to
    // the subtitle and is passed to openNativeSession.
    val existing = linked[session.remoteSessionId]
    val modifier = Modifier.fillMaxWidth()
    // Membership is checked by remoteSessionId, so a second tap during an ongoing transfer is
    // ignored.
    val enabled = !busy.contains(session.remoteSessionId)
    // The lambda is rebuilt only when one of these keys changes. The heldDelegate,
    // confirmDelegate, busy and errorDelegate holders are captured from the composition that last
    // rebuilt it.
    val onClick = remember(existing, sessionsDelegate, onOpen, session, machineIdDelegate, scope, client) {
        {
            openNativeSession(
                existing,
                onOpen,
                session,
                sessionsDelegate,
                heldDelegate,
                confirmDelegate,
                busy,
                scope,
                machineIdDelegate,
                errorDelegate,
                client,
            )
        }
    }
    Row(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the exact strings "running" and "active_recently" get accent colours. Any other
        // value, including null, falls back to outlineVariant.
        val color = when (session.activity) {
            "running" -> MaterialTheme.colorScheme.primary
            "active_recently" -> LocalExtraColors.current.success
            else -> MaterialTheme.colorScheme.outlineVariant
        }
        Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color = color))
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1f gives the text column all the remaining width, which keeps the spinner pinned
        // at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            val titleText = nativeTitle(session.title)
            AppText(text = titleText, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 2)
            if (busy.contains(session.remoteSessionId)) {
                AppText(text = "Переношу последние сообщения и запускаю агента…", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary, overflow = TextOverflow.Ellipsis, maxLines = 1)
            } else {
                // Домашний каталог в пути сокращаем до «~».
                val parts = listOf(session.directory?.replace(Regex("^/home/[^/]+"), "~"), relativeTime(session.updatedAt), if ((existing != null))"уже в ZenmeRex" else null, session.externalOwner?.label ?: (if ((session.activity == "running"))"работает в окне команд" else null), )
                // Absent parts are dropped before joining. For example, directory /home/user/app
                // on a linked session with no owner gives "~/app · <relative time> · уже в
                // ZenmeRex". An owner label takes precedence over the running hint.
                val text = parts.filterNotNull().joinToString(" · ")
                AppText(text = text, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // This uses the same busy test as the subtitle, so the spinner and the transfer message
        // always appear together.
        if (busy.contains(session.remoteSessionId)) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
}
