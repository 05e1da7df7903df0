/*
 * Queries a machine's tools through one batched "capabilities.detect" RPC and turns each tool's
 * result into a Found record; it also compares version strings. The public detect binds a client
 * and machine id into AgentInstall calls and hands off to the internal overload. That overload
 * builds the request list, sends it, and maps each selected tool's entry through parseFound.
 * parseFound reads loosely typed JSON defensively, and the str and bool helpers accept only string
 * and non-string primitives respectively.
 */
package com.zenmerex.app.core.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AgentTools {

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
            tool.id to parseFound(results["cli.${tool.id}"]).copy(installable = cliInstallable)
        }
    }

    /** Maps one provider's detect entry to a [Found]. The CLI nests auth under `authStatus`. */
    internal fun parseFound(e: JsonElement?): Found {
        val obj = e as? JsonObject ?: return Found(found = false, version = null, resolvedPath = null, isLoggedIn = null, loginMethod = null)
        // The content of both a JSON true and the string "true" is "true", so either passes.
        if ((obj["ok"] as? JsonPrimitive)?.content != "true") return Found(found = false, version = null, resolvedPath = null, isLoggedIn = null, loginMethod = null)
        val data = obj["data"] as? JsonObject ?: return Found(found = false, version = null, resolvedPath = null, isLoggedIn = null, loginMethod = null)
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
        // authOverridesSignIn and belowMinimum need a non-string true, so the string "true" gives
        // false; authRefusedAt truncates, so 12.9 becomes 12.
        return Found(found = available, version = data.str("version")?.let { parseVersion(it) ?: it }, resolvedPath = data.str("resolvedPath"), isLoggedIn = isLoggedIn, loginMethod = loginMethod, latestVersion = data.str("latestVersion")?.let { parseVersion(it) ?: it }, updateSupported = updateSupported, accountLabel = accountLabel, installSource = data.str("installSource"), updateCommand = data.str("updateCommand"), copies = copies, preferredSource = data.str("sourcePreference"), authEnvVar = parseFoundAuthStr(authStatus, "envVar"), authOverridesSignIn = authStatus?.get("overridesSignIn")?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content } == "true", authProviders = (authStatus?.get("providers") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim()?.ifEmpty { null } }.orEmpty(), authRefusedAt = authStatus?.get("refusedAt")?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content?.toDoubleOrNull()?.toLong() }, authMethod = parseFoundAuthStr(authStatus, "method"), minVersion = minVersion, belowMinimum = data["belowMinimum"]?.let { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.content } == "true")
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A quoted "true" is rejected here because only non-string primitives are read.
     */
    private fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()

}
