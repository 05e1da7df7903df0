/*
 * Reads a file's bytes and serves them over HTTP on a loopback port under a random path. A daemon
 * thread answers one client at a time until a ten-minute deadline passes or the socket closes.
 * Only a GET or HEAD request for that exact path gets the page. Every other request gets a 404.
 */
package com.zenmerex.app.ui.common

import android.net.Uri
import android.util.Base64
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom

// Serves a single page on localhost under a random path for a limited time.
object PageLender {
    private var socket: ServerSocket? = null

    @Synchronized
    fun lend(f: File): Uri {
        // Closing the earlier server makes its thread's accept fail, which ends that thread, so
        // only the latest page can be reached.
        socket?.let { runCatching { it.close() } }
        val page = f.readBytes()
        // The 24 secure random bytes encode to 32 URL-safe characters with no padding.
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        val path = "/" + Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + "/page.html"
        val server = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
        socket = server
        val until = System.currentTimeMillis() + LEND_MS
        Thread({ serve(server, path, page, until) }, "page-lender").apply {
            isDaemon = true
            start()
        }
        return Uri.parse("http://127.0.0.1:" + server.localPort + path)
    }

    private fun serve(server: ServerSocket, path: String, page: ByteArray, until: Long) {
        try {
            while (!server.isClosed) {
                val left = until - System.currentTimeMillis()
                if (left <= 0) break
                // Each accept waits only for the time that is left. For example, 90000 ms left
                // gives a soTimeout of 90000, so the loop stops at the deadline.
                server.soTimeout = left.toInt()
                val client = try {
                    server.accept()
                } catch (_: SocketTimeoutException) {
                    break
                }
                try {
                    // An IO error from one client is ignored, and the loop goes on accepting.
                    client.use { answer(it, path, page) }
                } catch (_: IOException) {
                }
            }
        } catch (_: IOException) {
        } finally {
            runCatching { server.close() }
        }
    }

    private fun answer(client: Socket, path: String, page: ByteArray) {
        // This caps each read at five seconds, so a silent client cannot hold the only serving
        // thread for long.
        client.soTimeout = 5000
        val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.ISO_8859_1))
        val requestLine = runCatching { reader.readLine() }.getOrNull() ?: return
        // Skip the request headers.
        runCatching {
            for (i in 0 until 100) {
                val header = reader.readLine()
                if (header.isNullOrEmpty()) break
            }
        }
        val parts = requestLine.split(' ')
        val method = parts.getOrNull(0)
        // The query string is cut off, so a request for the path with ?x=1 added still matches.
        val requested = parts.getOrNull(1)?.substringBefore('?')
        val serve = (method == "GET" || method == "HEAD") && requested == path
        val body = if (serve) page else ByteArray(0)
        val head = buildString {
            if (serve) append("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n")
            else append("HTTP/1.1 404 Not Found\r\n")
            append("Content-Length: ").append(body.size).append("\r\n")
            append("Cache-Control: no-store\r\n")
            append("Referrer-Policy: no-referrer\r\n")
            append("X-Content-Type-Options: nosniff\r\n")
            append("Connection: close\r\n\r\n")
        }
        val out = client.getOutputStream()
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        // HEAD gets the same headers, including the page's Content-Length, but no body.
        if (method != "HEAD") out.write(body)
        out.flush()
    }

    private const val LEND_MS = 10 * 60 * 1000L
}
