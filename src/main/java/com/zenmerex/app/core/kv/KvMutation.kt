package com.zenmerex.app.core.kv

/** Изменение строки KV для [AccountKv.mutate]; [value] может быть null. */
data class KvMutation(val key: String, val value: String?, val version: Long)
