/*
 * Opens the given Material 3 drawer, suspending until its open animation ends.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawer: DrawerState) = drawer.open()
