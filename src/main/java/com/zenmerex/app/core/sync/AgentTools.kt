package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.neural.NeuralCatalog
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/*
 * Describes the agent CLIs a machine can run and keeps each tool's account-level choice between
 * the machine's own copy and a managed one. The tool list is built once, from the agent kinds and
 * the neural catalog. The choice lives in account settings under a keyed map, with an older per-id
 * map read only as a fallback. ownCopyChosen reads the choice, withOwnCopy builds the replacement
 * settings, and chooseOwnCopy sends them through the client. After a change, awaitCopyChoice polls
 * detection until the scan reflects the new choice, and canUpdate and outdatedOwnCopy turn a scan
 * row into update and warning decisions.
 */


object AgentTools {

    /** Account setting holding each target's CLI source preference. */
    const val SOURCE_PREFERENCES_KEY = "backendCliSourcePreferenceByTargetKey"

    /** Older per-id form of the same setting, read only when the keyed form is absent. */
    private const val SOURCE_PREFERENCES_LEGACY_KEY = "backendCliSourcePreferenceById"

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
                detect(calls, only = listOf(toolId))[toolId]?.preference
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

/*
 * Builds display labels from a copy's install metadata and asks a remote machine to update or
 * remove a copy of a tool. Each public suspend function gets its calls from AgentInstall.calls for
 * a client and machine id, then hands off to an internal overload that takes those calls directly.
 * Replies are read defensively as JSON: only an "ok" value whose content is "true" counts as
 * success, and anything else becomes a message. Cancellation is rethrown, while any other
 * exception becomes a failed result carrying the exception's message.
 */


/**
 * Holds no state: every function works only from its arguments and the calls it is given.
 */

    /** Origin wording of a copy: how it was installed, then its version. */
    fun ownCopyOrigin(c: Copy): String = listOfNotNull(
        when (c.installSource) {
            "bun" -> "Bun"
            "npm" -> "npm"
            "pnpm" -> "pnpm"
            "brew" -> "Homebrew"
            "winget" -> "WinGet"
            "choco" -> "Chocolatey"
            "scoop" -> "Scoop"
            "native" -> "официальный установщик"
            else -> "своя установка"
        },
        c.version,
    ).joinToString(" · ")

    // ── Updating and removing a copy ──────────────────────────────
    /** Update a copy to the latest version through the machine's install calls. */
    suspend fun updateCopy(client: HappierClient, machineId: String, tool: Tool, c: Copy): Updated =
        updateCopy(AgentInstall.calls(client, machineId), tool, c)

    internal suspend fun updateCopy(calls: AgentInstall.Calls, tool: Tool, c: Copy): Updated {
        // A null updateSupported counts as unsupported, just like false, so the remote call is
        // made only when the flag is explicitly true.
        if (c.updateSupported != true)
            // Returns the copy's own update command as a hint when one exists, otherwise generic
            // advice to update it the same way it was installed.
            return Updated(false, null, c.updateCommand?.let { "Обновите её командой: $it" }
                ?: "Обновите её тем же способом, каким ставили")
        val r = try {
            // The timeout is 900,000 ms, which is 15 minutes, because an update may download and
            // install a whole package.
            invokeInstall(
                calls,
                tool,
                jsonOf(
                    "intent" to "update",
                    "copyPath" to c.path,
                    "allowVendorRecipeExecution" to true,
                ),
                timeoutMs = 900_000L,
            )
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Any failure other than cancellation ends as not updated, with no version and the
            // exception message.
            return Updated(false, null, e.message ?: "Компьютер не ответил")
        }
        // Content comparison accepts both the JSON boolean true and the string "true"; a null
        // reply or a missing "ok" field counts as failure.
        val ok = (r?.get("ok") as? JsonPrimitive)?.content == "true"
        return if (!ok)
            Updated(false, null, updateRefusal(r, tool.title))
        else {
            val result = r?.get("result") as? JsonObject
            // The version is used only when it is a JSON string, so a numeric version is dropped
            // and the result has no version.
            val rawVersion = (result?.get("version") as? JsonPrimitive)
                ?.takeIf { it.isString }?.content
            val alreadyCurrent = (result?.get("alreadyCurrent") as? JsonPrimitive)?.content == "true"
            // If parseVersion returns null, the raw text is kept. For example, alreadyCurrent true
            // gives the message "Уже последняя версия" and status "current".
            Updated(true, rawVersion?.let { parseVersion(it) ?: it },
                if (alreadyCurrent) "Уже последняя версия" else "Готово",
                if (alreadyCurrent) "current" else "updated")
        }
    }

    /** Remove a copy through the machine's capabilities. */
    suspend fun removeCopy(client: HappierClient, machineId: String, tool: Tool, c: Copy): Removed =
        removeCopy(AgentInstall.calls(client, machineId), tool, c)

    internal suspend fun removeCopy(calls: AgentInstall.Calls, tool: Tool, c: Copy): Removed {
        val o = try {
            // Targets the capability "cli.<tool id>" with method removeCopy and a 120,000 ms (2
            // minute) timeout.
            val r = calls.call("capabilities.invoke", jsonOf(
                "id" to "cli.${tool.id}",
                "method" to "removeCopy",
                "params" to jsonOf("copyPath" to c.path),
            ), 120_000L)
            // A reply that is not a JSON object becomes null, which later falls into the no-answer
            // branch.
            r as? JsonObject
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { return Removed(false, message = e.message ?: "Компьютер не ответил") }
        if ((o?.get("ok") as? JsonPrimitive)?.content == "true")
            return Removed(true, message = "Ваша копия ${tool.title} удалена")
        val err = o?.get("error") as? JsonObject
        // The code is null when there is no error object or when "code" is missing or not a
        // string.
        return when (err?.stringField("code")) {
            "unsupported-method" ->
                Removed(false, message = "ZenmeRex на компьютере старый — обновите его, и он сможет удалять копии")
            "remove-not-available" ->
                Removed(false,
                    message = "Эту копию удаляет тот, кто её ставил" +
                        (err.stringField("removeCommand")?.let { " — командой: $it" }.orEmpty()),
                    command = err.stringField("removeCommand"),
                    location = err.stringField("location") ?: c.path)
            "remove-in-use" ->
                Removed(false,
                    message = "Эта копия ${tool.title} сейчас запущена. Закройте программы и чаты, которые на ней идут, и попробуйте снова.")
            // This branch covers a missing reply, a reply with neither ok nor error, and an error
            // without a string code.
            null ->
                Removed(false, message = "Компьютер не ответил")
            else ->
                Removed(false, message = "Не удалось удалить: " +
                    (err.stringField("message") ?: err.stringField("code")),
                    location = err.stringField("location") ?: c.path)
        }
    }

    /**
     * Yields null for a missing key, a nested object or array, a number, a boolean or JSON null.
     */
    private fun JsonObject.stringField(key: String): String? =
        (get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Label of a copy: where it comes from, the given detail and its package manager. */
    fun copyLabel(installSource: String?, source: String?, detail: String?): String =
        listOfNotNull(
            when {
                // Order sets precedence: an override path wins over a managed copy, and managed
                // wins over native. For example, source "override", detail "v1" and installSource
                // "npm" give "путь из настроек · v1 · npm".
                source == "override" -> "путь из настроек"
                installSource == "managed" || source == "managed" -> "ZenmeRex"
                installSource == "native" -> "официальная"
                else -> "система"
            },
            detail,
            when (installSource) {
                "bun" -> "Bun"
                "npm" -> "npm"
                "pnpm" -> "pnpm"
                "brew" -> "Homebrew"
                "winget" -> "WinGet"
                "choco" -> "Chocolatey"
                "scoop" -> "Scoop"
                else -> null
            },
        ).joinToString(" · ")

    /** Numeric parts of a version, ignoring any pre-release or build suffix. */
    private fun newerParts(s: String): List<Long> =
        Regex("\\d+").findAll(s.substringBefore('-').substringBefore('+'))
            .map { it.value.toLong() }.toList()

/*
 * Queries a machine's tools through one batched "capabilities.detect" RPC and turns each tool's
 * result into a Found record; it also compares version strings. The public detect binds a client
 * and machine id into AgentInstall calls and hands off to the internal overload. That overload
 * builds the request list, sends it, and maps each selected tool's entry through parseFound.
 * parseFound reads loosely typed JSON defensively, and the str and bool helpers accept only string
 * and non-string primitives respectively.
 */

    /** Whether [a] is strictly newer than [b], comparing numeric runs
     * (so "1.0.123" > "1.0.9"). Missing runs count as 0. Not full SemVer. */
    fun newer(a: String, b: String): Boolean {
        val pa = newerParts(a); val pb = newerParts(b)
        // The loop runs to the longer list's length with missing parts read as 0, so "1.2" against
        // "1.2.0" finds no difference.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val x = pa.getOrElse(i) { 0L }; val y = pb.getOrElse(i) { 0L }
            // The first differing part decides: "1.0.123" against "1.0.9" first differs at index
            // 2, and 123 > 9 gives true.
            if (x != y) return x > y
        }
        // Equal versions are not newer, so newer(a, a) is false.
        return false
    }

    /**
     * Detects installed tools over RPC, batched into one call.
     *
     * @param latest when true, also probes each tool's newest published version
     *   (`includeLatestVersion`).
     * @param copies when true, also probes every per-location copy of each tool
     *   (`includeCopies`).
     */
    suspend fun detect(client: HappierClient, machineId: String, latest: Boolean = false, only: Collection<String>? = null, copies: Boolean = false): Map<String, Found> =
        detect(AgentInstall.calls(client, machineId), latest, only, copies)

    /**
     * A null only selects every tool in all, while an empty collection selects none and sends just
     * the tasks request.
     */
    internal suspend fun detect(calls: AgentInstall.Calls, latest: Boolean = false, only: Collection<String>? = null, copies: Boolean = false, login: Boolean = true): Map<String, Found> {
        // The tasks request goes first, followed by one probe per selected tool.
        val requests = JsonArray(listOf(AgentInstall.TASKS_REQUEST) + all.filter { only == null || it.id in only }.map { tool ->
            buildJsonObject {
                // This "cli.<id>" key is also the key used to look up each tool's entry in the
                // results.
                put("id", "cli.${tool.id}")
                // Each flag is added only when its option is true, so disabled options are left
                // out of the params.
                put("params", buildJsonObject { if (login) put("includeLoginStatus", true); if (latest) put("includeLatestVersion", true); if (copies) put("includeCopies", true) })
            }
        })
        val element = calls.call("capabilities.detect", buildJsonObject { put("requests", requests); put("bypassCache", true) }, 60_000L)
        // A reply without a results object yields an empty map, the same as selecting no tools.
        val results = (element as? JsonObject)?.get("results") as? JsonObject ?: return emptyMap()
        // The installable flag is the same for every tool because it comes from the reply as a
        // whole.
        val cliInstallable = AgentInstall.kindsOf(element).contains("provider.cli.install.v1")
        // Every selected tool gets an entry even when results lacks its key, because
        // parseFound(null) returns a not-found record.
        return all.filter { only == null || it.id in only }.associate { tool ->
            tool.id to parseFound(results["cli.${tool.id}"]).copy(installTask = cliInstallable)
        }
    }

    /** Maps one provider's detect entry to a [Found]. The CLI nests auth under `authStatus`. */
    internal fun parseFound(e: JsonElement?): Found {
        val obj = e as? JsonObject ?: return Found(available = false, version = null, path = null, loggedIn = null, authDetail = null)
        // The content of both a JSON true and the string "true" is "true", so either passes.
        if ((obj["ok"] as? JsonPrimitive)?.content != "true") return Found(available = false, version = null, path = null, loggedIn = null, authDetail = null)
        val data = obj["data"] as? JsonObject ?: return Found(available = false, version = null, path = null, loggedIn = null, authDetail = null)
        // Anything other than exactly "true" or "false" leaves isLoggedIn null, which the later
        // branches treat as not logged out.
        val isLoggedIn = (data["isLoggedIn"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
        val authStatus = data["authStatus"] as? JsonObject
        // When not logged in, prefer the sign-in reason/method; otherwise the first reported login detail.
        val loginKeys = if (isLoggedIn == false) listOf("reason", "method") else listOf("plan", "subscriptionType", "method", "authMethod", "email")
        // Only string values count; when logged in, {"plan":"pro","method":"oauth"} yields "pro".
        val loginMethod = loginKeys.firstNotNullOfOrNull { k -> (authStatus?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.content }
        val available = (data["available"] as? JsonPrimitive)?.content == "true"
        val updateSupported = (data["updateSupported"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull()
        // Account identity: first non-blank of accountLabel, then email; none when logged out.
        val isLoggedInForEmail = isLoggedIn != false
        val accountLabel = if (!isLoggedInForEmail) null else listOf("accountLabel", "email").firstNotNullOfOrNull { key ->
            val value = (authStatus?.get(key) as? JsonPrimitive)
                ?.takeIf { it.isString }?.content?.trim()
            // A blank or whitespace-only value becomes null, so the email key is tried next.
            value?.ifEmpty { null }
        }
        // Per-location copies; absent ⇒ empty list. Entries without a path are skipped.
        val copies = ((data["copies"] as? JsonArray)?.mapNotNull { c ->
            val o = c as? JsonObject ?: return@mapNotNull null
            // A copy without a string path is dropped, and runs, selected and removable default to
            // false when missing or non-boolean.
            Copy(path = o.str("path") ?: return@mapNotNull null, source = o.str("source"), installSource = o.str("installSource"), version = o.str("version")?.let { parseVersion(it) ?: it }, runs = o.bool("runs") == true, selected = o.bool("selected") == true, updateCommand = o.str("updateCommand"), updateSupported = o.bool("updateSupported"), removeCommand = o.str("removeCommand"), removable = o.bool("removable") == true)
        }).orEmpty()
        val minVersion = data.str("minVersion")?.let { parseVersion(it) ?: it }
        // keyOverSignIn and belowMinimum need a non-string true, so the string "true" gives
        // false; refusedAt truncates, so 12.9 becomes 12.
        return Found(available = available, version = data.str("version")?.let { parseVersion(it) ?: it }, path = data.str("resolvedPath"), loggedIn = isLoggedIn, authDetail = loginMethod, latest = data.str("latestVersion")?.let { parseVersion(it) ?: it }, updateSupported = updateSupported, account = accountLabel, installSource = data.str("installSource"), updateCommand = data.str("updateCommand"), copies = copies, preference = data.str("sourcePreference"), envVar = parseFoundAuthStr(authStatus, "envVar"), keyOverSignIn = authStatus?.get("overridesSignIn")?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content } == "true", providers = (authStatus?.get("providers") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.ifEmpty { null } }.orEmpty(), refusedAt = authStatus?.get("refusedAt")?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content?.toDoubleOrNull()?.toLong() }, signInMethod = parseFoundAuthStr(authStatus, "method"), minVersion = minVersion, belowMinimum = data["belowMinimum"]?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content } == "true")
    }

    /** A string field of the CLI's `authStatus`, trimmed; `null` when absent, not a string or blank. */
    private fun parseFoundAuthStr(authStatus: JsonObject?, key: String): String? =
        (authStatus?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.ifEmpty { null }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A quoted "true" is rejected here because only non-string primitives are read.
     */
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()


/*
 * Builds short Russian status texts for an agent found on the computer, and works out the agent's
 * version and install plan from daemon replies. The text functions only read fields of a Found
 * value and return null when there is nothing to show. version first tries detect through
 * AgentInstall.Calls, then falls back to running the tool's version command as a bash call.
 * Cancellation is rethrown and any other failure becomes null. parsePlan turns a daemon JSON
 * object into a Plan and fills in defaults for missing fields.
 */


/**
 * Вспомогательные функции для агентов на компьютере: версия агента, план установки
 * и тексты статуса входа для вкладки.
 */

    /** Таймаут команды версии агента. */
    internal const val VERSION_TIMEOUT_MS = 20_000L

    /** Строковое поле JSON без пробелов по краям или null, если поля нет, оно не строка или пустое. */
    @JvmName("strTrimmed")
    private fun JsonObject?.str(key: String): String? =
        (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()?.takeIf(String::isNotEmpty)

    /** Текст о слишком старой версии агента; null, если версия подходит или минимум не известен. */
    fun tooOldText(title: String, f: Found?): String? {
        // Only an agent that is available and flagged below minimum gets a message, and a missing
        // minVersion also yields null.
        if (f == null || !f.available || !f.belowMinimum) return null
        val min = f.minVersion ?: return null
        // The version gets a leading space, so a null version leaves the title straight before the
        // sentence. For example, title "X", version "1.2" and min "2.0" give "X 1.2 слишком старый
        // … 2.0 или новее".
        val version = f.version?.let { " $it" }.orEmpty()
        return "$title$version слишком старый для ZenmeRex — нужна версия $min или новее"
    }

    /** Способ входа агента → русский текст для вкладки; неизвестные значения возвращаются как есть. */
    fun loginDetail(d: String): String = when (d) {
        "credentials_file" -> "файл входа"
        "missing_credentials" -> "не выполнен"
        "oauth_cli", "oauth" -> "вход через браузер"
        "expired" -> "истёк"
        "config_file" -> "ключ в настройках агента"
        "gcloud_adc" -> "Google Cloud"
        "auth_token_env" -> "ключ доступа в системе"
        "refused" -> "ключ не принят"
        "api_key_env" -> "ключ API"
        else -> d
    }

    /** Статус входа агента одной фразой для вкладки; null, если статус неизвестен. */
    fun signInText(f: Found): String? {
        // A null loggedIn means the status is unknown, so no text is shown.
        val loggedIn = f.loggedIn ?: return null
        if (loggedIn) {
            // The order of branches sets priority: an env var wins over providers, and providers
            // win over authDetail.
            val source =
                when {
                    f.envVar != null && f.signInMethod == "config_file" -> "ключ ${f.envVar} в настройках агента"
                    f.envVar != null -> "ключ из переменной ${f.envVar}"
                    f.providers.isNotEmpty() -> f.providers.joinToString(", ")
                    f.authDetail != null -> loginDetail(f.authDetail)
                    else -> null
                }
            // listOfNotNull drops a null source, so the result is either "выполнен" or "выполнен ·
            // <source>".
            return listOfNotNull("выполнен", source).joinToString(" · ")
        }
        return when {
            // Для отклонённого ключа называем, откуда он взят.
            f.authDetail == "refused" && f.envVar != null && f.signInMethod == "config_file" ->
                "ключ ${f.envVar} в настройках агента не принят"
            f.authDetail == "refused" && f.envVar != null -> "ключ из переменной ${f.envVar} не принят"
            f.authDetail == "refused" -> "ключ не принят"
            // An expired sign-in with refusedAt set gets the longer phrase saying the chat
            // rejected the sign-in.
            f.authDetail == "expired" && f.refusedAt != null -> "истёк — чат не принял вход, войдите заново"
            f.authDetail == "expired" -> "истёк — войдите заново"
            // Any other detail goes through loginDetail, which passes unknown values through
            // unchanged.
            f.authDetail != null -> loginDetail(f.authDetail)
            else -> "не выполнен"
        }
    }

    /**
     * Предупреждение, что чаты агента идут по ключу из окружения компьютера, а не по подписке;
     * null, если вход выполнен не так.
     */
    fun keyOverSignInText(
        t: Tool,
        f: Found,
    ): String? {
        // Both keyOverSignIn and a loggedIn of exactly true are required, and a null loggedIn
        // counts as not signed in.
        if (f.keyOverSignIn && f.loggedIn == true) {
            val source = f.envVar?.let { "ключу из переменной $it" } ?: "ключу из окружения компьютера"
            return "Чаты ${t.title} идут по $source, а не по подписке: ключ в окружении компьютера " +
                "главнее. Чтобы работать по подписке — удалите переменную и перезапустите ZenmeRex " +
                "на компьютере или добавьте подписку в ZenmeRex отдельным аккаунтом: " +
                "его чаты ключ не берут."
        }
        return null
    }

    /**
     * Версия агента на компьютере: из детекта, иначе из вывода его команды версии;
     * null, если узнать её не удалось.
     */
    suspend fun version(
        client: HappierClient,
        machineId: String,
        tool: Tool,
    ): String? = version(AgentInstall.calls(client, machineId), tool)

    internal suspend fun version(
        calls: AgentInstall.Calls,
        tool: Tool,
    ): String? {
        // The detect entry is used only when it is available and has a version, and any
        // non-cancellation exception counts as no version.
        val fromDetect =
            try {
                detect(calls)[tool.id]
                    ?.takeIf { it.available }
                    ?.version
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                null
            }
        if (fromDetect != null) return fromDetect
        // Детект версию не дал — спрашиваем сам бинарник.
        return try {
            val result = shell(calls, tool.versionCommand, VERSION_TIMEOUT_MS)
            // stdout and stderr are joined so parseVersion sees a version printed to either
            // stream, and a nonzero exit gives null.
            if (result.exitCode == 0) parseVersion(result.stdout + "\n" + result.stderr) else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun shell(
        calls: AgentInstall.Calls,
        command: String,
        timeoutMs: Long,
    ): HappierClient.ShellResult {
        // The outer call timeout is 10 s longer than the command's own, so the shell timeout fires
        // first: 20_000 ms gives 30_000 ms.
        val result =
            calls.call(
                "bash",
                jsonOf(
                    "command" to command,
                    "cwd" to "/",
                    "timeout" to timeoutMs,
                ),
                10_000L + timeoutMs,
            )
        return HappierClient.ShellResult.of(result)
    }

    /** План установки из ответа демона; null, если это не JSON-объект. */
    internal fun parsePlan(plan: JsonElement?): Plan? {
        val obj = plan as? JsonObject ?: return null

        // Accepts only string primitives, so a number or boolean counts as missing and the default
        // applies.
        fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

        // Каждая команда — строка из имени и аргументов через пробел.
        val commands =
            (obj["commands"] as? JsonArray).orEmpty().mapNotNull { element ->
                val command = element as? JsonObject ?: return@mapNotNull null
                // Non-object entries and entries without cmd are skipped, and non-primitive args
                // are dropped. For example, {"cmd":"brew","args":["install","x"]} becomes "brew
                // install x".
                val cmd = (command["cmd"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                val args = (command["args"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }
                (listOf(cmd) + args).joinToString(" ")
            }
        // requiresAdmin is true only when its content is "true", which holds for both JSON true
        // and the string "true", and anything else gives false.
        return Plan(
            s("title") ?: "агент",
            s("installMode") ?: "managed_package",
            commands,
            (obj["requiresAdmin"] as? JsonPrimitive)?.content == "true",
            s("docsUrl"),
        )
    }

/*
 * Turns a computer's failure replies into one user-facing sentence and starts agent installs,
 * either through an installer on this device or through the computer's `capabilities.invoke` call.
 * `installError` tries its lookups in a fixed order: known install codes, vendor refusal,
 * `FailureCauses`, then node causes. Only if all of them miss does it build a generic text from
 * the exit code and message. `refusal` pulls code, message, host and exit code out of a reply's
 * `error` object and hands them to `installError` or `updateError`. `installPlan` and `install`
 * both check the shared `localInstaller` field through `local` first.
 */


/**
 * The only mutable state here is `localInstaller`, which every caller shares.
 */

    /**
     * Сводит код и сообщение отказа установки к одной понятной пользователю фразе.
     */
    internal fun installError(code: String?, message: String?, title: String = "", host: String? = null, exitCode: Int? = null): String =
        when (code) {
            "unsupported-platform" -> "Для этой системы установщика нет — поставьте агента вручную"
            "install-not-available" -> "Автоматической установки для этого агента нет"
            "unsupported-method" -> "ZenmeRex на компьютере старый — обновите его"
            else -> null
        }
        ?: vendorRefusal(code, title)
        ?: (FailureCauses.text(code, title, host = host)?.let { "Установка не удалась. $it" })
        ?: nodeCause(code)?.let { "Установка не удалась: $it" }
        ?: if (code == null && message == null) {
            "Компьютер не ответил"
        } else {
            // With exit code 1 and message "boom" the result is "Установка не удалась (код 1):
            // boom". Longer messages are cut to 200 characters.
            val codePart = exitCode?.let { " (код $it)" } ?: ""
            val messagePart = message?.let { ": ${it.take(200)}" } ?: ""
            "Установка не удалась$codePart$messagePart"
        }

    /** Отказы самого установщика, которые объясняются по коду. */
    private fun vendorRefusal(code: String?, title: String): String? =
        when (code) {
            "install-too-large" ->
                "$title вырос, и эта версия ZenmeRex не может его поставить. Обновите ZenmeRex и попробуйте снова."
            else -> null
        }

    /** Причины на стороне компьютера: занят другой установкой или остановил установщик по времени. */
    private fun nodeCause(code: String?): String? =
        when (code) {
            "install-busy" -> "на компьютере ещё идёт другая установка. Дождитесь её конца и попробуйте снова."
            "install-timed-out" -> "установщик работал слишком долго, и компьютер его остановил. Попробуйте снова."
            else -> null
        }

    /** Текст отказа установки из ответа компьютера. */
    internal fun installRefusal(r: JsonObject?, title: String): String = refusal(r) { code, message, host, exit ->
        installError(code, message, title, host, exit)
    }

    /** Текст отказа обновления из ответа компьютера. */
    internal fun updateRefusal(r: JsonObject?, title: String): String = refusal(r) { code, message, host, exit ->
        updateError(code, message, title, host, exit)
    }

    /** Достаёт поля отказа из ответа и передаёт их в [say]. */
    private fun refusal(
        r: JsonObject?,
        say: (code: String?, message: String?, host: String?, exit: Int?) -> String,
    ): String {
        // A null reply, or one whose `error` is missing or not an object, leaves every field null.
        // With all four null, `installError` returns its "no answer" text.
        val error = r?.get("error") as? JsonObject
        // The exit code is read only when it is sent as a JSON number, not a quoted string. A
        // non-integer such as 1.5 becomes null through `toIntOrNull`.
        val exit = (error?.get("exitCode") as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
        return say(
            refusalField(error, "code"),
            refusalField(error, "message"),
            refusalField(error, "host")?.takeIf { it.isNotBlank() },
            exit,
        )
    }

    /**
     * Only string primitives count. A numeric value or JSON null gives null.
     */
    private fun refusalField(error: JsonObject?, name: String): String? =
        (error?.get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Установщик на этом устройстве; если он берётся за машину, ставит вместо компьютера. */
    @Volatile
    var localInstaller: LocalInstaller? = null

    /** Вызывает на компьютере установку инструмента; не-объектный ответ считается пустым. */
    private suspend fun invokeInstall(calls: AgentInstall.Calls, tool: Tool, params: JsonObject, timeoutMs: Long): JsonObject? =
        calls.call(
            "capabilities.invoke",
            jsonOf("id" to "cli.${tool.id}", "method" to "install", "params" to params),
            timeoutMs,
        ) as? JsonObject

    /**
     * То же, что [installError], но с особыми текстами для `verify-failed` и
     * `update-not-available`; для обновления причины берутся из [updateError].
     */
    internal fun taskError(
        code: String?,
        message: String?,
        title: String,
        host: String?,
        exitCode: Int?,
        update: Boolean,
    ): String {
        // This is checked before the `TASK_CODES` lookup, so this code keeps its own wording for
        // both install and update.
        if (code == "verify-failed") {
            return if (update) {
                "Обновление прошло, но $title не запускается"
            } else {
                "Установщик закончил, но $title не запускается — установка не прошла"
            }
        }
        if (code == "update-not-available") {
            return "Этот $title обновляется не через ZenmeRex — обновите его тем же способом, каким ставили"
        }
        // A code absent from `TASK_CODES`, including null, passes through unchanged.
        val humanCode = TASK_CODES[code] ?: code
        return if (update) updateError(humanCode, message, title, host, exitCode)
        else installError(humanCode, message, title, host, exitCode)
    }

    /**
     * The volatile field is read once, and the installer is returned only if it claims this
     * machine and tool.
     */
    internal fun local(machineId: String, tool: Tool): LocalInstaller? =
        localInstaller?.takeIf { it.handles(machineId, tool.id) }

    suspend fun installPlan(client: HappierClient, machineId: String, tool: Tool): Result<Plan> = resultOf {
        // The local path sends no request to the computer and returns a fixed plan.
        if (local(machineId, tool) != null) {
            Plan(tool.title, "github_release_binary", emptyList(), false, null)
        } else {
            // Sends `install` with `dryRun` set to true and waits up to 60 000 ms. A non-object
            // reply gives the generic no-answer text.
            val r = invokeInstall(AgentInstall.calls(client, machineId), tool, jsonOf("dryRun" to true), 60_000L)
                ?: throw IllegalStateException(installError(null, null))
            // `ok` must have content "true", so either JSON true or the string "true" passes. A
            // missing `ok` has null content and fails here with the refusal text.
            if ((r["ok"] as? JsonPrimitive)?.content != "true") throw IllegalStateException(installRefusal(r, tool.title))
            // The plan is read from `result.plan`. A missing or unparsable plan gets its own
            // message.
            parsePlan((r["result"] as? JsonObject)?.get("plan"))
                ?: throw IllegalStateException("Компьютер не дал план установки")
        }
    }

    /**
     * Ставит агента через локальный установщик, если он есть, иначе через компьютер.
     */
    suspend fun install(
        client: HappierClient,
        machineId: String,
        tool: Tool,
        reinstall: Boolean = false,
        found: Found? = null,
        onProgress: (AgentInstall.Progress) -> Unit = {},
    ): Updated {
        // A matching local installer takes over the whole call, so `reinstall`, `found` and
        // `onProgress` go unused on that path.
        local(machineId, tool)?.let { return it.install(tool.id) }
        return install(
            AgentInstall.calls(client, machineId),
            tool,
            reinstall,
            onProgress,
            installTask = found?.installTask,
        )
    }

    /**
     * `CancellationException` is rethrown so coroutine cancellation keeps propagating instead of
     * becoming a failed `Result`. Every other exception becomes `Result.failure`.
     */
    internal inline fun <T> resultOf(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

/*
 * Installs or updates an agent tool on a machine and turns the outcome into an Updated result with
 * a readable cause. install first offers the job to AgentInstall.task; only when that returns null
 * does it make one direct install call. It then checks the result with a fresh detection, and
 * installed judges that check. updateError maps failure codes to text in a fixed order of
 * precedence. The public update builds AgentInstall calls from a client and machine id and
 * delegates.
 */

    /**
     * Installs [tool] through [calls]: first through the install task, then, when the
     * task gives no answer, as a single install call whose result is verified with a
     * fresh detection.
     */
    internal suspend fun install(
        calls: AgentInstall.Calls,
        tool: Tool,
        reinstall: Boolean,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        installTask: Boolean? = null,
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef?) -> Unit = {},
    ): Updated {
        // The same intent goes to both the task attempt and the watch fallback, so a reinstall
        // stays a reinstall on every path.
        val intent = if (reinstall) AgentInstall.Intent.Reinstall else AgentInstall.Intent.Install
        when (
            val prior = AgentInstall.task(
                calls, tool, intent, null, onProgress, clock,
                installTask, resume, startedAt, onTask,
            )
        ) {
            is Updated -> return prior
            // Null means the task path gave no answer, so control falls through to the one-call
            // install.
            null -> Unit
        }
        // Taken before the call so that watch, if the answer is lost, measures from when this
        // attempt started.
        val unsupervised = clock.now()
        onProgress(AgentInstall.Progress(unsupervised, "one-call"))
        val r = try {
            val params = jsonOf(
                "allowVendorRecipeExecution" to true,
                "skipIfInstalled" to !reinstall,
            )
            invokeInstall(calls, tool, params, 900_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AgentInstall.answerLost(e)) {
                // A lost answer hands over to watch instead of reporting failure.
                return AgentInstall.watch(calls, tool, intent, null, unsupervised, onProgress, clock)
            }
            return Updated(false, null, e.message ?: "Компьютер не ответил")
        }
        // Counts as success only when "ok" is a primitive whose content is exactly "true"; a null
        // result, a missing field or a non-primitive all fall to installRefusal.
        val ok = (r?.get("ok") as? JsonPrimitive)?.content == "true"
        if (!ok) return Updated(false, null, installRefusal(r, tool.title))

        // Verify independently with a fresh detection rather than trusting the answer alone.
        val verified = try {
            // Detection is limited to this tool's id; a tool missing from the map yields
            // success(null).
            Result.success(detect(calls, only = listOf(tool.id))[tool.id])
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        return installed(tool, verified)
    }

    /**
     * Settling the verify probe is the whole job: a resolved CLI is a verified
     * install, an absence or a broken probe is not, and each names its own cause.
     */
    internal fun installed(tool: Tool, verified: Result<Found?>): Updated {
        val found = verified.getOrNull()
        // Only an available Found passes; success(null) and an unavailable Found both reach the
        // last branch.
        return if (found != null && found.available) {
            Updated(true, found.version, "Установлено")
        } else if (verified.isFailure) {
            Updated(false, null,
                "Установка закончилась, но проверить ${tool.title} не удалось: " +
                    (verified.exceptionOrNull()?.message ?: "компьютер не ответил"))
        } else {
            Updated(false, null,
                "Установщик закончил, но ${tool.title} не запускается — установка не прошла")
        }
    }

    /** Turns an update failure code into a readable cause. */
    internal fun updateError(code: String?, message: String?, title: String = "Агент", host: String? = null, exitCode: Int? = null): String {
        // Fixed codes win first, with any message appended in parentheses.
        when (code) {
            "update-not-available" -> return "Агент на компьютере не найден"
            "update-held-by-release-age" -> return "Новая версия вышла совсем недавно — компьютер поставит её через день-два" +
                (message?.let { " ($it)" } ?: "")
            "update-not-verified" -> return "Обновление прошло, но версия не сменилась" +
                (message?.let { " ($it)" } ?: "")
        }
        // A vendor refusal names its own cause first.
        vendorRefusal(code, title)?.let { return it }
        FailureCauses.text(code, title, host = host)?.let { return it }
        // Known node failure codes, as a capitalised sentence.
        nodeCause(code)?.let { return it.replaceFirstChar { c -> c.uppercase() } }
        // With message "boom" and exitCode 2 this gives "boom (код 2)"; a null message drops the
        // exit code and returns the fallback.
        val tail = exitCode?.let { " (код $it)" }.orEmpty()
        return message?.let { "$it$tail" } ?: "Компьютер не обновил агента"
    }

    /** Updates [tool] on the machine [machineId], reporting progress to [onProgress]. */
    suspend fun update(
        client: HappierClient,
        machineId: String,
        tool: Tool,
        found: Found? = null,
        own: Boolean = false,
        onProgress: (AgentInstall.Progress) -> Unit = {},
    ): Updated = update(AgentInstall.calls(client, machineId), tool, found, onProgress, own = own)

/*
 * Updates one tool through the computer's install calls. It first decides whether a build can be
 * updated in place, and otherwise refuses with a message or hands off to a switch to ZenmeRex's
 * own copy. A runnable update goes through AgentInstall.task. If that starts nothing, a single
 * install call is made, and its JSON answer is read into an Updated. Cancellation is always
 * rethrown rather than turned into a failed result.
 */
    /**
     * Updates [tool]. With no task to resume and no known [Found.updateSupported], the tool is
     * detected again first. A build ZenmeRex cannot update is either refused with a hint or switched
     * to ZenmeRex's own copy. Otherwise the install task runs, and a single install call is the
     * fallback when no task was started.
     */
    internal suspend fun update(
        calls: AgentInstall.Calls,
        tool: Tool,
        found: Found?,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef?) -> Unit = {},
        own: Boolean = false,
    ): Updated {
        val intent = AgentInstall.Intent.Update
        // Detection runs only for a fresh update whose updateSupported is unknown. A detection
        // error, or a map with no entry for tool.id, falls back to the caller's found.
        val installed = if (resume == null && (found == null || found.updateSupported == null)) {
            try {
                detect(calls, only = listOf(tool.id)).get(tool.id)
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation from being swallowed as an ordinary
                // detection failure.
                throw e
            } catch (_: Exception) {
                null
            } ?: found
        } else {
            found
        }
        // Resuming always skips this gate. A fresh update enters it unless updateSupported is
        // exactly true. For example, available true with updateSupported null reaches the
        // old-ZenmeRex message.
        if (
            resume == null &&
            installed?.updateSupported != true
        ) {
            if (installed?.available != true) {
                return Updated(
                    ok = false,
                    version = null,
                    message = updateError("update-not-available", null, tool.title),
                )
            }
            // The computer does not report whether it can update this tool: its ZenmeRex is too old.
            if (installed.updateSupported != false) {
                return Updated(
                    ok = false,
                    version = null,
                    message =
                        "ZenmeRex на компьютере старый — обновите его, и он сможет обновлять ${tool.title}",
                )
            }
            // An own copy, or a build the user prefers from the system, is never switched.
            if (own || installed.preference == "system-first") {
                return Updated(
                    ok = false,
                    version = null,
                    message = ownCopyUpdate(tool, installed),
                )
            }
            // Reached only when updateSupported is false and neither own nor a system-first
            // preference applies.
            if (!switchable(installed, own)) {
                // Tell the user how to update this build themselves.
                return Updated(
                    ok = false,
                    version = null,
                    message =
                        "Этот ${tool.title} обновляется не через ZenmeRex. " +
                            (installed.updateCommand?.let { "Обновите его командой: $it" }
                                ?: "Обновите его тем же способом, каким ставили") +
                            ". Или обновите ZenmeRex на компьютере — он поставит свою копию.",
                )
            }
            // Whatever the switch returns is passed straight back, including its own success or
            // failure.
            return switchToZenmeRexCopy(
                calls = calls,
                tool = tool,
                before = installed,
                onProgress = onProgress,
                clock = clock,
                onTask = onTask,
            )
        }
        // Null whenever no build was detected, so the task then runs without probes.
        val probes = installed?.installTask
        // A non-null result means a task ran or was resumed. A successful "reinstalled" outcome is
        // rewrapped by switched with the detected build. Null falls through to the one-call path.
        AgentInstall.task(
            calls,
            tool,
            intent,
            installed,
            onProgress,
            clock,
            probes,
            resume,
            startedAt,
            onTask,
        )?.let { return if (it.ok && it.outcome == "reinstalled") switched(it, installed) else it }
        // No task was started: fall back to a single install call.
        val started = clock.now()
        onProgress(
            AgentInstall.Progress(
                started,
                "one-call",
            ),
        )
        val response =
            try {
                // The 900_000 ms limit is fifteen minutes for the whole update call.
                invokeInstall(
                    calls,
                    tool,
                    jsonOf(
                        "intent" to "update",
                        "allowVendorRecipeExecution" to true,
                    ),
                    900_000L,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A lost answer may still have started the update, so watch for its outcome.
                return if (AgentInstall.answerLost(e)) {
                    AgentInstall.watch(calls, tool, intent, installed, started, onProgress, clock)
                } else {
                    Updated(false, null, e.message ?: "Компьютер не ответил")
                }
            }
        // Read the computer's answer: a refusal, an already current build, or a finished update.
        if ((response?.get("ok") as? JsonPrimitive)?.content != "true") {
            return Updated(false, null, updateRefusal(response, tool.title))
        }
        fun stringField(obj: JsonObject?, key: String): String? =
            (obj?.get(key) as? JsonPrimitive)?.contentOrNull
        val result = response?.get("result") as? JsonObject
        val alreadyCurrent = (result?.get("alreadyCurrent") as? JsonPrimitive)?.content == "true"
        // The raw version text is kept whenever parseVersion yields null for it, so an unparsed
        // version is still reported.
        val delivered = stringField(result, "version")?.let(::parseVersion) ?: stringField(result, "version")
        // An alreadyCurrent result is still ok, but it carries outcome "current" instead of
        // "updated".
        return Updated(
            true,
            delivered,
            if (alreadyCurrent) "Уже последняя версия" else "Готово",
            if (alreadyCurrent) "current" else "updated",
        )
    }


/*
 * Builds user-facing results for updating an agent copy. For a user's own copy, ZenmeRex does not
 * do the update and only returns a hint. The switch to the ZenmeRex copy calls install, returns a
 * failed result unchanged, and otherwise compares the new version with the one found before to
 * decide success.
 */

    /**
     * Returns null when the object is null, the key is missing, or the value is not a JSON string;
     * numbers and booleans fail the isString check.
     */
    @JvmName("stringFieldOf")
    private fun stringField(obj: JsonObject?, key: String): String? =
        (obj?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Подсказка для своей копии агента: она обновляется не через ZenmeRex —
     *  её командой, если агент её прислал, иначе тем же способом, каким ставили. */
    internal fun ownCopyUpdate(tool: Tool, f: Found): String {
        // A reported update command is quoted verbatim; when updateCommand is null, the generic
        // hint about reinstalling the same way is used.
        val how = f.updateCommand?.let { "Обновите её командой: $it" }
            ?: "Обновите её тем же способом, каким ставили"
        return "Вы выбрали свою копию ${tool.title} — она обновляется не через ZenmeRex. $how. " +
            "Или выберите копию ZenmeRex на странице агента."
    }

    private suspend fun switchToZenmeRexCopy(
        calls: AgentInstall.Calls,
        tool: Tool,
        before: Found,
        onProgress: (AgentInstall.Progress) -> Unit,
        clock: AgentInstall.Clock,
        onTask: (AgentInstall.TaskRef?) -> Unit,
    ): Updated {
        // takeIf turns a false installTask into null rather than false, so only true is passed
        // explicitly.
        val r = install(calls, tool, true, onProgress, clock, true.takeIf { before.installTask }, onTask = onTask)
        // A failed install result is returned as is; only a successful one is checked for a
        // version change.
        return if (!r.ok) r else switched(r, before)
    }

    /**
     * Success needs a non-null version that differs from before's: 1.2 to 1.3 gives ok true, while
     * 1.2 to 1.2 or to null gives ok false; a null before counts any version as changed.
     */
    private fun switched(r: Updated, before: Found?): Updated = when {
        // Версия сменилась — переключение на копию ZenmeRex удалось.
        r.version != null && r.version != before?.version -> Updated(
            true, r.version,
            "Готово — новые чаты пойдут на копию ZenmeRex",
            "updated",
            r.logPath,
            r.warning,
            lines = r.lines,
        )

        // Версия не сменилась — переключение не считается удачным.
        else -> Updated(
            false, r.version,
            "Копия ZenmeRex поставлена, но версия та же" +
                (r.version?.let { " ($it)" } ?: ""),
            lines = r.lines,
            logPath = r.logPath,
        )
    }

    /** Одна найденная копия агента: путь, источник, версия и что с ней можно сделать. */
    data class Copy(
        val path: String,
        val source: String?,
        val installSource: String?,
        val version: String?,
        val runs: Boolean,
        val selected: Boolean,
        val updateCommand: String? = null,
        val updateSupported: Boolean? = null,
        val removeCommand: String? = null,
        val removable: Boolean = false,
    )

/*
 * Groups the data types that describe agent tools: detection results, install plans, removal and
 * update results, a tool descriptor, and a hook for installing a tool on a machine. The types hold
 * no shared state. Found works out whether an update exists by comparing its latest and installed
 * versions through newer. Updated treats a result as already current when it has either the
 * "current" outcome or the fixed message.
 */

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
