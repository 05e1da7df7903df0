package com.zenmerex.app.ui.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddToQueue
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import kotlin.math.roundToInt

/** A line of a list with a bullet in front. */
@Composable
fun BulletRow(text: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        AppText("•", color = MaterialTheme.colorScheme.onSurfaceVariant)
        AppText(text, Modifier.weight(1f))
    }
}

/** A quiet message inside a group, with a spinner while [loading]. */
@Composable
fun NoticeRow(message: String, loading: Boolean = false, modifier: PaddingValues = PaddingValues(16.dp)) {
    Row(Modifier.fillMaxWidth().padding(modifier), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        AppText(message, Modifier.weight(1f), style = quietStyle())
    }
}

/** A round dot of [color], [size] dp across. */
@Composable
fun ColorDot(color: Color, size: Int) {
    Box(Modifier.size(size.dp).clip(CircleShape).background(color))
}

/** A green tick for what is installed and ready. */
@Composable
fun ReadyTick() {
    Icon(Icons.Outlined.CheckCircle, "Готово", Modifier.size(20.dp), tint = LocalExtraColors.current.success)
}

/**
 * A theme's tile in the ribbon: its background with an accent bubble and a text bubble, the name
 * under it; the picked one is outlined. A long press opens the tile's menu when [onLongClick] is set.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ThemeTile(item: ThemeItem, dark: Boolean, selected: Boolean, size: Dp, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    val t = item.choice.tokens(dark)
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier.width(size + 8.dp).selectable(selected, role = Role.RadioButton, onClick = {})
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(size).clip(shape).background(t.bg)
                .border(if (selected) 2.dp else 1.dp, if (selected) MaterialTheme.colorScheme.primary else t.border, shape)
                .padding(8.dp),
        ) {
            Box(Modifier.align(Alignment.TopStart).size(size / 2, 10.dp).clip(CircleShape).background(t.card1))
            Box(Modifier.align(Alignment.BottomEnd).size(size / 2, 10.dp).clip(CircleShape).background(t.accent))
        }
        AppText(item.title, Modifier.padding(top = 4.dp), style = quietStyle(), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A full-width card for one block of a page (a limits card, an account). */
@Composable
fun GroupCard(content: @Composable () -> Unit) {
    CardSurface(Modifier.fillMaxWidth().padding(top = 10.dp), content = content)
}

/** «Подключить компьютер» at the foot of the computers list. */
@Composable
fun ConnectRow(onClick: () -> Unit) {
    NavRow("Подключить компьютер", "Установите ZenmeRex на компьютер и войдите по QR-коду", Icons.Outlined.AddToQueue, hue = Hue.Blue, onClick = onClick)
}

/** A share 0..1 as whole percent, as the glass sliders show it. */
fun percent(p: Float): String = "${(p * 100).roundToInt()}%"

/** Opens appearance section [sub], keeping the section left in the trail for Back. */
internal fun openAppearance(appearanceTrail: MutableState<String>, appearance: MutableState<AppearanceSub?>, sub: AppearanceSub) {
    appearanceTrail.value = AppearanceTrail.push(appearanceTrail.value, appearance.value)
    appearance.value = sub
}

/** Back from an appearance section: to the one it was opened from, or out of the sections. */
internal fun closeAppearance(appearance: MutableState<AppearanceSub?>, appearanceTrail: MutableState<String>) {
    val (back, rest) = AppearanceTrail.pop(appearanceTrail.value)
    appearance.value = back
    appearanceTrail.value = rest
}
