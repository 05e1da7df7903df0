package com.zenmerex.app.core.kv

/** Outcome of [AccountKv.mutate]. */
sealed interface KvWrite {
  data class Written(val versions: Map<String, Long>) : KvWrite
  /** The write was rejected: [current] holds the rows as they are now. */
  data class Conflict(val current: List<KvRow>) : KvWrite
}
