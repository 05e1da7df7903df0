package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StarHalf
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

import com.zenmerex.app.ui.common.AppText

// Shared composable lambdas used by MovieCardPage; property names are referenced by the page by name.
@Suppress("UNCHECKED_CAST")
internal object MovieCardPageSingletons {
    /**
     * Each property name repeats its key, with a leading underscore for a minus sign. Keys must
     * stay distinct so Compose can tell these groups apart. Passing false as the tracking flag
     * works because no lambda here captures state, so each instance is built once and reused on
     * every recomposition.
     */
    internal val editIcon: (Composer, Int) -> Unit = composableLambdaInstance(-38075716, false, @Composable { Icon(Icons.Outlined.Edit, null) }) as (Composer, Int) -> Unit
    internal val editDetailsText: (Composer, Int) -> Unit = composableLambdaInstance(-567060487, false, @Composable { AppText("Изменить данные") }) as (Composer, Int) -> Unit
    internal val resetMarkText: (Composer, Int) -> Unit = composableLambdaInstance(-176732780, false, @Composable { AppText("Сбросить отметку") }) as (Composer, Int) -> Unit
    internal val resetMarkIcon: (Composer, Int) -> Unit = composableLambdaInstance(-517564265, false, @Composable { Icon(Icons.Outlined.RestartAlt, null) }) as (Composer, Int) -> Unit
    internal val removeRatingText: (Composer, Int) -> Unit = composableLambdaInstance(1689614667, false, @Composable { AppText("Убрать оценку") }) as (Composer, Int) -> Unit
    internal val removeRatingIcon: (Composer, Int) -> Unit = composableLambdaInstance(568072078, false, @Composable { Icon(Icons.AutoMirrored.Outlined.StarHalf, null) }) as (Composer, Int) -> Unit
    /**
     * Slots whose content runs in a RowScope need this three-argument shape; the scope itself is
     * ignored.
     */
    internal val mergeText: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(-1140038348, false, @Composable { _: RowScope -> AppText("Склеить") }) as (RowScope, Composer, Int) -> Unit
    internal val cancelText: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1369525686, false, @Composable { _: RowScope -> AppText("Отмена") }) as (RowScope, Composer, Int) -> Unit
    internal val filmTitleLabel: (Composer, Int) -> Unit = composableLambdaInstance(1315940288, false, @Composable { AppText("Название фильма") }) as (Composer, Int) -> Unit
    internal val searchIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1881709119, false, @Composable { Icon(Icons.Outlined.Search, null) }) as (Composer, Int) -> Unit
    internal val noteLabel: (Composer, Int) -> Unit = composableLambdaInstance(313348423, false, @Composable { AppText("Пара слов для себя") }) as (Composer, Int) -> Unit
    internal val saveText: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(1723999952, false, @Composable { _: RowScope -> AppText("Сохранить") }) as (RowScope, Composer, Int) -> Unit
    /**
     * Only this icon passes a content description, so screen readers announce it; icons given null
     * are treated as decorative.
     */
    internal val filmActionsIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1913913963, false, @Composable { Icon(Icons.Outlined.MoreVert, "Действия с фильмом") }) as (Composer, Int) -> Unit
}
