/*
 * Draws the store front: a loading row with a small spinner and label, then the main listing. The
 * listing shows a sideways-scrolling strip of featured cards, followed by one heading and card
 * block for each category group that has items. Card taps pass a String up through onCard, and a
 * heading's action stores that category's id in state.category.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.fadingEdges

@Composable
internal fun Waiting(text: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        AppText(text, modifier = Modifier.padding(start = 12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun Front(store: MachineConnectors.Store, state: StoreState, onCard: (String) -> Unit) {
    if (store.featured.isNotEmpty()) {
        // The same scroll state feeds both fadingEdges and horizontalScroll, so the edge fading
        // follows the strip's current scroll position.
        val scroll = rememberScrollState()
        Row(modifier = Modifier.fillMaxWidth()
                .fadingEdges(scroll).horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            store.featured.forEach { Featured(it, onCard) }
        }
    }
    // The return@forEach ends only the current group's step, so a group with no items is skipped
    // and the groups after it still render.
    store.groups.forEach { (category, items) ->
        if (items.isEmpty()) return@forEach
        // The "Все" label is built from category.count through grouped, not from items.size.
        GroupHeading(category.title, Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp), actionLabel = "Все ${grouped(category.count)}", onAction = { state.category = category.id })
        CardSurface(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(vertical = 6.dp)) { items.forEach { StoreRow(it, onCard) } }
        }
    }
}
