/*
 * Maps the platform's lock and synchronized-collection helpers onto kotlin.synchronized and the
 * java.util.Collections wrappers.
 */
package com.zenmerex.app.platform

inline fun <T> synchronized(lock: Any, block: () -> T): T = kotlin.synchronized(lock, block)

/** Thread-safe view of [list], backed by java.util.Collections. */
fun <E> synchronizedList(list: MutableList<E>): MutableList<E> = java.util.Collections.synchronizedList(list)

fun <E> synchronizedSet(set: Set<E>): Set<E> = java.util.Collections.synchronizedSet(set)
