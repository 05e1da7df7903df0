/*
 * Plugs GameItem into the generic KvItemKind storage by fixing the key prefix and the shard list.
 * It hands parsing, writing and the three-way merge to GameItem.
 */
package com.zenmerex.app.core.games

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Партии хранятся в шардах @zenmerex/game/v1/0-f. */
object GameItemKind : KvItemKind<GameItem> {
    override val prefix: String = "@zenmerex/game/v1/"

    override val shards: List<String> = "0123456789abcdef".map { "@zenmerex/game/v1/$it" }

    override fun id(item: GameItem): String = item.id

    override fun read(json: JsonElement?): GameItem? = GameItem.from(json)

    override fun write(item: GameItem): JsonObject = item.toJson()

    override fun updatedAt(item: GameItem): Long = item.updatedAt

    /**
     * Stamping sets updatedAt to the given time and marks the writer as "app".
     */
    override fun stamped(
        item: GameItem,
        at: Long,
    ): GameItem = item.copy(updatedAt = at, updatedBy = "app")

    override fun merge(
        base: GameItem?,
        mine: GameItem,
        theirs: GameItem,
    ): GameItem = GameItem.merge(base, mine, theirs)
}
