// Stand-in: the part of haze-utils (not served here) that haze-android 2.0.0's classes call.
package dev.chrisbanes.haze

/** A set of flag bits. */
@JvmInline
value class Bitmask(val value: Int = 0) {
    operator fun plus(flag: Int): Bitmask = Bitmask(value or flag)

    operator fun contains(flag: Int): Boolean = value and flag == flag

    fun any(flags: Int): Boolean = value and flags != 0
}
