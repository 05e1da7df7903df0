/*
 * Renders the people settings screen: a top bar, then a vertically scrolling column of cards. The
 * privacy card always shows a blocked-users row. When prefs is non-null it also shows a
 * typing-indicator toggle, whose value is written to AppPrefs and mirrored in local Compose state
 * so the switch redraws. The appearance and invites cards appear only when their callbacks are
 * non-null, so the caller decides which sections exist by passing null.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.ui.common.AppText

/**
 * Экран «Настройки»: конфиденциальность, а также (опционально)
 * «Тема и фон чатов» и «Приглашения в ZenmeRex».
 *
 * `prefs = null` скрывает переключатель «Показывать, что я печатаю».
 */
@Composable
fun PeopleSettingsPage(
    prefs: AppPrefs?,
    blockedCount: Int,
    onBack: () -> Unit,
    onBlocked: () -> Unit,
    onAppearance: (() -> Unit)?,
    onInvites: (() -> Unit)?,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        PeopleTopBar("Настройки", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With spacedBy(12.dp), this zero-height item adds a 12dp gap above the first card,
            // since spacing is only inserted between children.
            Spacer(Modifier.height(0.dp))
            PeopleCard("Конфиденциальность") {
                if (prefs != null) {
                    // The preference is read only on first composition. Later changes to it made
                    // elsewhere are not reflected until this composable leaves and re-enters
                    // composition.
                    val flag = remember { mutableStateOf(prefs.peopleShowTyping) }
                    val keyboardVioletM = Icons.Outlined.Keyboard
                    val keyboardVioletColor = RowColors.Violet
                    // The row-tap handler is remembered per prefs instance. It negates the current
                    // local value, stores it in prefs, then updates flag. For example, a false
                    // flag becomes true, so prefs.peopleShowTyping is set to true and the switch
                    // turns on.
                    val c = remember(prefs) {
                        {
                            val enabled = !flag.value
                            prefs.peopleShowTyping = enabled
                            flag.value = enabled
                        }
                    }
                    PeopleItemRow(
                        "Показывать, что я печатаю",
                        keyboardVioletM, keyboardVioletColor,
                        "Друг видит «печатает…», пока вы пишете",
                        onClick = c,
                    ) {
                        // The switch gets the new value directly instead of negating it. Like the
                        // row tap, it writes both prefs and flag so the two stay in sync.
                        Switch(
                            checked = flag.value,
                            onCheckedChange = {
                                prefs.peopleShowTyping = it
                                flag.value = it
                            },
                        )
                    }
                }
                PeopleItemRow(
                    "Заблокированные", Icons.Outlined.Block, RowColors.Red,
                    onClick = onBlocked,
                ) {
                    // Any positive count is shown as a number, so 3 shows "3". Zero or a negative
                    // count shows "нет".
                    AppText(
                        if (blockedCount > 0) blockedCount.toString() else "нет",
                        style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // A null contentDescription marks the chevron as decorative for accessibility
                    // services.
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Inside this check, Kotlin smart-casts onAppearance to a non-null function, so it can
            // be passed as onClick.
            if (onAppearance != null) {
                PeopleCard {
                    PeopleItemRow("Тема и фон чатов", Icons.Outlined.Palette, RowColors.Teal,
                        "Те же, что у ассистентов", onClick = onAppearance) {
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            // null → карточка приглашений скрыта.
            if (onInvites != null) {
                PeopleCard {
                    PeopleItemRow("Приглашения в ZenmeRex", Icons.Outlined.ConfirmationNumber, RowColors.Orange,
                        "Коды для тех, у кого ещё нет аккаунта", onClick = onInvites) {
                        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

        }
    }
}
