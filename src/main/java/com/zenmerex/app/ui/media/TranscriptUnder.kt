/*
 * Renders the transcript area under a playable item from the transcriber's store. It reads the
 * per-item state map and the set of folded ids as Compose state, picks the entry for item.id, and
 * calls frame only for a visible Done or a Failed, drawing in the ink colour that frame passes in.
 * Done shows its text. Failed shows its message and, if present, an action chip whose tap goes
 * back to transcriber.tap with the same item.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.ui.common.AppText
import kotlin.NoWhenBranchMatchedException

@Composable
fun TranscriptUnder(transcriber: VoiceTranscriber, item: PlayItem, frame: @Composable (content: @Composable (ink: Color) -> Unit) -> Unit) {
    // Collected as state, so any change to the map recomposes this item; the lookup below is by
    // item.id.
    val ts by transcriber.store.states.collectAsState()
    val folded by transcriber.store.folded.collectAsState()
    // Null when the item has no entry; like any state other than Done or Failed, that draws
    // nothing, not even the frame.
    val tr = ts[item.id]
    // A folded `Done` renders nothing. A successful recognition with no
    // words reads "(в записи нет слов)" (faded); a failure shows its
    // message with an optional action. `Failed` ignores the fold, so an
    // error is never hidden.
    val hidden = tr is VoiceTranscripts.State.Done && item.id in folded
    // Non-null only for Failed, so the guard below can test for a failure without another type
    // check.
    val failed = tr as? VoiceTranscripts.State.Failed
    // The guard means frame is never invoked with empty content.
    if (!hidden && (tr is VoiceTranscripts.State.Done || failed != null)) {
        frame { ink ->
            when (tr) {
                is VoiceTranscripts.State.Done -> {
                    // The no-words marker is shown faded so it does not read
                    // as a line of real text.
                    val isEmptyMarker = tr.text == "(\u0432 \u0437\u0430\u043f\u0438\u0441\u0438 \u043d\u0435\u0442 \u0441\u043b\u043e\u0432)"
                    // For example, tr.text equal to the marker draws at 0.72 alpha; any other text
                    // draws at full ink.
                    AppText(
                        tr.text,
                        color = if (isEmptyMarker) ink.copy(alpha = 0.72f) else ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                is VoiceTranscripts.State.Failed -> {
                    // Message on its own faded line, then (when there is an
                    // action) a left-aligned button that runs it.
                    Column {
                        AppText(
                            tr.message,
                            color = ink.copy(alpha = 0.72f),
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // With a null action only the message line is drawn.
                        tr.action?.let { action ->
                            Box(
                                Modifier
                                    .padding(top = 4.dp)
                                    .heightIn(min = 44.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .clickable(
                                        onClickLabel = action.label,
                                        onClick = { transcriber.tap(item, action) },
                                    ),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // The outer Box gives a touch target at least 44dp high and
                                // carries the click. This label is the visible chip, tinted at
                                // 0.14 alpha, so the chip can be smaller than the clickable area.
                                AppText(
                                    action.label,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(ink.copy(alpha = 0.14f))
                                        .padding(horizontal = 14.dp, vertical = 7.dp),
                                    color = ink,
                                    style = MaterialTheme.typography.labelLarge,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
