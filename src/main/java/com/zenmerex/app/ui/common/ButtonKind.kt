package com.zenmerex.app.ui.common

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The button *roles*, colored from the scheme: [Primary] (the main action),
 * [Secondary] (less prominent), [Danger] (destructive), [Quiet] (a text-weight "no"/"not now"
 * that shouldn't pull focus).  Read off the data-holder [ButtonColors]; call from composition.
 */
enum class ButtonKind {
    Primary,
    Secondary,
    Danger,
    Quiet;

    /** The M3 colors for this role; [Primary] is Material's default. Read from composition. */
    @Composable
    fun colors(): ButtonColors = when (this) {
        // No overrides are passed, so every colour, including disabled, follows Material's primary
        // defaults.
        Primary -> ButtonDefaults.buttonColors()
        // Only container and content are overridden, so the disabled colours stay Material's
        // defaults. Quiet and Danger fade their own.
        Secondary -> ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSurface,
        )
        // A translucent tonal quiet button; disabled fades it further.  onSurface over the surface.
        Quiet -> with(MaterialTheme.colorScheme.onSurface) { ButtonDefaults.buttonColors(
            containerColor = copy(alpha = 0.1f),
            contentColor = this,
            disabledContainerColor = copy(alpha = 0.05f),
            disabledContentColor = copy(alpha = 0.38f),
        ) }
        // Error-filled, with a faded disabled state.
        Danger -> with(MaterialTheme.colorScheme) { ButtonDefaults.buttonColors(
            containerColor = error,
            contentColor = onError,
            disabledContainerColor = error.copy(alpha = 0.38f),
            disabledContentColor = onError.copy(alpha = 0.75f),
        ) }
    }
}
