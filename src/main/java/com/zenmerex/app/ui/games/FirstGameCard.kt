/*
 * Shows a card inviting the user to play chess with an assistant, plus two Russian-wording
 * helpers. FirstGameCard derives an avatar key from the assistant's session and shows nothing if
 * there is none. With that key and the session agent, it picks an engine from the parsed game
 * settings and labels it next to the name. The button only forwards taps to onPlay, and the card
 * keeps no state of its own.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.model.MessageTime
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.PillButton
import kotlinx.serialization.json.JsonObject

/**
 * Puts the number before whichever of the three given forms ruPlural picks for it.
 */
internal fun games(n: Int): String = "$n " + ruPlural(n, "партия", "партии", "партий")

/**
 * Подпись дня партии: вчерашний день — словом «вчера», иначе подпись из [MessageTime.dayLabel].
 */
internal fun dayWords(at: Long, now: Long = System.currentTimeMillis()): String {
    val d = MessageTime.dayLabel(at, now)
    // Yesterday is detected by labelling the instant exactly 24 hours before now and comparing the
    // two labels, so the result depends only on dayLabel giving at the same label as that instant.
    return if (d == MessageTime.dayLabel(now - 24L * 60 * 60 * 1000, now)) "вчера" else d
}

@Composable
internal fun FirstGameCard(
    client: HappierClient,
    assistant: Assistants.Assistant,
    settings: JsonObject,
    modifier: Modifier,
    onPlay: () -> Unit,
) {
    // A null key ends composition early, so that assistant gets no card at all.
    val key = Assistants.avatarKey(assistant.session) ?: return
    // The settings JSON is parsed again on each recomposition, and the engine depends on both the
    // avatar key and the session agent.
    val engine = GameSettings.of(settings).engineOf(key, assistant.session.agent)
    CardSurface(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                AssistantAvatar(name = assistant.name, pack = assistant.avatar, size = 56.dp)
                Column(Modifier.padding(start = 12.dp).weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AppText(assistant.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        AppText(
                            engineLabel(assistant, engine),
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                    SayBubble("Сыграем в шахматы? Обещаю не поддаваться 💪", modifier = Modifier.padding(top = 6.dp))
                }
            }
            Spacer(Modifier.size(14.dp))
            // The label passes the assistant's name through Delegations.instrumental before
            // inserting it.
            PillButton(
                text = "Играть с ${Delegations.instrumental(assistant.name)}",
                onClick = onPlay,
                icon = Icons.Rounded.SportsEsports,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
