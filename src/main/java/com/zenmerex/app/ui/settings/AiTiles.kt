/*
 * Builds a settings row of two equal-weight tiles, one for assistants and one for computers, each
 * passing its tap to a callback from the caller. The caller owns all the data: the assistant list,
 * the machine list and the loading flag are only read here, never changed. Each tile's footer
 * pairs a left area that takes the spare width with a figure for the full size of its list on the
 * right.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.BentoRow
import com.zenmerex.app.ui.common.BentoTile
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.quietStyle

@Composable
internal fun AiTiles(
    onAssistantsClick: () -> Unit,
    onComputersClick: () -> Unit,
    assistants: List<Assistants.Assistant>,
    machines: List<MachineInfo>,
    machinesLoading: Boolean,
) {
    BentoRow {
        BentoTile(
            "Ассистенты",
            Modifier.weight(1f),
            Icons.Outlined.AutoAwesome,
            Hue.Pink,
            onClick = onAssistantsClick,
            footer = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This weighted box takes whatever width the figure leaves, and the minimum
                    // height keeps the footer from collapsing when there are no assistants. All
                    // avatars share this one Box, so each later avatar is drawn over the earlier
                    // ones. With four avatars, the last starts at 60.dp and ends at 94.dp.
                    Box(Modifier.weight(1f).heightIn(min = 32.dp)) {
                        // Аватары первых четырёх ассистентов внахлёст, со сдвигом 20.dp.
                        assistants.take(4).forEachIndexed { index, assistant ->
                            Box(
                                Modifier
                                    .offset(x = (index * 20).dp)
                                    .size(34.dp)
                                    .clip(CircleShape)
                                    .background(cardColor()),
                                contentAlignment = Alignment.Center,
                            ) {
                                // A 30.dp avatar inside a 34.dp circle filled with the card color
                                // leaves a 2.dp ring that sets overlapping avatars apart.
                                AssistantAvatar(assistant.name, assistant.avatar, 30.dp)
                            }
                        }
                    }
                    // The figure uses the full list size, so six assistants show four avatars
                    // while 6 is passed here.
                    Figure(assistants.size)
                }
            },
        )
        BentoTile(
            "Компьютеры",
            Modifier.weight(1f),
            Icons.Outlined.Computer,
            Hue.Blue,
            onClick = onComputersClick,
            footer = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only active machines count as online, so three machines with two active give
                    // the text "2 в сети" and pass 3 to the figure.
                    val online = machines.count { it.active }
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // The dot depends only on whether any machine is active and ignores the
                        // loading flag.
                        OnlineDot(online > 0)
                        Spacer(Modifier.width(6.dp))
                        AppText(
                            when {
                                // Loading is checked before emptiness, so an empty list that is
                                // still loading shows the loading text rather than "нет".
                                machinesLoading -> "идёт загрузка"
                                machines.isEmpty() -> "нет"
                                else -> "$online в сети"
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            style = quietStyle(),
                        )
                    }
                    Figure(machines.size)
                }
            },
        )
    }
}
