package com.zenmerex.app.core.model

/** Device display names by machine id; preferred over metadata in [MachineInfo.host]. */
object LocalMachineNames {
    /**
     * The whole map is replaced, never mutated. Volatile lets readers see the newest map without
     * locking.
     */
    @Volatile var byId: Map<String, String> = emptyMap()
}
