package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object PeopleSearchViewsSingletons {
    
    /**
     * Lazy-list item heading the "Сообщения" section: 20 dp on each side, 12 dp above and 2 dp
     * below.
     */
    internal var messagesTitle: @Composable LazyItemScope.() -> Unit = {
        PeopleSectionTitle(
            title = "Сообщения",
            modifier = Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 2.dp),
        )
    }
}
