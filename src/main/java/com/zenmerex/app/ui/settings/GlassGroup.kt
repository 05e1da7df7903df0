package com.zenmerex.app.ui.settings

import androidx.compose.runtime.Composable
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.GlassMode
import com.zenmerex.app.ui.common.GlassZone
import com.zenmerex.app.ui.common.GlassZones
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.SwitchRow

/** «Стекло» on «Внешность»: the app's glass, and each zone with it or without (a zone turned off keeps glass off as its own). */
@Composable
fun GlassGroup(prefs: AppPrefs) {
    LocalPrefsVersion.current
    val glass = prefs.glass
    val zones = prefs.glassZones
    Group("Стекло") {
        GlassMode.entries.forEach { m -> ChoiceRow(m.title, selected = glass.mode == m, radio = true, onSelect = { prefs.glass = glass.copy(mode = m) }) }
        GlassZone.entries.forEach { z ->
            SwitchRow(z.title, checked = zones.of(glass, z).on, enabled = glass.on) { on ->
                prefs.glassZones = GlassZones(if (on) zones.own - z else zones.own + (z to glass.copy(mode = GlassMode.Off)))
            }
        }
    }
}
