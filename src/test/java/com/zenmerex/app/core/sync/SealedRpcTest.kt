/*
 * Runs the whole exchange with a bare SocketClient and plain HTTP instead of a HappierClient. An
 * account is made, the computer's link is approved, and the socket is waited into Connected.
 * Machine calls are sealed with RpcBinding under the machine's cipher, emitted as "rpc-call" and
 * opened against their callId. A user message encrypted with the session's cipher is then posted
 * as pending. The reply is picked out of the socket's updates by its decrypted role.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.SocketClient
import com.zenmerex.stubs.relay.RelayStandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The user's computer behind the relay stand-in: it joins by the app link the phone approves, answers calls
 * sealed with its machine's key, and an agent answers a message queued in its chat over the live link.
 */
@RunWith(RobolectricTestRunner::class)
class SealedRpcTest {
    @After fun stop() = RelayStandIn.stop()

    @Test fun machineCallsAndChatReply() = runBlocking {
        val base = RelayStandIn.start()
        val (creds, _) = AuthService.createAccount(base, null)
        val keys = AccountKeys(creds.machineKey)
        assertEquals(AuthService.ApproveResult.Approved,
            AuthService.approveLink(creds, AuthService.parseLink(RelayStandIn.computerLink())!!))
        val link = SocketClient(base, creds.token, Http.client)
        link.connect()
        // The calls below go over this link, so the test waits up to 10 s for Connected.
        withTimeout(10_000) { link.state.first { it == ConnState.Connected } }

        // The approval above is what brings the computer in; single() fails unless the account has
        // exactly one machine.
        val machine = Http.request("GET", "$base/v1/machines", creds.token)["machines"].arr!!.single()
        val mid = machine["id"].str!!
        val cipher = keys.cipherFor(machine["dataEncryptionKey"].str)!!
        val bound = RpcBinding.BoundTargets()
        // Seals with the current time and prefixes the method with the machine id, as in
        // "<mid>:fs.list". It casts the opened answer to Result, so any other answer fails the
        // test.
        suspend fun call(method: String, params: JsonElement): JsonElement? {
            val sealed = RpcBinding.seal(method, params, cipher, System.currentTimeMillis())
            val ack = link.emitWithAck("rpc-call", jsonOf("method" to "$mid:$method", "params" to sealed.params))
            return (RpcBinding.open(ack["result"], sealed.callId, cipher, mid, bound) as RpcBinding.Answer.Result).value
        }
        call("fs.mkdir", jsonOf("path" to "notes"))
        assertTrue(call("fs.list", jsonOf("path" to ""))["entries"].arr!!.any { it["name"].str == "notes" })

        val session = Http.request("GET", "$base/v1/sessions", creds.token)["sessions"].arr!!.single()
        val sid = session["id"].str!!
        val chat = keys.cipherFor(session["dataEncryptionKey"].str)!!
        // UNDISPATCHED starts collecting before async returns, so the collector is already waiting
        // on updates when the message is posted below.
        val reply = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) {
                link.updates.first { u ->
                    val row = u["body"]["message"]
                    row != null && chat.decrypt(row["content"]["c"].str ?: "")["role"].str == "agent"
                }
            }
        }
        val message = jsonOf("role" to "user", "content" to jsonOf("type" to "text", "text" to "hello computer"))
        Http.request("POST", "$base/v1/zenmerex/sessions/$sid/pending", creds.token, jsonOf("localId" to "m1",
            "content" to jsonOf("t" to "encrypted", "c" to chat.encrypt(message)), "requestedAction" to "send_now"))
        val answer = chat.decrypt(reply.await()["body"]["message"]["content"]["c"].str!!)
        assertTrue(answer["content"]["text"].str!!.contains("hello computer"))
        link.disconnect()
    }
}
