/*
 * Takes an incoming share from file preparation through sending. It starts preparing the shared
 * files into the registry's spool and rejects the share if it is bound to a different account.
 * While preparing it shows a waiting state, on failure a retry notice, and once the state is Ready
 * it hands off to ForwardSheet with callbacks that copy and send through the share and registry.
 * The sending and dismissedWhileSending flags keep a dismissal from closing the share while a send
 * is running. The result callback then closes it instead.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ForwardOutcome
import com.zenmerex.app.ui.chat.ForwardSheet
import com.zenmerex.app.ui.chat.LocalThumb
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.sideways
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

/**
 * Entry point for Android share sheet flows. It reuses the forwarding destination selector once the shared files are prepared.
 */
@Composable
fun IncomingShareSheet(client: HappierClient, registry: ChatRegistry, share: IncomingShare, onDismiss: () -> Unit) {
    val ui by share.state.collectAsState()
    // The account id comes from the client's credentials and is recomputed only when the client
    // changes. The claim check below compares the share against it.
    val claimedAccountId = remember(client) { Accounts.idOf(client.creds) }
    val scope = rememberCoroutineScope()
    // Set to true when sendPendingOnce starts and back to false in onResult. While it is true,
    // cleanupIfAllowed leaves the share open.
    val sending = remember { mutableStateOf(false) }
    // Set by every dismissal. It lets onResult close the share even when some targets failed,
    // because nobody is left to retry them.
    val dismissedWhileSending = remember { mutableStateOf(false) }

    // Keyed on share, so preparation runs once per share object. The Failed notice's retry calls
    // prepare again by hand.
    LaunchedEffect(share) { share.prepare(registry.shareSpool) }

    // Closes the share right away unless a send is still running; the send result closes it then.
    fun cleanupIfAllowed() {
        dismissedWhileSending.value = true
        onDismiss()
        // Launched in shareScope with NonCancellable, so the close is not bound to this composable
        // or to the scope's cancellation.
        if (!sending.value) registry.shareScope.launch(NonCancellable) { share.close() }
    }

    // If the share was claimed for another account id, only this notice is shown and nothing else
    // renders.
    if (!share.claim(claimedAccountId)) {
        AdaptiveSheet(onDismiss = ::cleanupIfAllowed) {
            Notice(
                "Аккаунт изменился. Поделитесь файлом заново для этого аккаунта.",
                destructive = true,
                action = "Закрыть",
                onRetry = ::cleanupIfAllowed
            )
        }
        return
    }

    val current = ui
    (current as? IncomingShare.State.Ready)?.let { ready ->
        val preview = remember(share, ready) { share.preview() }
        ForwardSheet(
            client = client,
            source = null,
            pending = preview,
            onDismiss = ::cleanupIfAllowed,
            scope = registry.shareScope,
            pendingText = share.text,
            createChat = registry::createShareChat,
            onResult = { result ->
                sending.value = false
                if (result.failed.isEmpty() || dismissedWhileSending.value) {
                    onDismiss()
                    registry.shareScope.launch(NonCancellable) { share.close() }
                }
            },
            fromShare = true,
            preparePendingCopies = { count -> share.prepareCopies(claimedAccountId, count, registry.shareSpool) },
            sendPendingOnce = { target, _, caption, _ ->
                sending.value = true
                share.sendOnce(target) {
                    // Checked when the send actually runs. If the app lock hides content or the
                    // share is no longer active, a failed outcome is returned and
                    // registry.sendShare is skipped.
                    if (AppLock.current?.contentHidden() == true || !registry.shareActive) {
                        ForwardOutcome(false, "Откройте ZenmeRex заново", false)
                    } else {
                        registry.sendShare(share, target, caption)
                    }
                }
            },
            pendingAttachmentPreview = {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .sideways(rememberScrollState())
                        .padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ready.files.forEach { file ->
                        Column(Modifier.widthIn(max = 140.dp)) {
                            // Only images get a 72dp thumbnail, with the Image icon as its
                            // fallback content. Every file shows its name, capped at two lines.
                            if (file.isImage) LocalThumb(file.file, 72.dp) { Icon(Icons.Outlined.Image, contentDescription = null) }
                            AppText(file.name, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        )
        return
    }

    AdaptiveSheet(onDismiss = ::cleanupIfAllowed) {
        // Any state other than Ready or Failed falls through to the preparing placeholder, whose
        // action dismisses the sheet.
        when (current) {
            is IncomingShare.State.Failed -> {
                Notice(
                    current.message,
                    destructive = true,
                    action = "Повторить",
                    onRetry = { scope.launch { share.prepare(registry.shareSpool) } }
                )
                TextButton(onClick = ::cleanupIfAllowed) { AppText("Закрыть") }
            }
            else -> EmptyState(
                icon = Icons.Outlined.HourglassEmpty,
                title = "Готовим вложения",
                subtitle = "Выбор получателей откроется после подготовки файлов.",
                action = "Отмена",
                onAction = ::cleanupIfAllowed
            )
        }
    }
}
