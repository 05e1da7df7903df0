package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.floatingGlass

/**
 * The pill layout: [hero] face, what the assistant is doing (a tap calls [onTap], a long press
 * [onHold]), the [dial] of call buttons and [trailing], in a glass pill laid out in a row when
 * [horizontal], else in a column. The dial is told which way the pill runs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PresenceStatusPill(
    state: Presence,
    onTap: () -> Unit,
    onHold: () -> Unit,
    hero: @Composable () -> Unit,
    dial: @Composable (horizontal: Boolean) -> Unit,
    trailing: (@Composable () -> Unit)?,
    horizontal: Boolean,
) {
    val body = @Composable {
        hero()
        AppText(
            state.said(),
            Modifier.combinedClickable(onLongClick = onHold, onClick = onTap),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        dial(horizontal)
        trailing?.invoke()
    }
    val glass = Modifier.floatingGlass(RoundedCornerShape(32.dp)).padding(6.dp)
    if (horizontal) {
        Row(glass, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { body() }
    } else {
        Column(glass, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) { body() }
    }
}
