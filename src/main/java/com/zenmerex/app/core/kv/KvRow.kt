package com.zenmerex.app.core.kv

/** A row of the account keyspace with its [version]. */
data class KvRow(val key: String, val value: String, val version: Long)
