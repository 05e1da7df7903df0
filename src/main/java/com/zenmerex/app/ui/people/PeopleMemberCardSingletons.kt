package com.zenmerex.app.ui.people

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object PeopleMemberCardSingletons {
    /**
     * The back icon is auto-mirrored, so it points the other way in right-to-left layouts. Its
     * tint is fixed white.
     */
    private val backIconLambda: @Composable () -> Unit = {
                Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Назад", tint = Color.White)
    }

    internal val backIcon: @Composable () -> Unit
        get() = backIconLambda
}
