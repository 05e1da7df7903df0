/*
 * Draws two glass-styled presence widgets for assistants. The private card shows a face next to
 * content the caller supplies. One flag picks a column or a row, and every face argument is passed
 * through unchanged, with fixed 50 dp face and 40 dp ring sizes. The public round tile is a
 * clickable 50 dp circle with accessibility text built from the name and a smaller face centred
 * inside. Neither widget holds state, so all behaviour comes from the parameters.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.common.floatingGlass

/** Стеклянная карточка: лицо и содержимое в колонку или в строку. */
@Composable
private fun presenceArrangementContent(
    useColumn: Boolean,
    hold: PresenceHold,
    name: String,
    onTap: () -> Unit,
    avatar: String,
    onDetails: () -> Unit,
    status: String,
    presence: Presence,
    subtitle: String,
    note: String,
    playback: AvatarPlayback,
    isOnline: Boolean,
    isSpeaking: Boolean,
    label: String,
    outfit: Outfit,
    content: @Composable () -> Unit,
) {
    // One rounded glass surface wraps both branches, so the 32 dp corner shape is the same
    // whichever layout is chosen.
    Box(
        modifier =
            Modifier.floatingGlass(
                RoundedCornerShape(32.dp),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both branches use 6 dp spacing and 5 dp padding, so the flag changes only direction and
        // cross-axis alignment.
        if (useColumn) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.padding(5.dp),
            ) {
                // The same face call appears in both branches with identical arguments, so any
                // change here must be repeated in the row branch or the two layouts will differ.
                PresenceArrangementFace(
                    hold = hold,
                    name = name,
                    onTap = onTap,
                    avatar = avatar,
                    onDetails = onDetails,
                    status = status,
                    presence = presence,
                    subtitle = subtitle,
                    note = note,
                    playback = playback,
                    isOnline = isOnline,
                    isSpeaking = isSpeaking,
                    label = label,
                    outfit = outfit,
                    faceSize = 50.dp,
                    ringSize = 40.dp,
                )
                // Content follows the face, so in this column it sits below the face.
                content()
            }
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(5.dp),
            ) {
                PresenceArrangementFace(
                    hold = hold,
                    name = name,
                    onTap = onTap,
                    avatar = avatar,
                    onDetails = onDetails,
                    status = status,
                    presence = presence,
                    subtitle = subtitle,
                    note = note,
                    playback = playback,
                    isOnline = isOnline,
                    isSpeaking = isSpeaking,
                    label = label,
                    outfit = outfit,
                    faceSize = 50.dp,
                    ringSize = 40.dp,
                )
                // In the row, content sits to the right of the face and is centred vertically.
                content()
            }
        }
    }
}

/** Ещё не подключён: круглая плитка, по нажатию открывает чат. */
@Composable
fun PresenceWaiting(
    presence: Presence,
    name: String,
    avatar: String?,
    outfit: Outfit,
    onTap: () -> Unit,
) {
    // Clip comes before clickable, so the press indication is drawn inside the circle rather than
    // the square bounds.
    val on = Modifier.size(50.dp).floatingGlass(CircleShape, 6.dp)
        .clip(CircleShape)
        .clickable(
            onClickLabel = "Открыть чат: $name",
            onClick = onTap,
        )
    // For the name Ann this box is announced as "Ann ждёт", and its click action reads "Открыть
    // чат: Ann".
    Box(
        modifier = on.semantics { contentDescription = "$name ждёт" },
        contentAlignment = Alignment.Center,
    ) {
        // A 46 dp face inside the 50 dp tile leaves a 2 dp margin on each side, and a null avatar
        // is passed straight through as avatarUrl.
        PresenceFace(
            presence = presence,
            name = name,
            avatarUrl = avatar,
            sizeDp = 46.dp,
            outfit = outfit,
            ringSize = 42.dp,
        )
    }
}
