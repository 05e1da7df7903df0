/*
 * Renders the result screen for installing a connector onto one or more machines: a summary header
 * with a close button, then one section per picked machine. Each machine's outcome is looked up in
 * outcomes by machine id and can be absent, Loading, Failed or Ok. The screen counts as finished
 * only when every picked machine has an outcome that is not Loading. Successful shell results from
 * Ok outcomes are paired with the machine's plan and status. The header uses these pairs to count
 * successes against the chosen total and to name the shells where the server already works.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.theme.LocalExtraColors

@Composable
internal fun Result(
    title: String,
    picked: List<Pair<MachineInfo, MachineConnectors.InstallPlan>>,
    chosen: Map<String, Set<String>>,
    outcomes: Map<String, Part<MachineConnectors.InstallOutcome>>,
    onClose: () -> Unit,
    onLog: (String, String) -> Unit,
) {
    val c = LocalExtraColors.current
    // Sums the chosen shell ids per machine, so machines chosen with 2 and 1 shells give 3. A
    // machine with no entry in chosen adds 0.
    val total = picked.sumOf { (m, _) -> chosen[m.id].orEmpty().size }
    // A missing outcome counts as unfinished, just like Loading. An empty picked list makes all()
    // true, so the screen shows as finished at once.
    val finished = picked.all {
        val o = outcomes[it.first.id]
        o != null && o !is Part.Loading
    }
    // Keeps only results with ok set, and only from Ok outcomes. Each is tagged with its machine's
    // plan, used for shell titles, and with that machine's outcome status. Failed and pending
    // machines add nothing.
    val ok = picked.flatMap { (m, p) ->
        val o = (outcomes[m.id] as? Part.Ok)?.value
        o?.results?.filter { it.ok }?.map { Triple(p, it, o.status) } ?: emptyList()
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        // The weighted spacer pushes the close button to the end of the row.
        Spacer(Modifier.weight(1f))
        if (finished) CircleButton(Icons.Outlined.Close, "Закрыть", onClose)
    }

    Column(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Shows success as soon as at least one shell succeeded, even if others failed. Danger is
        // used only when a finished run has no successes.
        val tone = when {
            !finished -> MaterialTheme.colorScheme.primary
            ok.isNotEmpty() -> c.success
            else -> c.danger
        }
        Box(
            Modifier.size(120.dp).clip(CircleShape).background(tone.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            if (!finished) {
                CircularProgressIndicator(
                    Modifier.size(56.dp), color = tone, strokeWidth = 4.dp,
                )
            } else {
                Icon(
                    if (ok.isNotEmpty()) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
                    null, Modifier.size(64.dp), tint = tone,
                )
            }
        }

        // ok.size counts successful results returned by the outcomes, so with 3 chosen shells and
        // 2 successes the header reads 2 of 3.
        AppText(
            if (!finished) "Устанавливаю…"
            else "Установлено: ${ok.size} из $total",
            Modifier.padding(top = 20.dp),
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
        )
        // The status in third belongs to the machine's outcome, so every successful shell on a
        // machine whose status is Works is named. The plan title is used when present, otherwise
        // the raw shell id. distinct() merges a shell that succeeded on several machines.
        val names = ok.filter { it.third?.state == MachineConnectors.Status.State.Works }
            .map { (p, r, _) -> p.shells.firstOrNull { it.id == r.shell }?.title ?: r.shell }
            .distinct()
        // Checked in order: still running, already working, login still needed. If none applies,
        // no note is shown.
        val note = when {
            !finished -> "Пишу настройки оболочек и запускаю сервер — " +
                "в первый раз программа может скачиваться"
            names.isNotEmpty() -> "$title уже работает в ${names.joinToString(" и ")}"
            ok.any { it.third?.state == MachineConnectors.Status.State.Login } ->
                "Осталось войти — откройте сервер в «Установленных»"
            else -> null
        }
        if (note != null) {
            AppText(
                note, Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }

    picked.forEach { (m, plan) ->
        GroupHeading(m.host, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 8.dp))
        // A missing outcome and a Loading outcome both fall through to the per-machine spinner
        // branch.
        when (val o = outcomes[m.id]) {
            is Part.Failed -> Notice(o.message, warning = true)
            is Part.Ok -> CardSurface(Modifier.fillMaxWidth()) {
                val v = o.value
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    v.results.forEach { r ->
                        val t = plan.shells.firstOrNull { it.id == r.shell }?.title ?: r.shell
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            AppText(
                                if (r.ok) "✓" else "✗",
                                color = if (r.ok) c.success else c.danger,
                            )
                            AppText(
                                t, Modifier.padding(start = 8.dp).weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                    }
                    SpoilerDetails("Полный лог") {
                        // The log lines are joined with newlines, and a blank log is shown as a
                        // dash.
                        LogBlock(v.log.joinToString("\n").ifBlank { "—" })
                    }
                }
            }
            else -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                AppText("Ставлю на ${m.host}…", Modifier.padding(start = 10.dp),
                    style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
