/*
 * Adapts MovieItem to the generic KV item contract: ids, JSON reading and writing, timestamps and
 * the three-way merge all delegate to MovieItem under one fixed key prefix.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.kv.KvItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Описывает, как фильмы лежат в KV-папке `@zenmerex/movie/v1/`,
 * разбитой на шарды по шестнадцатеричной цифре.
 */
object MovieKind : KvItemKind<MovieItem> {

    const val BY_APP = "app"
    const val PREFIX = "@zenmerex/movie/v1/"

    override val prefix: String = PREFIX
    override val shards: List<String> = "0123456789abcdef".map { "$PREFIX$it" }

    override fun id(item: MovieItem) = item.id
    override fun read(json: JsonElement?) = json?.let(MovieItem::from)
    override fun write(item: MovieItem): JsonObject = item.toJson()
    override fun updatedAt(item: MovieItem) = item.updatedAt
    /**
     * Stamping sets the update time and marks the item as changed by the app.
     */
    override fun stamped(item: MovieItem, at: Long) = item.copy(updatedAt = at, by = BY_APP)
    override fun merge(base: MovieItem?, mine: MovieItem, theirs: MovieItem) = MovieItem.merge(base, mine, theirs)
}
