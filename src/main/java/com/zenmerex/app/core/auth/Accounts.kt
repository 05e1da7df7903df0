package com.zenmerex.app.core.auth

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.crypto.hJson
import java.net.URI
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Pure, testable multi-account logic: ids, naming, the server move, JSON round-trip and
// add/replace semantics. No Android or storage dependencies.
object Accounts {
    /** Stable id for a saved account: the server and the account's public key, hashed. */
    fun idOf(c: Credentials): String {
        // Hashing the server with the public key means the same key on two servers gives two
        // accounts, and re-signing in to one server yields the same id.
        val identity = ServerMove.original(AuthService.normalizeServerUrl(c.serverUrl))
        val pub = B64.enc(Crypto.boxPublicKey(c.machineKey))
        // The SHA-256 digest is 32 bytes; only the first 12 URL-safe Base64 characters (72 bits)
        // are kept as the id.
        return B64.encUrl(Crypto.sha256("$identity|$pub".encodeToByteArray())).take(12)
    }

    /** Default friendly name for a server URL: its host, minus common subdomain prefixes. */
    fun defaultName(url: String): String {
        val host = runCatching { URI(AuthService.normalizeServerUrl(url)).host }.getOrNull() ?: url
        return host.removePrefix("www.").removePrefix("agent.").removePrefix("happier.").ifBlank { host }
    }

    /** A saved account now speaks to the server's current home — mirrors [AuthService.normalizeServerUrl]. */
    private fun moved(c: Credentials): Credentials = c.copy(serverUrl = AuthService.normalizeServerUrl(c.serverUrl))

    /** Sign-in entry for a saved account. */
    fun entry(a: SavedAccount) = ServerEntry(a.id, a.name, a.credentials.serverUrl)

    fun toJson(list: List<SavedAccount>, activeId: String?): String {
        val obj = buildJsonObject {
            // The key is left out when there is no active account; fromJson reads a missing
            // "active" as null.
            if (activeId != null) put("active", activeId)
            put("accounts", JsonArray(list.map { a ->
                buildJsonObject {
                    put("id", a.id)
                    put("name", a.name)
                    put("serverUrl", a.credentials.serverUrl)
                    put("token", a.credentials.token)
                    put("machineKey", B64.enc(a.credentials.machineKey))
                    put("method", a.credentials.method)
                    a.credentials.identity?.let { put("identity", it) }
                }
            }))
        }
        return hJson.encodeToString(JsonElement.serializer(), obj)
    }

    /** The decoded list plus the id of the active account. Lenient: drops unreadable entries. */
    fun fromJson(json: String): Pair<List<SavedAccount>, String?> {
        val root = hJson.parseToJsonElement(json).jsonObject
        val accounts = (root["accounts"] as? JsonArray).orEmpty().mapNotNull { el ->
            runCatching {
                // A non-object entry or a missing required field throws here, and only that entry
                // is dropped.
                val o = el as JsonObject
                // URLs are normalized on every load, so stored entries follow the server move
                // without a rewrite.
                val creds = moved(Credentials(
                    serverUrl = o["serverUrl"]!!.jsonPrimitive.content,
                    token = o["token"]!!.jsonPrimitive.content,
                    machineKey = B64.dec(o["machineKey"]!!.jsonPrimitive.content),
                    method = o["method"]?.jsonPrimitive?.contentOrNull ?: "app",
                    identity = o["identity"]?.jsonPrimitive?.contentOrNull,
                ))
                // A stored id is kept as is; it is only recomputed when missing.
                val id = o["id"]?.jsonPrimitive?.contentOrNull ?: idOf(creds)
                val name = o["name"]?.jsonPrimitive?.contentOrNull ?: defaultName(creds.serverUrl)
                SavedAccount(id, name, creds)
            }.getOrNull()
        }
        // This id is not checked against the decoded list and may name no account.
        val active = root["active"]?.jsonPrimitive?.contentOrNull
        return accounts to active
    }

    /**
     * Adds [signedIn], replacing any account with the same account key on the same server.
     * Returns the list and the account now active.
     */
    fun upsert(list: List<SavedAccount>, signedIn: Credentials): Pair<List<SavedAccount>, SavedAccount> {
        val signedInUrl = signedIn.copy(serverUrl = moved(signedIn).serverUrl)
        val id = idOf(signedInUrl)
        val existing = list.find { it.id == id }
        // A fresh sign-in without an identity keeps the one already stored for this account.
        val withIdentity = if (signedInUrl.identity != null) signedInUrl
            else signedInUrl.copy(identity = existing?.credentials?.identity)
        // An existing account keeps its current name; only new accounts get the default name.
        val saved = SavedAccount(id, existing?.name ?: defaultName(withIdentity.serverUrl), withIdentity)
        // Replacing in place keeps the list order; new accounts go at the end.
        val newList = if (existing != null) list.map { if (it.id == id) saved else it } else list + saved
        return newList to saved
    }
}
