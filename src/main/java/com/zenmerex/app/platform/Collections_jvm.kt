package com.zenmerex.app.platform

/**
 * A map in access order, so the eldest entry is the least recently used. Subclasses set the cap
 * by overriding removeEldestEntry.
 */
open class LruMap<K, V>(initialCapacity: Int) : LinkedHashMap<K, V>(initialCapacity, 0.75f, true)

/** The string's Unicode code points, a surrogate pair counting as one. */
fun String.codePointList(): List<Int> = codePoints().toArray().asList()
