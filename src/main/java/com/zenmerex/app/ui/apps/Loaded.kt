/*
 * Holds the three outcomes of loading a machine's connector list: the listing, a failure carrying
 * a message and an oldNode flag, or still loading.
 */
package com.zenmerex.app.ui.apps

import com.zenmerex.app.core.connectors.MachineConnectors

/** Состояние загрузки списка коннекторов машины. */
sealed interface Loaded {
    data class Ok(val listing: MachineConnectors.Listing) : Loaded
    data class Failed(val message: String, val oldNode: Boolean) : Loaded
    data object Loading : Loaded
}
