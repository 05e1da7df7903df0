/*
 * Pairs a file's source reference with its cache-key revision.
 */
package com.zenmerex.app.core.player

import com.zenmerex.app.core.contracts.ChatRef

class PlaybackIdentity(internal val source: ChatRef?, internal val revision: String)
