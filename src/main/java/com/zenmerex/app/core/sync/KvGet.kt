package com.zenmerex.app.core.sync

/** Reads one account KV key: its value (`null` when absent) and version. */
interface KvGet {
    suspend operator fun invoke(key: String): Pair<String?, Long>
}
