package com.beltevik.sdk.common.network

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

/** The SDK's network stack against a server on this machine that echoes what it gets. */
@RunWith(RobolectricTestRunner::class)
class NetworkStackTest {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val raw = exchange.requestBody.readBytes()
            val body = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(raw.inputStream()).readBytes() else raw
            val type = exchange.requestHeaders.getFirst("Content-Type")?.substringBefore(';') ?: "-"
            val reply = "${exchange.requestMethod} ${exchange.requestURI.path} $type\n".toByteArray() + body
            exchange.responseHeaders.set("X-Echo", exchange.requestMethod)
            if (exchange.requestMethod == "HEAD") {
                exchange.sendResponseHeaders(204, -1)
            } else {
                exchange.sendResponseHeaders(if (exchange.requestURI.path == "/created") 201 else 200, reply.size.toLong())
                exchange.responseBody.write(reply)
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val stack = NetworkManager.getInstance().stack

    @After
    fun stop() = server.stop(0)

    private fun async(call: (ResponseCallback<Response<*, *>>) -> Unit): Pair<Int, String?> {
        val done = CountDownLatch(1)
        var result: Pair<Int, String?>? = null
        call(object : ResponseCallback<Response<*, *>> {
            override fun onSuccess(body: Response<*, *>) {
                result = body.available() to body.getHeader("X-Echo")
                body.close()
                done.countDown()
            }

            override fun onError(cause: IOException) { cause.printStackTrace(); done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun sendsEachKindOfRequestAndHandsBackStatusAndBody() {
        assertEquals(200 to "GET", async { stack.doGetRequest("$base/get", mapOf("A" to "b"), it as ResponseCallback<Response<Any, Any>>) })
        assertEquals(204 to "HEAD", async { stack.doHeadRequest("$base/head", null, it as ResponseCallback<Response<Any, Any>>) })

        stack.doGetRequest("$base/plain", null).use { assertEquals("GET /plain -", it.readText()) }

        stack.doPostRequest("$base/form", null, linkedMapOf("a" to "x y", "b" to "1")).use {
            assertEquals(200, it.available())
            assertEquals("POST /form application/x-www-form-urlencodeda=x+y&b=1", it.readText())
        }

        // a 2xx other than 200 hands back its body too
        stack.doPostRequest("$base/created", null, linkedMapOf("a" to "1")).use {
            assertEquals(201, it.available())
            assertEquals("POST /created application/x-www-form-urlencodeda=1", it.readText())
        }

        stack.doPostRequest("$base/multi", null, arrayOf(FormPart("note", "hi"), FormPart("file", "f.bin", byteArrayOf(65, 66)))).use {
            val text = it.readText()
            assertTrue(text, text.startsWith("POST /multi multipart/form-data"))
            assertTrue(text, text.contains("name=\"note\"hi") && text.contains("filename=\"f.bin\"") && text.contains("binaryAB--"))
        }

        // each file part of a multipart upload goes out after the one before it
        val files = listOf("a.txt" to "AA", "b.txt" to "BB").map { (name, text) ->
            UploadPart("f", File(name)).apply { setBody(NetworkStack.BodyWriter<NetworkStack.ByteSink> { it.write(text.toByteArray(), 0, 2) }) }
        }
        stack.doMultiPostRequest("$base/parts", null, files.toTypedArray()).use {
            val text = it.readText()
            assertTrue(text, text.contains("binaryAA--") && text.contains("binaryBB--"))
        }

        // the handle of each asynchronous post holds the connection that carried it
        val posts = listOf<(ResponseCallback<Response<Any, Any>>) -> Any?>(
            { stack.doPostRequest("$base/form", null, mapOf("a" to "1"), it) },
            { stack.doPostRequest("$base/multi", null, arrayOf(FormPart("note", "hi")), it) },
            { stack.doMultiPostRequest("$base/parts", null, files.toTypedArray(), it) },
        )
        for (post in posts) {
            var handle: Handle<*>? = null
            var carrier: Any? = null
            assertEquals(200 to "POST", async { callback ->
                handle = post(object : ResponseCallback<Response<Any, Any>> {
                    override fun onSuccess(body: Response<Any, Any>) { carrier = body.body; callback.onSuccess(body) }
                    override fun onError(cause: IOException) = callback.onError(cause)
                }) as Handle<*>
            })
            assertSame(carrier, handle!!.get())
        }

        val payload = "0123456789".toByteArray()
        val put = stack.streamPutRequest("$base/put", null, { sink -> sink.write(payload, 4, 6) }, payload.size, 4, 100)
        put.use {
            assertEquals(200, it.available())
            assertEquals("PUT /put application/stream456789", it.readText())
        }
    }
}
