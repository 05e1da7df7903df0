/*
 * Renders the edit sheet for a group chat, plus small shared pieces: a round bookmark avatar, a
 * role label and a button that clears an info flag. GroupEditSheet holds a busy flag and an error
 * text and runs server calls through a local runner that allows one call at a time. Photo set and
 * remove go through that runner via rememberGroupPhotoChoice. The state holders themselves go to
 * GroupEditSheetContent inside AdaptiveSheet, so the content reads and writes the same busy and
 * error state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.TextButton
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

@Composable
private fun groupInfoPageButton(isInfo: MutableState<Boolean>) {
    // The tap only sets the caller's flag to false; what that switches is up to whoever owns the
    // state.
    TextButton(onClick = { isInfo.value = false }) { AppText("к чату") }
}

@Composable
fun SavedAvatar(size: Dp) {
    // Clip comes before background, so the fill is drawn inside the circle.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(RowColors.Blue),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the avatar size, so a 40.dp avatar gets a 20.dp icon, centred by the
        // Box.
        Icon(
            Icons.Outlined.Bookmark, contentDescription = "Избранное",
            modifier = Modifier.size(size * 0.5f), tint = Color.White
        )
    }
}

@Composable
internal fun RoleTag(text: String) {
    val primary = MaterialTheme.colorScheme.primary
    AppText(
        text = text,
        color = primary,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(end = 6.dp),
    )
}

/**
 * Sheet with edit actions for a group chat, including setting or removing its photo.
 */
@Composable
internal fun GroupEditSheet(
    client: HappierClient,
    sessionId: String,
    title: String,
    hasPhoto: Boolean,
    onDismiss: () -> Unit,
    /** Optional content passed on to the sheet body. */
    history: (@Composable () -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Kept as MutableState holders so they can be handed to the content; the delegates below share
    // these holders.
    val busyState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var busy by busyState
    var error by errorState

    // Runs one server action at a time, keeping the sheet busy until it finishes.
    fun run(block: suspend () -> Unit, closeAfter: Boolean = false) {
        // A call made while busy is dropped, not queued; busy is set before launching, so a second
        // tap right away is refused.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
                // The sheet closes only after success; a failure leaves it open with the error
                // shown.
                if (closeAfter) onDismiss()
            } catch (e: CancellationException) {
                // Cancellation, as when the composition's scope ends, is rethrown so it never
                // shows as an error; finally still clears busy.
                throw e
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message.
                error = e.message ?: e.toString()
            } finally {
                busy = false
            }
        }
    }

    // Photo actions keep the sheet open. onError sets the error text without going through the
    // busy guard.
    val choice = rememberGroupPhotoChoice(
        hasPhoto = hasPhoto,
        onPhoto = { p ->
            run({ client.setGroupPhoto(sessionId, p) }, closeAfter = false)
        },
        onRemove = {
            run({ client.removeGroupPhoto(sessionId) }, closeAfter = false)
        },
        onError = { message -> error = message },
    )

    AdaptiveSheet(onDismiss = onDismiss) {
        // Passes the holders, not their values, so changes made by the content reach this runner.
        GroupEditSheetContent(client, sessionId, title, choice, hasPhoto, busyState, errorState, history)
    }
}
