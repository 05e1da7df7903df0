/*
 * Shows an assistant profile full screen that the user can drag down to dismiss, and hands the
 * caller's data, callbacks and a set of remembered on/off flags to assistantProfileContent inside
 * a BoxWithConstraints. Vertical drags move an Animatable offset that both shifts and fades the
 * screen. On release, a large enough offset calls onSwipeDismiss and then onClose; otherwise the
 * screen springs back to rest. Two wrappers host a body in either a dark ProfileWindow or a
 * full-screen Dialog, and the back key goes through onBackPressed.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.ProfileWindow
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.people.rememberProfileHeaderTrack
import com.zenmerex.app.ui.people.underBar
import kotlinx.coroutines.launch

@Composable
fun AssistantProfileBody(
    onClose: () -> Unit, title: String?, onSwipeDismiss: () -> Unit,
    headerContent: @Composable (BoxWithConstraintsScope) -> Unit, subtitle: String, isOnline: Boolean,
    name: String, phone: String, onCall: () -> Unit, onMessage: () -> Unit, chat: NotifyPolicy.Chat,
    onMute: () -> Unit, onBlock: () -> Unit, onDelete: () -> Unit, isMuted: Boolean, media: List<Any>,
    links: List<Any>, clipboard: ClipboardManager, onCopy: () -> Unit, description: String,
    onEdit: () -> Unit, onShare: () -> Unit, canEdit: Boolean, isVerified: Boolean, onOpenAll: () -> Unit,
    isPinned: Boolean, onNotifications: () -> Unit, tags: List<Any>,
) {
    val scope = rememberCoroutineScope()
    // Offset is in pixels, where 0 is the resting position; the drag handler clamps it so it never
    // goes negative.
    val offset = remember { Animatable(0f) }
    // The flags are remembered so they survive recomposition and are passed down as MutableState,
    // so the content can change them in place.
    val isVisible = remember { mutableStateOf(false) }
    val isDetailsOpen = remember { mutableStateOf(false) }
    val isLoaded      = remember { mutableStateOf(false) }
    val isMenuOpen    = remember { mutableStateOf(false) }
    val isAttachOpen  = remember { mutableStateOf(false) }
    val isSending     = remember { mutableStateOf(false) }
    // Keyed on visibility, so every time it becomes true it turns back to false after
    // Motion.loadFrame, making it a short pulse. If it changes again during the delay, the effect
    // restarts and the pending reset is cancelled.
    LaunchedEffect(readVisible(isVisible)) {
        if (readVisible(isVisible)) {
            kotlinx.coroutines.delay(Motion.loadFrame)
            writeVisible(isVisible, false)
        }
    }
    // Starts false and becomes true after one Motion.loadFrame delay. The key change reruns the
    // effect once, which writes true again and then settles.
    LaunchedEffect(readLoaded(isLoaded)) { kotlinx.coroutines.delay(Motion.loadFrame); writeLoaded(isLoaded, true) }
    BackHandler { onBackPressed(onClose, isDetailsOpen) }
    val track = rememberProfileHeaderTrack()
    // A null or blank title falls back to the fixed default text.
    val resolvedTitle = title?.takeIf { it.isNotBlank() } ?: "ассистент"
    BoxWithConstraints(
        Modifier.fillMaxSize()
            // Slides the screen down and fades it while it is dragged away
            .graphicsLayer {
                translationY = offset.value
                // Fading follows the offset: at 800 px, 800/1600 = 0.5 gives alpha 0.5. From 960
                // px onward the ratio clamps at 0.6, so alpha never drops below 0.4.
                alpha = 1f - (offset.value / 1600f).coerceIn(0f, 0.6f)
            }
            .background(MaterialTheme.colorScheme.background)
            .underBar(track)
            .pointerInput(Unit) {
                detectVerticalDragGestures(
                    onVerticalDrag = { _, drag ->
                        scope.launch {
                            // The screen moves three times the finger distance, and upward drags
                            // stop at rest: at offset 100, a drag of -50 gives -50, which clamps
                            // to 0.
                            val next = (offset.value + drag * 3).coerceAtLeast(0f)
                            offset.snapTo(next)
                        }
                    },
                    onDragEnd = {
                        scope.launch {
                            // The dismiss threshold is 560 px, so a release at 600 px dismisses
                            // and one at 500 px springs back.
                            if (offset.value > 1600f * 0.35f) {
                                onSwipeDismiss()
                                onClose()
                            } else offset.animateTo(0f, Motion.spring())
                        }
                    },
                    onDragCancel = {
                        scope.launch { offset.animateTo(0f, Motion.spring()) }
                    },
                )
            }
    ) {
        // Passing the BoxWithConstraints scope lets the content read the available size.
        assistantProfileContent(
            track, headerContent, subtitle, resolvedTitle, isOnline, onClose,
            name, phone, onCall, onMessage, chat, onMute, onBlock, isDetailsOpen, onDelete,
            isMuted, media, links, clipboard, onCopy, isVisible, isSending,
            isMenuOpen, description, isAttachOpen, onEdit, onShare, canEdit,
            isVerified, onOpenAll, isPinned, onNotifications, tags, isLoaded, this@BoxWithConstraints,
        )
    }
}
@Composable
fun AssistantProfileBodyWrapper(onDismiss: () -> Unit, body: @Composable () -> Unit) {
    // Back inside the window calls onDismiss.
    ProfileWindow(isDark = true, onBack = onDismiss) { body() }
}

@Composable
fun AssistantProfileDialogWrapper(onDismiss: () -> Unit, body: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = fullScreenDialogProperties()) { body() }
}

/**
 * These helpers only get or set the flag's value, so any caller that holds the same state object
 * sees the change.
 */
fun readVisible(state: MutableState<Boolean>): Boolean = state.value
fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readDetails(state: MutableState<Boolean>) = state.value
private fun writeDetails(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
fun readLoaded(state: MutableState<Boolean>): Boolean = state.value
fun writeLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readMenu(state: MutableState<Boolean>) = state.value
private fun writeMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readAttach(state: MutableState<Boolean>) = state.value
private fun writeAttach(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readSending(state: MutableState<Boolean>) = state.value
private fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Back closes the details first, then the screen itself
private fun onBackPressed(onClose: () -> Unit, isDetailsOpen: MutableState<Boolean>) {
    if (readDetails(isDetailsOpen)) writeDetails(isDetailsOpen, false) else onClose()
}
