/*
 * Holds the icon and label content for adding an undated task, each as a lambda built once when
 * the file is initialized and exposed through an internal getter.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Composable content kept as singletons so it is not recreated on recomposition.
 */

private val addUndatedIconLambda: @Composable () -> Unit = {
                Icon(Icons.Outlined.Add, contentDescription = "Добавить дело без даты")
            }

/**
 * Each read returns the same lambda object, because the getter only hands back the backing val and
 * never builds a new one.
 */
internal val undatedAddIcon get() = addUndatedIconLambda

private val newUndatedTextLambda: @Composable () -> Unit = {
                AppText(text = "Новое дело без даты")
            }

internal val undatedNewText get() = newUndatedTextLambda
