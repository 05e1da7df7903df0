/*
 * Identity predicate, so expandWhenTalking's first waits until the combined flag turns true.
 */
package com.zenmerex.app.ui.chat

internal suspend fun passThrough(flag: Boolean): Boolean = flag
