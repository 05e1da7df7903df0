/*
 * Groups the data types that describe agent tools: detection results, install plans, removal and
 * update results, a tool descriptor, and a hook for installing a tool on a machine. The types hold
 * no shared state. Found works out whether an update exists by comparing its latest and installed
 * versions through newer. Updated treats a result as already current when it has either the
 * "current" outcome or the fixed message.
 */
package com.zenmerex.app.core.sync

object AgentTools {

    /**
     * Only the first five fields must be given, and every other field defaults to null, false or
     * an empty list.
     */
    data class Found(
        val available: Boolean,
        val version: String?,
        val path: String?,
        val loggedIn: Boolean?,
        val authDetail: String?,
        val latest: String? = null,
        val updateSupported: Boolean? = null,
        val installTask: Boolean = false,
        val account: String? = null,
        val installSource: String? = null,
        val updateCommand: String? = null,
        val copies: List<Copy> = emptyList(),
        val preference: String? = null,
        val envVar: String? = null,
        val keyOverSignIn: Boolean = false,
        val providers: List<String> = emptyList(),
        val refusedAt: Long? = null,
        val signInMethod: String? = null,
        val minVersion: String? = null,
        val belowMinimum: Boolean = false,
    ) {
        // Обновление есть, только если инструмент найден и известна более новая версия.
        val updateAvailable: Boolean
            get() = available && version != null && latest != null && newer(latest, version)
    }

    interface LocalInstaller {
        /**
         * Reports whether this installer applies to the given machine and tool pair.
         */
        fun handles(machineId: String, toolId: String): Boolean

        /**
         * Suspends while installing and reports the result as an Updated value.
         */
        suspend fun install(toolId: String): Updated
    }

    data class Plan(
        val title: String,
        val mode: String,
        val commands: List<String>,
        val requiresAdmin: Boolean,
        val docsUrl: String?,
    ) {
        /**
         * This is true only when mode equals "vendor_recipe" exactly, so any other string gives
         * false, including one that differs only in case.
         */
        val vendorScript: Boolean
            get() = mode == "vendor_recipe"
    }

    class Removed(
        val ok: Boolean,
        val message: String,
        val command: String? = null,
        val location: String? = null,
    )

    data class Tool(val id: String, val title: String, val versionCommand: String)

    class Updated(
        val ok: Boolean,
        val version: String?,
        val message: String,
        val outcome: String? = null,
        val logPath: String? = null,
        val warning: String? = null,
        val interrupted: Boolean = false,
        val lines: List<String> = emptyList(),
    ) {
        // Версия уже актуальна: либо по коду исхода, либо по тексту сообщения.
        val alreadyCurrent: Boolean
            get() = outcome == "current" || message == "Уже последняя версия"
    }

}
