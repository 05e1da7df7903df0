package com.zenmerex.app.core.kv

/** The account's KV as the relay keeps it, for store tests: versioned rows, -1 for a new key, a stale version refused. */
class MemoryKv : AccountKv {
    val rows = linkedMapOf<String, KvRow>()
    override suspend fun list(prefix: String) = rows.values.filter { it.key.startsWith(prefix) }
    override suspend fun mutate(mutations: List<KvMutation>): KvWrite {
        val stale = mutations.filter { (rows[it.key]?.version ?: -1L) != it.version }
        if (stale.isNotEmpty()) return KvWrite.Conflict(stale.mapNotNull { rows[it.key] })
        return KvWrite.Written(mutations.associate { m ->
            val v = (rows[m.key]?.version ?: 0L) + 1
            if (m.value == null) rows.remove(m.key) else rows[m.key] = KvRow(m.key, m.value!!, v)
            m.key to v
        })
    }
}
