package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.model.MachineInfo
import java.util.Locale

/**
 * Ordering rules for the machines page, kept apart from the UI so they can be
 * unit-tested.
 */
internal object MachineOrder {
    /**
     * Moves the current machine to the top; the remaining rows keep their
     * input order.
     */
    fun currentFirst(machines: List<MachineInfo>, currentId: String?): List<MachineInfo> =
        machines.sortedBy { if (it.id != currentId) 1 else 0 }

    /** Steady order: current → active → host (case-insensitive) → id.
     *  Revoked rows are filtered out. The id tiebreak makes the order
     *  total, so rows with equal keys don't swap places depending on the
     *  input collection's iteration order. */
    fun steady(
        machines: Collection<MachineInfo>,
        currentId: String?,
    ): List<MachineInfo> =
        machines
            .filter { !it.revoked }
            .sortedWith(
                compareBy(
                    { it.id != currentId },
                    // `true` sorts AFTER `false`: active first.
                    { !it.active },
                    // Locale.ROOT, not the default locale, so the order
                    // doesn't depend on the device locale.
                    { it.host.lowercase(Locale.ROOT) },
                    // Final tiebreak for rows whose other keys are equal.
                    { it.id },
                ),
            )

    /** The first active machine in the list; falls back to the first
     *  machine, or null when the list is empty. */
    fun firstUp(machines: List<MachineInfo>): MachineInfo? =
        machines.firstOrNull { it.active } ?: machines.firstOrNull()
}
