/*
 * Checks three things about TunnelRoute: it survives a round trip through its link string, a bare
 * broker URL without the route's other fields parses to null, and once Tunnels.use installs the
 * route, a plain http URL to its host is rewritten to https on that host.
 */
package com.zenmerex.app.core.net

import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TunnelRouteTest {
    @Test
    fun savedLinkParsesBackAndTheRouteCarriesItsHostsCalls() {
        val route = TunnelRoute("pc7.node.zenmerex", "https://broker.example", "pc7", "q+/Pin=")
        val back = TunnelRoute.parse(route.link())
        assertEquals(route, back)
        assertNull(TunnelRoute.parse("https://broker.example/?host=pc7.node.zenmerex"))

        Tunnels.use(listOfNotNull(back))
        val url = Tunnels.rewrite("http://${hostOf("http://PC7.node.zenmerex:3005/x")}/v1/kv".toHttpUrl())
        assertEquals("https://pc7.node.zenmerex/v1/kv", url.toString())
        // Tunnels holds shared routes, so the test clears them before it ends.
        Tunnels.use(emptyList())
    }
}
