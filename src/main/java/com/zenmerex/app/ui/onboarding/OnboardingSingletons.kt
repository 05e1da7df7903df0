package com.zenmerex.app.ui.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.BentoRow
import com.zenmerex.app.ui.common.BentoTile
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.people.PersonAvatar

/**
 * Each lambda is created once and held here, so every recomposition passes the same instance to
 * its slot.
 */
internal object OnboardingSingletons {
    /**
     * The setup wizard has its own skipLabel with the same text, so a wording change must be made
     * in both.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit =
        {
            AppText("Пропустить")
        }

    internal val existingAccountLabel: @Composable RowScope.() -> Unit =
        {
            AppText("У меня уже есть аккаунт")
        }

    internal val assistantsDemo: @Composable () -> Unit =
        {
            AssistantsDemo()
        }

    internal val workTilePreview: @Composable () -> Unit =
        {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                MiniTask("Обновить зав…", true)
                MiniTask("Починить тест", reached(2400))
            }
        }

    internal val peopleTilePreview: @Composable () -> Unit =
        {
            Box(Modifier.height(40.dp)) {
                // Overlapping avatar stack, each circle shifted right by 26dp
                listOf("Оля К", "Иван П", "Таня В").forEachIndexed { i: Int, n: String ->
                    Box(
                        Modifier.offset(x = (i * 26).dp).size(40.dp).background(cardColor(), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The 36dp avatar sits in a 40dp card-coloured circle, leaving a 2dp ring
                        // that separates the overlapping avatars. With 26dp steps, neighbours
                        // overlap by 14dp, and three avatars span 92dp.
                        PersonAvatar(n, n, 36.dp)
                    }
                }
            }
        }

    /**
     * Both tiles take weight 1f, so they split the row width equally.
     */
    internal val bentoTiles: @Composable RowScope.() -> Unit =
        {
            BentoTile("Работа", Modifier.weight(1f), Icons.Outlined.Terminal,
                Hue.Orange, "Claude и Codex на вашем ПК", footer = workTilePreview
            )
            BentoTile("Люди", Modifier.weight(1f), Icons.Outlined.Groups,
                Hue.Blue, "Близкие и команда", footer = peopleTilePreview
            )
        }

    internal val bentoRow: @Composable () -> Unit =
        {
            BentoRow(Modifier.clearAndSetSemantics {
                    // clearAndSetSemantics replaces the tiles' own semantics, so screen readers
                    // announce only this text. It must be kept in step with the titles and
                    // subtitles in bentoTiles.
                    contentDescription = "Работа: Claude и Codex на вашем ПК. Люди: близкие и команда"
                }, bentoTiles)
        }

    internal val privacyCardContent: @Composable () -> Unit =
        {
            Row(Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconTile(Icons.Outlined.Lock, Hue.Leaf)
                // weight(1f) gives the text whatever width the icon tile leaves, so long lines
                // wrap instead of pushing the icon out.
                Column(Modifier.weight(1f)) {
                    AppText("Ваши данные — у вас",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    AppText("Чаты и ключи на ПК; доступ к нему с телефона — по вашему разрешению",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = quietStyle()
                    )
                }
            }
        }

    internal val privacyCard: @Composable () -> Unit =
        {
            CardSurface(Modifier.fillMaxWidth(), content = privacyCardContent)
        }

    /**
     * The AnimatedVisibilityScope receiver lets this and the other chat lambdas be passed directly
     * as AnimatedVisibility content.
     */
    internal val userBubble: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Bubble("Напомни завтра позвонить в банк", true)
        }

    internal val typingIndicator: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Typing()
        }

    internal val replyBubble: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Bubble("Хорошо! Напомню завтра в 9:00. И помню: вы просили узнать про вклад до пятницы.", false)
        }

    internal val reminderChipLabel: @Composable () -> Unit =
        {
            AppText("Завтра, 9:00")
        }

    /**
     * The null content description marks the icon as decorative; the chip's label text carries the
     * meaning.
     */
    internal val reminderChipIcon: @Composable () -> Unit =
        {
            Icon(Icons.Outlined.Alarm, null, Modifier.size(18.dp))
        }

    /**
     * The click handler is empty, so tapping the chip does nothing.
     */
    internal val reminderChip: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            AppChip(
                selected = false,
                onClick = {},
                label = reminderChipLabel,
                leadingIcon = reminderChipIcon
            )
        }

    internal val speakButtonIcon: @Composable () -> Unit =
        {
            Box(contentAlignment = Alignment.Center) {
                // This button has no visible text, so the icon's description is the only thing
                // announced for it.
                Icon(Icons.AutoMirrored.Outlined.VolumeUp, "Озвучить", Modifier.size(18.dp),
                    MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

    internal val speakButton: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            Surface(Modifier.size(32.dp), shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                content = speakButtonIcon
            )
        }

    /**
     * Same text as existingAccountLabel but centred; change both together.
     */
    internal val centeredExistingAccountLabel: @Composable RowScope.() -> Unit =
        {
            AppText("У меня уже есть аккаунт", textAlign = TextAlign.Center)
        }
}
