/*
 * Draws one notification banner across the top of a Box from the shared InAppBanners.current flow,
 * with avatars taken from the client's avatars flow. Each non-null banner is copied into local
 * state, gets a timed dismissal keyed on it, and slides in from above through AnimatedVisibility.
 * A timeout, an upward drag or a tap each call InAppBanners.dismiss with the banner's sessionId,
 * and visibility follows current turning null. A tap also calls onOpen with that sessionId.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.InAppBanners
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.people.PersonAvatar
import com.zenmerex.app.ui.people.LocalPersonAvatars
import kotlinx.coroutines.delay

/**
 * Four seconds, unless the banner is replaced or dismissed sooner.
 */
private const val BANNER_MS = 4000L

/**
 * Timed in-app banner with avatar, name and summary, shown at the top of the screen.
 * Swipe up to dismiss; tap to dismiss and open the session.
 */
@Composable
fun BoxScope.InAppBannerHost(
    client: HappierClient,
    onOpen: (String) -> Unit,
) {
    val current by InAppBanners.current.collectAsState()
    val avatars by client.avatars.collectAsState()
    // Keeps the last banner so the exit animation still has content to draw.
    val shown = remember { mutableStateOf(current) }
    // A null current never overwrites shown, so during the slide-out shown still holds the last
    // banner, while any new banner replaces it at once.
    if (current != null) shown.value = current

    // Auto-dismiss after BANNER_MS; restarts when a new banner replaces the old one.
    LaunchedEffect(current) {
        // With no banner the effect ends without waiting; because it is keyed on current, a new
        // banner cancels the pending delay and starts a fresh four-second wait for its own id.
        val id = current?.sessionId ?: return@LaunchedEffect
        delay(BANNER_MS)
        InAppBanners.dismiss(id)
    }

    AnimatedVisibility(
        visible = current != null,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut(),
    ) {
        // shown is null only before any banner has appeared, and then nothing is drawn.
        val b = shown.value ?: return@AnimatedVisibility
        Surface(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxWidth()
                .semantics { contentDescription = "${b.title}: ${b.text}" }
                .pointerInput(b.sessionId) {
                    // dragAmount is the vertical change for one drag event, negative when moving
                    // up; every event moving more than 8 pixels up calls dismiss, so one swipe can
                    // call it more than once.
                    detectVerticalDragGestures { _, dragAmount ->
                        if (dragAmount < -8f) InAppBanners.dismiss(b.sessionId)
                    }
                }
                .clickable {
                    // Dismissed before onOpen, so the banner starts exiting as the session opens.
                    InAppBanners.dismiss(b.sessionId)
                    onOpen(b.sessionId)
                },
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = 6.dp,
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (b.personId != null) {
                    // Person banners show the contact's avatar.
                    CompositionLocalProvider(LocalPersonAvatars provides avatars) {
                        PersonAvatar(b.title, b.personId, size = 40.dp)
                    }
                } else {
                    // Banners without a personId show the assistant avatar chosen by
                    // assistantPack.
                    AssistantAvatar(b.title, b.assistantPack, size = 40.dp)
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    AppText(
                        b.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The summary gets two lines, the title one, and both are cut with an
                    // ellipsis.
                    AppText(
                        b.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
