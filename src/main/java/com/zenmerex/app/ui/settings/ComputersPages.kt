/*
 * Draws one account's limit card. The card is skipped when there is no usage data. Otherwise the
 * current time decides whether the data is stale, the usage block is drawn faded if it is, then a
 * thin divider follows, then a footer tied to the card's computer.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.Hue

/** Оттенки полос агентов. */
private val LaneHues = listOf(Hue.Violet, Hue.Green, Hue.Pink, Hue.Blue, Hue.Amber)

/** Две недели тишины в миллисекундах. */
private const val LONG_SILENT_MS = 14 * 24 * 60 * 60 * 1000L

/**
 * Карточка лимитов одного аккаунта. Без данных об использовании не рисуется.
 */
@Composable
fun LimitCard(
    card: LimitCards.Card,
    machines: Map<String, MachineInfo>,
    state: ConnectedAccounts.State,
    onClick: () -> Unit,
    onComputer: (String) -> Unit,
) {
    // Без данных об использовании карточку не рисуем.
    val usage = card.usage ?: return
    // The time is read once and passed to both the staleness check and the footer, so both judge
    // against the same instant.
    val now = System.currentTimeMillis()
    // This staleness flag drives the fade, the header and the footer.
    val old = LimitCards.old(usage, now)
    val kind = AgentKind.of(card.agentId)
    // This muted colour is used for the divider and handed to the footer.
    val quiet = MaterialTheme.colorScheme.onSurfaceVariant
    CardSurface(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        onClick = onClick,
    ) {
        // Устаревшие данные рисуем приглушённо.
        val fade = if (old) Modifier.alpha(0.8f) else Modifier
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            // The fade wraps only this inner column, so the divider and footer keep full opacity.
            Column(modifier = fade) {
                ProviderUsageBlock(
                    usage = usage,
                    header = { AgentRowHeader(name = kind.label, hue = kind.hue, status = "", old = old) },
                    showHeader = false,
                )
            }
            // The divider is 1 dp high, in the muted colour at a quarter of its alpha.
            Box(Modifier.fillMaxWidth().height(1.dp).background(quiet.copy(alpha = 0.25f)))
            // A null or unknown computer key gives a null machine. The computer callback fires
            // only when the card has a non-null computer id.
            AccountFooter(
                accountId = card.accountId,
                state = state,
                foreignSince = card.foreignSince,
                now = now,
                old = old,
                quiet = quiet,
                machine = machines[card.computer],
                bare = card.bare,
                onComputer = { card.computer?.let(onComputer) },
            )
        }
    }
}
