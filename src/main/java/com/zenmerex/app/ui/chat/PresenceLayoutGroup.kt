/*
 * Shows the voice assistant's appearance picker. The stored look is read from prefs as Compose
 * state, and every PresenceLayout is offered as a picture option in a phone frame. A tap writes
 * the choice back through prefs.setPresenceLayout, which then drives the recomposition. The chosen
 * layout decides which extra group follows: pill settings for Pill, shrink settings for Comm,
 * nothing for the rest. The size group comes last in every case.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.PictureChoices
import com.zenmerex.app.ui.common.PictureFrame
import com.zenmerex.app.ui.common.PictureOption
import com.zenmerex.app.ui.common.cardColor

/** Выбор облика голосового помощника. */
@Composable
fun PresenceLayoutGroup(prefs: AppPrefs, default: PresenceLayout = PresenceLayout.Face, title: String = "Форма", name: String = "", avatar: String? = null) {
    val look by prefs.presenceLook.collectAsState()
    // Keyed on look and default, so the selection is read again from prefs each time the collected
    // look emits or the default argument changes.
    val picked = remember(look, default) { prefs.presenceLayout(default) }
    val primary = MaterialTheme.colorScheme.primary
    val card = cardColor()
    val outline = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    // Background for each preview: the theme background mixed with 10% primary at one end and 16%
    // tertiary at the other.
    val brush = Brush.linearGradient(listOf(
        lerp(MaterialTheme.colorScheme.background, primary, 0.10f),
        lerp(MaterialTheme.colorScheme.background, MaterialTheme.colorScheme.tertiary, 0.16f)))

    /** Лицо вида — аватарка ассистента или, если её нет, круг цвета primary. */
    @Composable
    fun Face(size: Dp, modifier: Modifier = Modifier) {
        if (avatar != null) AssistantAvatar(name, avatar, size, modifier)
        else Box(modifier.size(size).background(primary, CircleShape))
    }

    // The onSelect lambda is remembered per prefs, so PictureChoices gets the same instance on
    // each recomposition while prefs stays the same.
    PictureChoices(
        options = PresenceLayout.entries
            .map { layout ->
                PictureOption(layout, layout.title) { PresenceLayoutContent(brush, false, card, layout, avatar, name, primary, outline) }
            },
        selected = picked,
        frame = PictureFrame.Phone,
        modifier = Modifier.padding(top = 12.dp),
        title = title,
        note = "Форма — как помощник выглядит на экране. В разговоре она та же: рядом появляются микрофон, экран и «Положить трубку».",
        onSelect = remember(prefs) { { v -> prefs.setPresenceLayout(v) } }
    )
    // Таблетка: в режиме Auto подсказка объясняет, как она раскладывается у кромки экрана.
    if (picked == PresenceLayout.Pill) {
        // The footer appears only while pillWay is Auto. For any other value it is null, so the
        // group shows no footer.
        Group("Таблетка", footer = if (look.pillWay == PillWay.Auto) "У боковой кромки экрана — столбиком, дальше от неё — строкой." else null) {
            presenceLayoutGroupPillWay(prefs, look)
        }
    }
    // Настройки коммуникатора.
    if (picked == PresenceLayout.Comm) {
        Group {
            presenceLayoutGroupShrink(prefs, look)
        }
    }
    // Rendered outside both conditions, so it appears for every layout.
    PresenceSizeGroup(prefs)
}
