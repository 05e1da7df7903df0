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
    internal val `lambda$-558406261`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Check, null, Modifier.size(18.dp))
    }

    internal val `lambda$1709661843`: @Composable () -> Unit = {
        AppText("Поиск по списку")
    }

    internal val `lambda$1798808626`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }

    /**
     * Unlike the other icons, this one has a description, so screen readers announce it.
     */
    internal val `lambda$1627110482`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.Sort, "Порядок", Modifier.size(18.dp))
    }

    internal val `lambda$-744006883`: @Composable () -> Unit = {
        FilmRowSkeleton()
    }

    /**
     * The LazyItemScope receiver means this fits only as a lazy list item, adding a 10dp gap.
     */
    internal val `lambda$919665377`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.size(10.dp))
    }
}
