package com.zenmerex.app.core.kv

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Вид элементов, хранимых в KV под общим префиксом: как их опознавать, сериализовать,
 * отмечать временем и сливать.
 *
 * @param T тип элемента.
 */
interface KvItemKind<T> {
  /** Префикс ключей KV этого вида. */
  val prefix: String
  /** Сегменты шардинга ключа; по умолчанию их нет. */
  val shards: List<String> get() = emptyList()
  /** Стойкий id элемента. */
  fun id(item: T): String
  /** [T] — в хранимый JSON. */
  fun write(item: T): JsonObject
  /** Обратно — из хранимого JSON в [T]. */
  fun read(json: JsonElement?): T?
  /** Копия элемента с отметкой времени изменения [at]. */
  fun stamped(item: T, at: Long): T
  /** Время последнего изменения элемента. */
  fun updatedAt(item: T): Long
  /**
   * Трёхстороннее слияние: [base] — общий предок, [mine] — локальная версия,
   * [theirs] — удалённая. Возвращает слитый элемент.
   */
  fun merge(base: T?, mine: T, theirs: T): T
}
