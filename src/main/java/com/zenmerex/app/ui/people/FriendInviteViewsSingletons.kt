/*
 * Holds the fixed content of the friend invite screen's buttons and one title as top-level
 * composable lambdas. Each lambda is created once and stored in a field, so every caller reuses
 * the same instance. The RowScope receiver lets the content be placed in row-based slots such as
 * button bodies.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

/* Неизменяемое содержимое кнопок и заголовков экрана приглашения друзей. */

@JvmField
internal val inventNameButtonContent: @Composable RowScope.() -> Unit = { AppText("Придумать имя") }
/**
 * The icon's null content description marks it as decorative. The leading spaces in the text keep
 * it apart from the 18 dp icon.
 */
@JvmField
internal val shareLinkButtonContent: @Composable RowScope.() -> Unit = { 
    Icon(Icons.Outlined.Share, null, Modifier.size(18.dp))
    AppText("  Отправить ссылку")
}
@JvmField
internal val otherQrButtonContent: @Composable RowScope.() -> Unit = { AppText("Другой QR") }
/**
 * This has no RowScope receiver, so it fits slots that are not rows, such as a title.
 */
@JvmField
internal val friendLinkTitle: @Composable () -> Unit = { AppText("Ссылка от друга") }
@JvmField
internal val writeButtonContent: @Composable RowScope.() -> Unit = { AppText("Написать") }
@JvmField
internal val sentButtonContent: @Composable RowScope.() -> Unit = { AppText("Отправлено ✓") }
@JvmField
internal val doneButtonContent: @Composable RowScope.() -> Unit = { AppText("Готово") }
/**
 * These three fields have identical text but are three separate lambda instances.
 */
@JvmField
internal val gotItButtonContent1: @Composable RowScope.() -> Unit = { AppText("Понятно") }
@JvmField
internal val gotItButtonContent2: @Composable RowScope.() -> Unit = { AppText("Понятно") }
@JvmField
internal val gotItButtonContent3: @Composable RowScope.() -> Unit = { AppText("Понятно") }
