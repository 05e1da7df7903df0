package com.zenmerex.app.ui.plans

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Composable content kept as a singleton so it is not recreated on recomposition.
 */

private val editIconLambda: @Composable () -> Unit = {
            Icon(Icons.Outlined.Edit, contentDescription = "Изменить")
        }

/**
 * Returns the same lambda instance on every read, so the reference stays stable across
 * recompositions.
 */
internal val planDetailsEditIcon get() = editIconLambda
