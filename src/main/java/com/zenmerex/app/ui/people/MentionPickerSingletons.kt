package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.zenmerex.app.ui.common.AppText

/* Неизменяемое содержимое кнопки в списке упоминаний. */

@JvmField
internal val mentionWriteButtonContent: @Composable RowScope.() -> Unit = { AppText("Написать") }
