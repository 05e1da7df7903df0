// Stand-in for the user's computer behind the relay (a server that commands other machines): it is not rebuilt.
package com.zenmerex.stubs.relay

import kotlinx.serialization.json.JsonElement

class ComputerStandIn(private val relay: Relay) {
    fun online(a: Account, m: Machine): Boolean = false
    fun call(a: Account, target: String, method: String, params: JsonElement): JsonElement? = null
    fun onPending(a: Account, s: Session, localId: String) {}
    fun linkRequest(): String = error("needs Crypto")
    fun onLinkAnswered(account: Account, publicKey: String, response: String) {}
    fun sealTo(plain: ByteArray, publicKeyB64: String): String = error("needs Crypto")
}
