/*
 * Holds fixed icon and label composables as top-level values, each built once, so every read
 * returns the same lambda instance rather than a new one per recomposition. None holds state, so
 * they can be passed to any matching slot in any order.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

// Shared Icon()/AppText() composable lambdas without captures, used by the connectome page.

internal val historyIcon: @Composable () -> Unit = { Icon(Icons.Outlined.History, "Правки") }

/**
 * A null content description marks the search icon as decorative, so accessibility services skip
 * it, unlike the history and clear icons.
 */
internal val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

internal val clearIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Очистить") }

/**
 * The RowScope receiver only makes the type fit row-scoped content slots; the body never uses it.
 */
internal val backText: @Composable RowScope.() -> Unit = { AppText("Назад") }

internal val closeText: @Composable RowScope.() -> Unit = { AppText("Закрыть") }

/**
 * Without a RowScope receiver this fits plain composable slots, not row-scoped ones.
 */
internal val exampleText: @Composable () -> Unit = { AppText("Например: Музыка") }

internal val cancelText: @Composable RowScope.() -> Unit = { AppText("Отмена") }

internal val makeThemeText: @Composable RowScope.() -> Unit = { AppText("Сделать темой") }

internal val doneText: @Composable RowScope.() -> Unit = { AppText("Готово") }

/**
 * Same label as closeText but a separate object, so editing one leaves the other unchanged.
 */
internal val closeTextButton: @Composable RowScope.() -> Unit = { AppText("Закрыть") }

/**
 * A separate copy of clearIcon; its description must be edited apart from the first.
 */
internal val clearIconSecond: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Очистить") }

internal val searchIconSecond: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null) }

internal val viewInConnectomeText: @Composable RowScope.() -> Unit = { AppText("Посмотреть в коннектоме") }

internal val closeTextSecond: @Composable RowScope.() -> Unit = { AppText("Закрыть") }
