package com.zenmerex.app.core.grants

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.platform.nowMs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The phone's grants.
 *
 * It fetches the relay's grant keys at most once a day, remembers the tokens it has already checked,
 * asks the relay what the account has owned, and answers whether a token is good for a given subject
 * and item, and which grant it is.
 *
 * [preloadKeys] and [preloadOwn] let kept keys and owned items back before the first fetch.
 */
class GrantBook(
    private val fetchKeys: suspend () -> JsonElement,
    private val fetchOwn: suspend () -> JsonElement,
    private val file: File?,
    private val now: () -> Long = ::nowMs,
) {
    private val asking = Mutex()
    private var keys: Keys = Keys.Unknown
    private var fetchedAt = 0L
    private var askedAt = 0L
    private var loaded = false

    private val checked = HashMap<String, Grant>()

    /** What the account has owned, as the relay knows it. Null before the first refresh. */
    private val _own = MutableStateFlow<List<Owned>?>(null)
    val own: StateFlow<List<Owned>?> = _own

    sealed interface Keys {
        /** Not found out yet. */
        data object Unknown : Keys
        /** Found out, and the relay has no keys. */
        data object None : Keys
        class Some(val byKid: Map<String, ByteArray>) : Keys
    }

    data class Owned(val item: String, val at: Long, val why: String, val grant: String?)

    /**
     * The relay's keys: fetched at most once a day, retried at most once a minute, and asked again
     * (at most every ten minutes) when [kid] is not one it holds.
     */
    suspend fun keys(kid: String? = null): Keys = asking.withLock {
        /**
         * The kept file is read once, under the lock, before the first staleness test. preloadKeys
         * sets loaded so the file does not overwrite keys already let back.
         */
        if (!loaded) { loaded = true; withContext(Dispatchers.Default) { readKept() } }
        val t = now()
        val stale = keys is Keys.Unknown || t - fetchedAt >= DAY_MS
        val missingKid = kid != null &&
            ((keys as? Keys.Some)?.byKid?.let { !it.containsKey(kid) && t - askedAt >= UNKNOWN_KID_GAP_MS } ?: false)
        /**
         * Keys held are returned unless they are stale and a minute has passed since the last ask,
         * or an unheld kid forces an ask. For example, a failed fetch at t leaves the next try no
         * earlier than t + 60000.
         */
        if ((!stale || t - askedAt < RETRY_MS) && !missingKid) return@withLock keys
        /**
         * This is set before the fetch so that a failure also throttles retries.
         */
        askedAt = t
        runCatching { fetchKeys() }.onSuccess {
            // fetchedAt moves only on success, so after a failure the old keys stay stale and are
            // retried each minute.
            keys = keysOf(it); fetchedAt = t
            withContext(Dispatchers.Default) { writeKept(it) }
        }.onFailure { AppLog.i(TAG, "the relay's grant keys were not got (${it.message})") }
        keys
    }

    /**
     * Is this token good for these hands, and which grant is it? Null when there are no keys, the token
     * cannot be read, the verification fails, or the grant does not match [sub] and [item] or has expired.
     */
    suspend fun check(token: String?, sub: String?, item: String? = null): Grant? {
        token ?: return null
        val grant = GrantTokens.read(token) ?: return null
        val kk = (keys(grant.kid) as? Keys.Some)?.byKid ?: return null
        val now = now()
        val key = kk[grant.kid] ?: return null
        // The cache is keyed by the whole token and holds the verified grant whatever its sub,
        // item or expiry. Failed verifications are not remembered.
        val cached = synchronized(checked) { checked[token] } ?: withContext(Dispatchers.Default) {
            GrantTokens.verify(token, mapOf(grant.kid to key), now = now)
        }?.also { ok -> synchronized(checked) { if (checked.size >= CHECKED_MAX) checked.clear(); checked[token] = ok } }
        return cached?.takeIf {
            // A null exp never expires; exp equal to now counts as expired. The test runs on every
            // call, so a cached grant still lapses.
            it.sub == sub && (item == null || it.item == item) && (it.exp?.let { e -> e > now } ?: true)
        }
    }

    /**
     * The ids of [entries] whose grant checks out for [personId], each with the grant's time. Null when
     * the relay has no keys; empty when the keys are not known.
     */
    suspend fun provenAchievements(personId: String?, entries: JsonArray?): List<Pair<String, Long>>? =
        when (keys()) {
            Keys.None -> null
            Keys.Unknown -> emptyList()
            is Keys.Some -> (entries ?: emptyList()).mapNotNull { a ->
                val id = a.get("id").str ?: return@mapNotNull null
                check(a.get("grant").str, personId, "achievement:$id")?.at?.let { id to it }
            }
        }

    /** What the account has owned, as the relay knows it; set to [own] and returned. */
    suspend fun refreshOwn(): List<Owned> {
        val items = fetchOwn().get("items").arr ?: emptyList()
        val list = items.mapNotNull { e ->
            val item = e.get("item").str?.takeIf { GrantTokens.isItem(it) } ?: return@mapNotNull null
            Owned(item, e.get("at").long ?: 0, e.get("why").str ?: "", e.get("grant").str)
        }
        // If fetchOwn throws, the exception propagates and own keeps its previous value.
        _own.value = list
        return list
    }

    /** Lets kept keys back, so the first check finds them without a fetch. */
    fun preloadKeys(byKid: Map<String, ByteArray>) {
        loaded = true
        keys = if (byKid.isEmpty()) Keys.None else Keys.Some(byKid)
        // Preloaded keys count as fetched now, so no fetch happens for a day and no kid-driven ask
        // for ten minutes.
        askedAt = now(); fetchedAt = askedAt
    }

    /** Lets back what the account had owned. */
    fun preloadOwn(list: List<Owned>) { _own.value = list }

    /** The relay's response as keys; [Keys.None] when it holds none. */
    private fun keysOf(r: JsonElement?): Keys = GrantTokens.keysOf(r ?: JsonNull).let { if (it.isEmpty()) Keys.None else Keys.Some(it) }

    /** The kept keys and when they were fetched, read back from [file]. */
    private fun readKept() {
        val f = file ?: return
        if (!f.isFile) return
        runCatching {
            val o = HJson.parseToJsonElement(f.readText()).obj ?: return@runCatching
            // A missing fetchedAt reads as 0, which makes the kept keys stale at once.
            keys = keysOf(o["response"]); fetchedAt = o["fetchedAt"]?.long ?: 0
        }.onFailure { AppLog.w(TAG, "the kept grant keys were not read", it) }
    }

    private fun writeKept(r: JsonElement?) {
        val f = file ?: return
        runCatching {
            f.parentFile?.mkdirs()
            f.writeText(JsonObject(mapOf("fetchedAt" to JsonPrimitive(fetchedAt), "response" to (r ?: JsonArray(emptyList())))).toString())
        }.onFailure { AppLog.w(TAG, "the grant keys were not kept", it) }
    }

    companion object {
        private const val TAG = "Grants"
        const val DAY_MS = 86_400_000L
        const val RETRY_MS = 60_000L
        /** The least time between fetches asked for by a kid that is not held. */
        const val UNKNOWN_KID_GAP_MS = 10 * 60_000L
        /** How many checked tokens are remembered before the cache is cleared. */
        const val CHECKED_MAX = 512
        /** A keys response with no keys. */
        fun noKeysResponse(): JsonElement = JsonObject(mapOf("keys" to JsonArray(emptyList())))
    }
}
