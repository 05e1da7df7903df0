/*
 * Implements the account key-value store over the HTTP client: list reads versioned rows under a
 * prefix, and mutate posts versioned writes. A successful post yields each key's new version. A
 * 409 response becomes a conflict result holding the server's rows rather than an exception, while
 * other HTTP errors propagate to the caller.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.KvMutation
import com.zenmerex.app.core.kv.KvRow
import com.zenmerex.app.core.kv.KvWrite
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.HttpException
import java.net.URLEncoder

/**
 * [AccountKv] over the Happier account `/v1/kv` API (`list(prefix,
 * limit)` → `[{key,value,version}]`; `mutate([{key,value,version}])` →
 * `{results:[{key,version}]}` / 409 `{errors:[{key,version?,value?}]}`).
 */
class HappierAccountKv(private val client: HappierClient) : AccountKv {
    override suspend fun list(prefix: String): List<KvRow> {
        // The prefix is URL-encoded so characters such as & or = cannot break the query, and one
        // request asks for up to 1000 rows.
        val r = client.get(
            "/v1/kv?prefix=${URLEncoder.encode(prefix, "UTF-8")}&limit=1000",
        )
        return r.get("items").getArr().orEmpty().mapNotNull { it ->
            val k = it.get("key").getStr()
            val v = it.get("value").getStr()
            val ver = it.get("version").getLong()
            // Any item whose key, value or version reads as null is skipped rather than failing
            // the whole list.
            if (k == null || v == null || ver == null) null else KvRow(k, v, ver)
        }
    }

    override suspend fun mutate(mutations: List<KvMutation>): KvWrite {
        val body = jsonOf(
            "mutations" to mutations.map { m ->
                jsonOf("key" to m.key, "value" to m.value, "version" to m.version)
            },
        )
        try {
            val res = client.post("/v1/kv", body)
            // Entries lacking a key or version are skipped, and toMap keeps the later entry if a
            // key appears twice.
            val results = res.get("results").getArr().orEmpty().mapNotNull { it ->
                val k = it.get("key").getStr()
                val v = it.get("version").getLong()
                if (k == null || v == null) null else k to v
            }
            return KvWrite.Written(results.toMap())
        } catch (e: HttpException) {
            if (e.code != 409) throw e
            // An unparsable 409 body yields an empty conflict list, and errors without a key are
            // dropped. A missing value becomes an empty string and a missing version becomes -1.
            val errs = runCatching {
                HJson.parseToJsonElement(e.body).get("errors").getArr().orEmpty()
            }.getOrElse { emptyList() }.map { el ->
                KvRow(
                    key = el.get("key").getStr() ?: return@map null,
                    value = el.get("value").getStr().orEmpty(),
                    version = el.get("version").getLong() ?: -1L,
                )
            }.filterNotNull()
            return KvWrite.Conflict(errs)
        }
    }
}
