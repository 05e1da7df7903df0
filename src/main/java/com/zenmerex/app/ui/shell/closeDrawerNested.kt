/*
 * File-private twin of closeDrawer that suspends until the drawer has closed.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerNested(drawer: DrawerState) = drawer.close()
