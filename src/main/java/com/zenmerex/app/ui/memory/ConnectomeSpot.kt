package com.zenmerex.app.ui.memory

/** A place in the connectome, addressed by machine and key. */
class ConnectomeSpot(
    val machineId: String,
    val key: String,
    val name: String,
    val block: Boolean = false,
)
