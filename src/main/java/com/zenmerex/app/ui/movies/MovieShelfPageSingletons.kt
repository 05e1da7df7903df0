package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Sort
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText

// Shared composable lambdas used by the movie shelf page.
internal object MovieShelfPageSingletons {
    /**
     * Null content description keeps screen readers silent on the check mark, so its meaning must
     * come from nearby text.
     */
    internal val checkIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    internal val searchListLabel: @Composable () -> Unit = {
        AppText("Поиск по списку")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * Unlike the other icons, this one has a description, so screen readers announce it.
     */
    internal val sortIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Sort, "Порядок", Modifier.size(18.dp))
    }

    internal val filmRowSkeleton: @Composable () -> Unit = {
        FilmRowSkeleton()
    }

    /**
     * The LazyItemScope receiver means this fits only as a lazy list item, adding a 10dp gap.
     */
    internal val bottomGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(10.dp))
    }
}
