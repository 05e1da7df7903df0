package com.zenmerex.app.core.sync

/** Writes one account KV key over [expectedVersion]; answers the new version. */
interface KvSet {
    suspend operator fun invoke(key: String, value: String, expectedVersion: Long): Long
}
