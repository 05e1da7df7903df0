/*
 * Draws a selectable tile for one installable agent shell and offers helpers that keep per-machine
 * shell selections in a map keyed by machine id. The tile works out a status note from the shell's
 * install state and sends the toggled value out through onChange. The helpers always store a new
 * set for the machine rather than changing the old one.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.common.Checkbox
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.raisedColor
import com.zenmerex.app.ui.sessions.AgentTile

/** Плитка одной агент-оболочки — чекбокс, иконка и статус (тап/чекбокс выбирают). */
@Composable
internal fun ShellChoice(
  shell: MachineConnectors.InstallShell, selected: Boolean, modifier: Modifier,
  onChange: (Boolean) -> Unit,
) {
  // Branch order sets which note wins. An installed shell shows "уже стоит" even if its name is
  // also taken, and an unavailable shell shows no note at all.
  val note = when {
    shell.installed -> "уже стоит"
    !shell.available -> null
    !shell.fits -> shell.why
    shell.taken != null -> "имя «${shell.taken}» занято"
    else -> null
  }
  // Installed shells keep full opacity even when they are not choosable. The click lambda is
  // remembered with selected as a key, so it never negates a stale value.
  Row(
    modifier.heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp)).background(raisedColor())
      .alpha(if (shell.choosable || shell.installed) 1f else 0.5f)
      .clickable(enabled = shell.choosable, role = Role.Checkbox, onClick = remember(selected, onChange) { { onChange(!selected) } })
      .padding(horizontal = 10.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Installed shells always look checked. onCheckedChange is null so that only the row's click
    // toggles, which avoids a second handler.
    Checkbox(checked = selected || shell.installed, enabled = shell.choosable, onCheckedChange = null,
      modifier = Modifier.size(24.dp))
    Spacer(Modifier.size(8.dp))
    AgentTile(AgentKind.of(shell.id), size = 26.dp)
    Column(Modifier.padding(start = 8.dp)) {
      AppText(shell.title, maxLines = 2, style = MaterialTheme.typography.titleMedium)
      note?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, style = MaterialTheme.typography.bodySmall) }
    }
  }
}

// Turning a machine on selects the given shells; turning it off clears its selection.
private fun MutableMap<String, Set<String>>.setSelected(machine: MachineInfo, shells: Set<String>, value: Boolean) {
  // Turning a machine off stores an empty set under its id rather than removing the key.
  this[machine.id] = if (value) shells else emptySet()
}

// Adds or removes one shell from the machine's current selection.
private fun MutableMap<String, Set<String>>.setShell(machine: MachineInfo, cur: Set<String>, shell: MachineConnectors.InstallShell, value: Boolean) {
  // Uses the caller's cur, not the map's value. Adding an id that is already there, or removing
  // one that is absent, leaves the set unchanged.
  this[machine.id] = if (value) cur + shell.id else cur - shell.id
}
