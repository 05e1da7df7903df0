/*
 * Five composables that draw nothing, for slots that need column-scoped content but should stay
 * empty.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Empty group contents used by the presence settings screen.
val firstEmptyPresenceSlot: @Composable ColumnScope.() -> Unit = {}
/**
 * Each is a separate value, though all behave the same.
 */
val secondEmptyPresenceSlot: @Composable ColumnScope.() -> Unit = {}
val thirdEmptyPresenceSlot: @Composable ColumnScope.() -> Unit = {}
val fourthEmptyPresenceSlot: @Composable ColumnScope.() -> Unit = {}
val fifthEmptyPresenceSlot: @Composable ColumnScope.() -> Unit = {}
