package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each lambda is created once, when the object initializes, so callers get the same instance on
 * every recomposition.
 */
object NewGameSheetSingletons {

	@JvmField
	val whiteDisc: @Composable BoxScope.() -> Unit = { ->
		ColorDisc(white = true)
	}

	@JvmField
	val blackDisc: @Composable BoxScope.() -> Unit = { ->
		ColorDisc(white = false)
	}

	@JvmField
	val shuffleOption: @Composable BoxScope.() -> Unit = { ->
		Box(
			modifier = Modifier
				.fillMaxSize()
				.background(MaterialTheme.colorScheme.surfaceVariant),
			contentAlignment = Alignment.Center
		) {
			// A null contentDescription marks the icon as decorative, so accessibility services
			// skip it.
			Icon(Icons.Outlined.Shuffle, contentDescription = null)
		}
	}

	/**
	 * Only a circular outline is drawn, so the slot stays unfilled.
	 */
	@JvmField
	val addParticipant: @Composable BoxScope.() -> Unit = { ->
		// Слот «добавить участника».
		Box(
			modifier = Modifier
				.fillMaxSize()
				.border(2.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
			contentAlignment = Alignment.Center
		) {
			Icon(
				Icons.Outlined.PersonAddAlt,
				contentDescription = null,
				tint = MaterialTheme.colorScheme.onSurfaceVariant
			)
		}
	}
}
