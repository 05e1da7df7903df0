/*
 * Requests focus, discarding any exception the FocusRequester throws.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.ui.focus.FocusRequester

private fun requestFocusQuietly(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
