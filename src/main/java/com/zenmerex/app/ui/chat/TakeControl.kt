/*
 * Asks the client to take control of the session with this id.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun takeControl(client: HappierClient, s: String) {
    client.takeControl(s)
}
