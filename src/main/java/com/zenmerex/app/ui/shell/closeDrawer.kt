/*
 * Closes the given Material 3 drawer, suspending until its close animation ends.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawer: DrawerState) = drawer.close()
