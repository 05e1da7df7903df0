package com.zenmerex.app.ui.common

/** [list] with the item at [from] moved to [to]; out-of-range indices leave it as it is. */
fun <T> Reorder.moved(list: List<T>, from: Int, to: Int): List<T> {
    if (from !in list.indices || to !in list.indices || from == to) return list
    return list.toMutableList().apply { add(to, removeAt(from)) }
}
