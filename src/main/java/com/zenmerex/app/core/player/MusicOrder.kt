/*
 * Two values, and MusicQueueState starts with NewestFirst as its default.
 */
package com.zenmerex.app.core.player

/** Sort order of the music queue. */
enum class MusicOrder {
    NewestFirst,
    OldestFirst,
}
