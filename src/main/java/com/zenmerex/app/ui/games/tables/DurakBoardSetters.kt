/*
 * Private helpers that each replace the value held by one Compose MutableState, so any composable
 * reading that state recomposes with the new value.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Swaps in the given list reference instead of merging it, so the state's value is always the last
 * list passed.
 */
private fun setDurakBoardNames(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

/**
 * Replaces the whole BoutGoneLast value at once; readers see the new value on their next
 * recomposition.
 */
private fun setBoutGoneLast(state: MutableState<BoutGoneLast>, last: BoutGoneLast) {
    state.value = last
}

/**
 * Works the same way as the other setters, but for BoutGoneGone state.
 */
private fun setBoutGoneGone(state: MutableState<BoutGoneGone>, gone: BoutGoneGone) {
    state.value = gone
}
