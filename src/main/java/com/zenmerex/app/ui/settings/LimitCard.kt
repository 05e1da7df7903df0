/*
 * Draws one agent's limits card in Compose from a LimitCards.Card, the provider's usage snapshot,
 * the account state and a map of machines keyed by id. A header shows the agent tile, a title, the
 * login kind with the account's role, and how long ago the usage was fetched. Quota windows that
 * do not belong to a lane follow, each with its used percentage, reset time and a scale. When
 * `stale` is true the windows are dimmed and a warning gives one reason. The card's machine ids,
 * resolved through `machines`, end the card either as clickable chips or as a single note.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.accounts.LimitCards
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.sync.UsageProbe
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.sessions.AgentTile
import com.zenmerex.app.ui.sessions.agentColor
import com.zenmerex.app.ui.sessions.relativeTime
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.util.Locale

/** One limits card: header with the agent and its login, the quota windows, and the computers it covers. */
@Composable
private fun LimitCard(
    card: LimitCards.Card,
    kind: AgentKind,
    usage: ProviderUsage,
    state: ConnectedAccounts.State,
    machines: Map<String, MachineInfo>,
    now: Long,
    stale: Boolean,
    quiet: Color,
    onMachine: (MachineInfo) -> Unit,
) {
    // The layout is a fixed stack inside one padded column: the header row, the windows, the
    // optional stale warning, then the machine footer.
    GroupCard {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                AgentTile(kind, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // Only the first character is uppercased, using the root locale so the result
                    // does not depend on the device language; "pro" becomes "Pro", and a null plan
                    // stays null.
                    val plan = card.plan?.replaceFirstChar { it.uppercase(Locale.ROOT) }
                    // Computer-login cards take their name from LimitCards.name. Other kinds join
                    // the title and plan with " · ", and listOfNotNull drops whichever is null, so
                    // a title with no plan shows alone.
                    AppText(
                        if (card.kind == LimitCards.Kind.ComputerLogin) LimitCards.name(card)
                        else listOfNotNull(card.title, plan).joinToString(" · "),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp),
                    )
                    // This is copied to a local so the null check below smart-casts it for the
                    // later branches.
                    val account = card.account
                    AppText(
                        listOfNotNull(
                            when (card.kind) {
                                LimitCards.Kind.ComputerLogin -> "вход на компьютере"
                                LimitCards.Kind.Account -> "аккаунт в приложении"
                                LimitCards.Kind.Key -> "ключ API"
                            },
                            when {
                                // The branches are checked in order. Watch-only wins over default
                                // status, and "first in queue" needs both the default account and
                                // auto-switch turned on for this agent id.
                                account == null -> null
                                account.watchOnly -> "только наблюдать"
                                state.isDefault(account) && state.autoSwitch(card.agentId) -> "первый в очереди"
                                else -> null
                            },
                        ).joinToString(" · "),
                        color = quiet,
                        style = quietStyle(),
                    )
                }
                // The suffix meaning "ago" is added only when the text is neither empty nor the
                // word for "now", so those two are shown unchanged.
                val ago = relativeTime(usage.fetchedAt)
                AppText(
                    if (ago != "сейчас" && ago.isNotEmpty()) "$ago назад" else ago,
                    Modifier.padding(start = 8.dp, top = 2.dp),
                    color = quiet,
                    style = quietStyle(),
                )
            }

            // Dimming covers only the window rows. The header, the warning and the machine footer
            // keep full opacity.
            Column(if (stale) Modifier.alpha(0.5f) else Modifier) {
                // This note appears when the provider sent no meters. The loop below still
                // iterates whatever LimitCards.windows returns.
                if (usage.meters.isEmpty()) {
                    AppText(
                        "Провайдер не сообщил лимиты",
                        Modifier.padding(top = 12.dp),
                        color = quiet,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Windows that belong to a lane are not listed as rows of their own.
                for (window in LimitCards.windows(usage, now).filter { it.laneOf == null }) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppText(window.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        // This is read into a local so the null check smart-casts it to a Double.
                        val usedPct = window.usedPct
                        // The percentage and reset time are shown only for a window that is not
                        // reset and has a known value. toInt truncates, so 93.7 reads "93 %".
                        if (!window.reset && usedPct != null) {
                            // The danger color begins at 90.0, so 89.9 shows as "89 %" in the
                            // default color and 90.0 shows as "90 %" in red.
                            AppText(
                                "${usedPct.toInt()} %",
                                color = if (usedPct >= 90.0) LocalExtraColors.current.danger else Color.Unspecified,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // A null result from limitResetText leaves out the " · reset" part
                            // entirely.
                            limitResetText(window.resetAt, now)?.let {
                                AppText(" · $it", color = quiet, style = quietStyle())
                            }
                        }
                    }
                    val usedPct = window.usedPct
                    // This mirrors the row above. A reset window gets an explanatory line instead
                    // of a scale, a window with a percentage gets the scale in the agent's color,
                    // and a window with neither gets nothing.
                    when {
                        window.reset -> AppText(
                            "сброшен — новые цифры после следующего ответа",
                            color = quiet,
                            style = quietStyle(),
                        )
                        usedPct != null -> WindowScale(window, usedPct, agentColor(kind))
                    }
                }
            }

            if (stale) {
                // Ids missing from `machines` are dropped, and only inactive machines are kept.
                // These are candidates for the offline reason below.
                val offline = card.machines.mapNotNull { machines[it] }.filter { !it.active }
                Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Outlined.Schedule,
                        null,
                        Modifier.padding(top = 1.dp).size(18.dp),
                        tint = LocalExtraColors.current.warning,
                    )
                    Spacer(Modifier.width(8.dp))
                    // Why the numbers are old: a subscription without the limits scope,
                    // an offline computer, or the provider's own error.
                    val reason = card.account
                        ?.takeIf { it.service.subscription && !it.limitsReadable }
                        ?.let {
                            " — " + UsageProbe.errorText("no_scope") +
                                ": это старые цифры, не текущий лимит. Откройте аккаунт и войдите заново"
                        }
                        ?: offline.firstOrNull()?.let { ": «${it.host}» " + summary(it) }
                        ?: usage.error?.let { " — " + UsageProbe.errorText(it) }
                        ?: " — цифры могут быть неточными"
                    // The reason is chosen in a fixed order: first a subscription account that
                    // cannot read limits, then the first offline computer with its host and
                    // summary, then the provider's error text, and finally a generic note that the
                    // numbers may be inaccurate.
                    AppText(
                        "Давно не обновлялось$reason",
                        color = LocalExtraColors.current.warning,
                        style = quietStyle(),
                    )
                }
            }

            // Only card machine ids found in the map are shown, in the card's own order.
            val present = card.machines.mapNotNull { machines[it] }
            // A computer-login card with known machines lists them as chips. Any other kind with
            // known machines gets a single line instead. With no known machines there is no footer
            // at all.
            if (card.kind == LimitCards.Kind.ComputerLogin && present.isNotEmpty()) {
                FlowRow(
                    Modifier.padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        Icons.Outlined.Computer,
                        "Вход на компьютерах",
                        Modifier.align(Alignment.CenterVertically).size(20.dp),
                        tint = quiet,
                    )
                    for (machine in present) {
                        // remember is keyed on both the callback and the machine, so each chip's
                        // click lambda keeps its identity across recompositions until either one
                        // changes.
                        AppChip(
                            false,
                            remember(onMachine, machine) { { onMachine(machine) } },
                            {
                                // Inactive machines show their host in the quiet color, and the
                                // online dot reflects the same flag.
                                AppText(
                                    machine.host,
                                    color = if (machine.active) MaterialTheme.colorScheme.onSurface else quiet,
                                )
                            },
                            leadingIcon = { OnlineDot(machine.active) },
                        )
                    }
                }
            } else if (present.isNotEmpty()) {
                // The machine list is not shown for account and key cards, so this row only says
                // that the login works on any computer.
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Devices, null, Modifier.size(18.dp), tint = quiet)
                    Spacer(Modifier.width(8.dp))
                    AppText("Работает на любом компьютере", color = quiet, style = quietStyle())
                }
            }
        }
    }
}
