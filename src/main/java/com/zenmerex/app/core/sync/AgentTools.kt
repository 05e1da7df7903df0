/*
 * Describes the agent CLIs a machine can run and keeps each tool's account-level choice between
 * the machine's own copy and a managed one. The tool list is built once, from the agent kinds and
 * the neural catalog. The choice lives in account settings under a keyed map, with an older per-id
 * map read only as a fallback. ownCopyChosen reads the choice, withOwnCopy builds the replacement
 * settings, and chooseOwnCopy sends them through the client. After a change, awaitCopyChoice polls
 * detection until the scan reflects the new choice, and canUpdate and outdatedOwnCopy turn a scan
 * row into update and warning decisions.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.neural.NeuralCatalog
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AgentTools {

    /** Installs tools on the machines it handles itself. */
    interface LocalInstaller {
        fun handles(machineId: String, toolId: String): Boolean

        suspend fun install(toolId: String): Updated
    }

    /** Account setting holding each target's CLI source preference. */
    const val SOURCE_PREFERENCES_KEY = "backendCliSourcePreferenceByTargetKey"

    /** Older per-id form of the same setting, read only when the keyed form is absent. */
    private const val SOURCE_PREFERENCES_LEGACY_KEY = "backendCliSourcePreferenceById"

    /**
     * Volatile, so an installer set on one thread is seen by coroutines that read it on another.
     */
    @Volatile
    private var localInstaller: LocalInstaller? = null

    private val TITLES = mapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "gemini" to "Gemini CLI",
        "qwen" to "Qwen Code",
        "opencode" to "OpenCode",
    )

    /**
     * matches requires the whole name to fit: an alphanumeric first character and at most 64
     * characters, so "my tool" or "-x" is rejected.
     */
    private val SAFE_BINARY = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")

    /** Every agent whose binary name is safe to run, with its version command. */
    val all: List<Tool> by lazy {
        val tools = mutableListOf<Tool>()
        for (kind in AgentKind.entries) {
            // The binary name ends up in a command line, so only plain names pass.
            val agent = NeuralCatalog.agent(kind.id)
            // Without a catalog entry or binary name, the kind id is used as the binary. A name
            // that fails the check drops only that kind from the list. Titles come from TITLES
            // first, then the catalog, then the kind.
            val binary = (agent?.binaryName ?: kind.id).takeIf(SAFE_BINARY::matches) ?: continue
            tools += Tool(
                kind.id,
                TITLES[kind.id] ?: agent?.title ?: kind.title,
                "$binary --version",
            )
        }
        tools
    }

    private val TASK_CODES = mapOf(
        "busy" to "install-busy",
        "timeout" to "install-timed-out",
        "install-too-large" to "install-too-large",
        "not-available" to "install-not-available",
        "vendor-failed" to "install-failed",
        "update-held" to "update-held-by-release-age",
    )

    /** Pulls a `major.minor.patch` out of whatever the tool printed around it. */
    fun parseVersion(output: String): String? =
        Regex("""\d+\.\d+\.\d+[A-Za-z0-9_.-]*""").find(output)?.value

    /** Whether `toolId` is set to prefer the machine's own copy ("system-first"). */
    fun ownCopyChosen(settings: JsonObject?, toolId: String): Boolean {
        // The keyed form is authoritative once it exists at all.
        val targets = settings?.get(SOURCE_PREFERENCES_KEY) as? JsonObject
        val legacy = settings?.get(SOURCE_PREFERENCES_LEGACY_KEY) as? JsonObject
        // When the keyed map exists, its "agent:codex" entry wins over a bare "codex" entry. The
        // legacy map is then ignored, even if the keyed map has no entry for this tool. A missing
        // or non-string value counts as not chosen.
        val value = if (targets != null) targets["agent:$toolId"] ?: targets[toolId] else legacy?.get(toolId)
        return (value as? JsonPrimitive)?.content == "system-first"
    }

    /**
     * Returns the settings object a caller should send so that **only** this tool's preference
     * changes. Every other key is carried through untouched; legacy entries are moved to the keyed
     * form.
     */
    fun withOwnCopy(settings: JsonObject, toolId: String, own: Boolean): JsonObject {
        // Legacy keys are read only when no keyed map exists. They gain the "agent:" prefix unless
        // they already contain a colon, so {"codex": ...} becomes {"agent:codex": ...}.
        val targets = (settings[SOURCE_PREFERENCES_KEY] as? JsonObject)
            ?: (settings[SOURCE_PREFERENCES_LEGACY_KEY] as? JsonObject)
                ?.mapKeys { (k, _) -> if (k.contains(':')) k else "agent:$k" }
            ?: JsonObject(emptyMap())

        // Replace rather than add: a tool carries exactly its latest choice.
        val next = targets.filterKeys { it != "agent:$toolId" && it != toolId }.toMutableMap()
        // Turning the choice off removes the entry instead of writing "managed-first", so
        // ownCopyChosen then reads false.
        if (own) next["agent:$toolId"] = JsonPrimitive("system-first")
        // The legacy map stays in the result, but once the keyed map is present ownCopyChosen no
        // longer reads it.
        return JsonObject(settings + (SOURCE_PREFERENCES_KEY to JsonObject(next)))
    }

    /** Writes this tool's preference to the account settings unless it is already set that way. */
    suspend fun chooseOwnCopy(client: HappierClient, toolId: String, own: Boolean) {
        // Comparing first avoids a settings write when nothing would change.
        if (ownCopyChosen(client.accountSettings.value, toolId) == own) return
        client.updateAccountSettings { withOwnCopy(it, toolId, own) }
    }

    /** True when the row can update what is installed, or can switch to the managed copy to do so. */
    fun canUpdate(f: Found?, own: Boolean): Boolean =
        f != null && f.updateAvailable && (f.updateSupported == true || switchable(f, own))

    /**
     * Switching is offered only when the current copy cannot update itself (updateSupported is
     * false, not null), the own copy is not chosen, and the scan already prefers the managed copy.
     */
    private fun switchable(f: Found, own: Boolean): Boolean =
        f.updateSupported == false && !own && f.preference == "managed-first"

    /**
     * Polls the scan until the tool resolves to the chosen source. Returns false on timeout, or
     * as soon as the scan fails or reports no preference for the tool.
     */
    internal suspend fun awaitCopyChoice(
        calls: AgentInstall.Calls,
        toolId: String,
        own: Boolean,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        timeoutMs: Long = 10000L,
    ): Boolean {
        val wanted = if (own) "system-first" else "managed-first"
        val deadline = clock.now() + timeoutMs
        while (true) {
            // Any failure becomes null, so a failed scan ends the wait. CancellationException is
            // rethrown first, so a cancelled coroutine stops instead of returning false.
            val preference = try {
                detect(calls, toolIds = listOf(toolId), allowInstall = false)[toolId]?.preference
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                null
            }
            if (preference == null) return false
            if (preference == wanted) return true
            // The deadline is checked after each scan, so at least one scan always runs. With the
            // defaults, that is up to about eleven scans, one second apart.
            if (clock.now() >= deadline) return false
            clock.sleep(1000L)
        }
    }

    /**
     * The machine's own copy that is stale or broken while the selected copy is a managed or
     * native one, or null when there is none or the own copy is preferred.
     */
    fun outdatedOwnCopy(f: Found?, own: Boolean): Copy? {
        if (f == null || own) return null
        // Only a selected copy from a managed or native install counts. If the own copy is itself
        // selected, nothing is reported.
        val selected = f.copies.firstOrNull { it.selected }
            ?.takeIf { it.installSource == "managed" || it.installSource == "native" }
            ?: return null
        // Example: a selected managed copy at 2.0.0 and a running system copy at 1.5.0 match when
        // newer reports 2.0.0 over 1.5.0. A system copy that does not run matches at any version,
        // while a running one with an unknown version never matches.
        return f.copies.firstOrNull {
            !it.selected && it.source == "system" && it.installSource != "managed" &&
                (!it.runs || it.version != null && selected.version != null && newer(selected.version, it.version))
        }
    }

    /** Explains to the user why their own copy is not the one in use. */
    fun outdatedOwnCopyText(tool: Tool, f: Found, c: Copy): String {
        // The first clause depends on c.runs: outdated or fails to start. The second names the
        // copy in use, either a managed one or the tool's official install.
        val selected = f.copies.firstOrNull { it.selected }
        return "У вас стоит своя копия ${tool.title} (${ownCopyOrigin(c)}), " +
            (if (c.runs) "она устарела" else "она не запускается") +
            ". " +
            (
                if (selected?.installSource == "managed") "ZenmeRex использует свою, свежую."
                else "ZenmeRex использует официальную установку ${tool.title}, она новее."
                )
    }
}
