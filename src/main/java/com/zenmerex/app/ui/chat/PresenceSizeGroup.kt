/*
 * Renders the settings controls for how the assistant's presence looks. Each control shows a value
 * from PresenceLook and sends user changes straight to an AppPrefs setter, without keeping local
 * state. The two ColumnScope helpers take the look from their caller, so they show the new value
 * only when the caller passes an updated look. PresenceSizeGroup collects prefs.presenceLook
 * itself, so a saved scale comes back through that state and redraws both the preview and the
 * slider.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.assistants.PresenceScale
import com.zenmerex.app.ui.assistants.PresenceScaled
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.SegmentedControl
import com.zenmerex.app.ui.common.SliderRow
import com.zenmerex.app.ui.common.SwitchRow

/**
 * Offers every PillWay entry, labelled by its title, and saves the tapped one through prefs.
 */
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.presenceLayoutGroupPillWay(prefs: AppPrefs, look: PresenceLook) {
    SegmentedControl(
        options = PillWay.entries.map { it to it.title },
        selected = look.pillWay,
        onSelected = { prefs.setPresencePillWay(it) },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).testTag("pill-way"),
    )
}

/**
 * Binds the switch to look.shrink and saves the toggled value through prefs.
 */
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.presenceLayoutGroupShrink(prefs: AppPrefs, look: PresenceLook) {
    SwitchRow(
        label = "Мельче, когда молчит",
        sub = "Маленькая рамка, пока ассистент молчит и нового нет",
        checked = look.shrink,
        onChecked = { prefs.setPresenceShrink(it) },
        icon = Icons.Outlined.CropSquare,
        color = Hue.Grey,
    )
}

@Composable
fun PresenceSizeGroup(prefs: AppPrefs) {
    // Collecting as state makes this group recompose whenever any field of the look changes, not
    // only the scale.
    val look by prefs.presenceLook.collectAsState()
    val scale = look.scale

    val themeAccent = MaterialTheme.colorScheme.primary
    val themeKey = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    Group(title = "Размер") {
        Box(
            modifier = Modifier.fillMaxWidth().height(136.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Превью растёт и ужимается вместе с выбранным масштабом.
            PresenceScaled(scale) {
                // A mock-up of the presence, a circle above a rounded bar, drawn at the chosen
                // scale.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Box(Modifier.size(44.dp).background(themeAccent, CircleShape))
                    Box(Modifier.size(width = 44.dp, height = 12.dp).background(themeKey, RoundedCornerShape(6.dp)))
                }
            }
        }
        // The label snaps through PresenceScale.of, like the saved value, so it names the step
        // that would be stored rather than the raw slider position.
        SliderRow(
            label = "Размер помощника",
            value = scale,
            range = 0.75f..2f,
            format = { PresenceScale.title(PresenceScale.of(it)) },
            steps = PresenceScale.STEPS,
            signed = true,
        ) { value ->
            val snapped = PresenceScale.of(value)
            // Compares against the latest stored scale instead of the composed look, so a drag
            // that stays within one step writes nothing.
            if (snapped != prefs.presenceLook.value.scale) prefs.setPresenceScale(snapped)
        }
    }
}
