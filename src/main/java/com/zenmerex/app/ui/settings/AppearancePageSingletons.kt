/*
 * Holds fixed composable content for the appearance settings page as top-level values: icons,
 * button labels, dialog titles and bodies, an "in use" badge and a divider for lazy rows. Each
 * lambda is created once, so every caller gets the same instance on every recomposition. Values
 * typed with a ColumnScope, RowScope or LazyItemScope receiver can only be passed where a slot
 * expects that receiver.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/**
 * Takes a Dp and ignores it, drawing nothing, so it can fill a slot that needs this exact
 * signature but should stay empty.
 */
internal val appearanceEmptySlot: @Composable ColumnScope.(Dp) -> Unit = { _: Dp ->
}

/**
 * Unlike the customize, rename and delete icons, this icon and the reset icon set a
 * contentDescription, so screen readers announce them.
 */
internal val appearanceMoreIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.MoreHoriz,
        contentDescription = "Ещё о теме"
    )
}

internal val appearanceResetPaletteIcon = @Composable {
    Icon(
        imageVector = Icons.Outlined.RestartAlt,
        contentDescription = "Вернуть цвета палитры"
    )
}

internal val appearanceResetPaletteTitle = @Composable {
    AppText("Вернуть цвета палитры?")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
 * RowScope labels can be passed straight in as a button's content.
 */
internal val appearanceResetText: @Composable
RowScope.() -> Unit = {
    AppText("Вернуть")
}

/**
 * Has the same text as the other two cancel labels but is a separate value, so each one can be
 * changed on its own.
 */
internal val appearanceResetCancelText: @Composable
RowScope.() -> Unit = {
    AppText("Отмена")
}

/**
 * Pads the text by 14dp on the sides and 6dp above and below, which sets the badge size around the
 * label.
 */
internal val appearanceInUseLabel = @Composable {
    AppText(
        text = "Используется",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Draws a 1dp by 64dp vertical rule with a 10dp top inset. Its colour is read from the theme
 * during composition, so it follows theme changes.
 */
internal val appearanceDividerItem: @Composable
LazyItemScope.() -> Unit = {
    Box(
        Modifier
            .padding(start = 2.dp, top = 10.dp, end = 2.dp)
            .width(1.dp)
            .height(64.dp)
            .background(MaterialTheme.colorScheme.outlineVariant)
    )
}

internal val appearanceCustomizeText = @Composable {
    AppText("Настроить")
}

internal val appearanceCustomizeIcon = @Composable {
    // A null contentDescription makes accessibility skip this icon, so the text shown with it has
    // to carry the meaning.
    Icon(Icons.Outlined.Tune, contentDescription = null)
}

internal val appearanceRenameIcon = @Composable {
    Icon(Icons.Outlined.Edit, contentDescription = null)
}

internal val appearanceRenameText = @Composable {
    AppText("Переименовать")
}

internal val appearanceDeleteText = @Composable {
    // Takes the error colour from the theme to mark deletion as destructive, matching the tint of
    // appearanceDeleteIcon.
    AppText(
        text = "Удалить",
        color = MaterialTheme.colorScheme.error
    )
}

internal val appearanceDeleteIcon = @Composable {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}

internal val appearanceThemeNameLabel = @Composable {
    AppText("Название темы")
}

internal val appearanceSaveText: @Composable
RowScope.() -> Unit = {
    AppText("Сохранить")
}

internal val appearanceNameCancelText: @Composable
RowScope.() -> Unit = {
    AppText("Отмена")
}

internal val appearanceDeleteBody = @Composable {
    AppText(
        "Тема удалится с этого устройства. Если она выбрана, " +
            "вернётся «Стандартная»."
    )
}

internal val appearanceConfirmDeleteText: @Composable
RowScope.() -> Unit = {
    AppText("Удалить")
}

internal val appearanceDeleteCancelText: @Composable
RowScope.() -> Unit = {
    AppText("Отмена")
}
