/*
 * Adapts TableItem to the shared KV item contract: items live under a versioned prefix across
 * sixteen shard keys and are keyed by id, stored as their JSON, and reconciled through
 * TableItem.merge.
 */
package com.zenmerex.app.core.games.tables

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Binds the table to the shared KV engine, split over sixteen shards, one per hex digit.
 */
object TableItemKind : KvItemKind<TableItem> {
    override val prefix = "@zenmerex/table/v1/"
    override val shards = "0123456789abcdef".map { prefix + it }
    override fun id(item: TableItem) = item.id
    override fun read(json: JsonElement?) = TableItem.from(json)
    override fun write(item: TableItem) = item.json
    override fun updatedAt(item: TableItem) = item.updatedAt
    /**
     * Map plus replaces any existing updatedAt and updatedBy keys, so the copy carries the new
     * time and "app" as its updater.
     */
    override fun stamped(item: TableItem, at: Long) = TableItem(
        JsonObject(
            item.json + mapOf(
                "updatedAt" to JsonPrimitive(at),
                "updatedBy" to JsonPrimitive("app"),
            )
        )
    )
    override fun merge(base: TableItem?, mine: TableItem, theirs: TableItem) =
        TableItem.merge(base, mine, theirs)
}
