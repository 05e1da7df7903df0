/*
 * Holds fixed composable pieces for chat search: a section header for message results inside a
 * lazy list, and icons for moving to the next or previous match and for closing search. Because
 * each is a val of an object, every caller gets the same lambda instance.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.people.PeopleSectionTitle

object ChatSearchViewsSingletons {
    /**
     * Typed as a LazyItemScope extension so it can be passed straight in as lazy list item
     * content; the 20dp side padding with small top and bottom gaps sets the header apart from the
     * results.
     */
    internal val messagesTitle: @Composable (LazyItemScope.() -> Unit) =
        {
            PeopleSectionTitle(
                "Сообщения",
                Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 2.dp)
            )
        }

    /**
     * The down arrow moves to the next match; contentDescription is the label screen readers
     * announce.
     */
    internal val nextMatchIcon: @Composable (() -> Unit) = {
                            Icon(
                                Icons.Outlined.KeyboardArrowDown,
                                contentDescription = "Следующее совпадение"
                            )
                        }

    /**
     * The up arrow is the counterpart of nextMatchIcon and moves to the previous match.
     */
    internal val previousMatchIcon: @Composable (() -> Unit) = {
                            Icon(
                                Icons.Outlined.KeyboardArrowUp,
                                contentDescription = "Предыдущее совпадение"
                            )
                        }

    /**
     * The AutoMirrored arrow flips direction in right-to-left layouts, so back still points the
     * right way.
     */
    internal val closeSearchIcon: @Composable (() -> Unit) = {
            Icon(
                Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Закрыть поиск"
            )
        }
}
