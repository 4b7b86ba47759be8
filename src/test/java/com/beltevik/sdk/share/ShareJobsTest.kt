/*
 * Each test starts an UploadServer, points ApiPaths at it and clears the server's request log. The
 * test then drives ChunkUpload, UploadSession, ShareRequests or UidUtil, and asserts on that log
 * and on the bytes the server stored. upload wraps a single ChunkUpload in a latch, so the
 * asynchronous upload can be awaited and its failure code returned. After each test the base URL
 * property is cleared and the chunk size is set back to 0, so settings from one test do not carry
 * into the next.
 */
package com.beltevik.sdk.share

import android.net.Uri
import android.os.Looper
import com.beltevik.sdk.common.AuthenticationException
import com.beltevik.sdk.common.FyuseSDKException
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.common.network.NetworkManager
import com.beltevik.sdk.common.util.UidUtil
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.model.ShareListener
import com.beltevik.sdk.share.upload.ChunkUpload
import com.beltevik.sdk.share.upload.UploadListener
import com.beltevik.sdk.share.upload.UploadScheduler
import com.beltevik.sdk.share.upload.UploadSession
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.upload.UploadServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** Jobs 3 and 4 of processing and upload, against the upload server's stand-in (the licence is refused). */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    private lateinit var server: UploadServer
    /** Progress ticks the uploads' listener got (one per buffer sent). */
    private var ticks = 0

    @Before
    fun startServer() {
        server = UploadServer.start()
        // Clearing the log means the counts below see only this test's requests.
        server.log.clear()
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
    }

    @After
    fun clearSettings() {
        System.clearProperty(ApiPaths.BASE_URL_PROPERTY)
        UploadScheduler.setChunkSize(0)
    }

    /** Uploads file through a ChunkUpload and waits for its outcome; the failure code or null. */
    private fun upload(file: File, offset: Long, uid: String, onPath: (String) -> Unit = {}): Int? {
        val done = CountDownLatch(1)
        var failure: Int? = null
        ChunkUpload(object : UploadListener {
            override fun onStarted() { ticks++ }
            override fun onFileReady(file: File, path: String) = onPath(path)
            override fun onChunkUploaded(successfulChunk: ChunkUpload) = done.countDown()
            override fun onChunkFailed(errorCode: Int, exception: Exception, chunkUpload: ChunkUpload) {
                failure = errorCode
                done.countDown()
            }
            override fun onBytesSent(chunkLength: Long) {}
        }, file, null, ChunkUpload.UploadFlag.defaultFlags, offset, ApiPaths.uploadUrl(), uid, uid).start()
        assertTrue(done.await(30, TimeUnit.SECONDS))
        return failure
    }

    @Test
    fun chunkUploadSendsTheFileInChunksEachCheckedAgainstTheServersMd5() {
        // With 16 KiB chunks, 20,000 bytes split into 16,384 + 3,616, which gives two upload PUTs.
        UploadScheduler.setChunkSize(16 * 1024L)
        val file = File.createTempFile("slice", ".mp4").apply { writeBytes(Random(7).nextBytes(20_000)) }
        var serverPath: String? = null

        assertEquals(null, upload(file, 0L, "f1") { serverPath = it })

        assertEquals(2, server.log.count { it.startsWith("PUT upload") })
        // onFileReady supplies the path under which the server stored the file, and the stored
        // bytes must match the file exactly.
        assertArrayEquals(file.readBytes(), server.file(serverPath))
        assertTrue(ticks >= 2)
    }

    @Test
    fun chunkUploadChecksEachChunkOfASizeNotAMultipleOfItsReadBuffer() {
        // With a chunk size of 10,000, 25,000 bytes split into 10,000 + 10,000 + 5,000, which
        // gives three PUTs.
        UploadScheduler.setChunkSize(10_000L)
        val file = File.createTempFile("slice", ".mp4").apply { writeBytes(Random(8).nextBytes(25_000)) }
        var serverPath: String? = null

        assertEquals(null, upload(file, 0L, "f3") { serverPath = it })

        assertEquals(3, server.log.count { it.startsWith("PUT upload") })
        assertArrayEquals(file.readBytes(), server.file(serverPath))
    }

    @Test
    fun uploadSessionStopsAtTheRefusedLicenceAndReportsIt() {
        val file = File.createTempFile("tag", ".jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        var code = 0
        // code stays 0 until a callback runs. onSuccess sets it to -1, so a success cannot pass
        // for an error code.
        val listener = object : ShareListener {
            override fun onSuccess(fyuseId: String) { code = -1 }
            override fun onProgress(progress: Int) {}
            override fun onError(exception: FyuseShareException) {}
            override fun onErrorCode(errorCode: Int, exception: FyuseShareException) { code = errorCode }
        }
        val session = UploadSession(
            Uri.fromFile(file), listener, "f1", null, null, null, null, null, null,
            null, null, null, listOf(file), null, null
        )
        // Idles the main looper every 50 ms until the returned job completes, or until 120 s have
        // passed. The last idle runs callbacks posted at the very end, so onErrorCode has run
        // before the assertions.
        val job = session.interrupt()
        val end = System.currentTimeMillis() + 120_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(UploadSession.ERROR_CODE_6, code)
        // the licence was asked for on each attempt, nothing was uploaded, the error was reported
        assertTrue(server.log.toString(), server.log.count { it.startsWith("POST license") } > 1)
        assertTrue(server.log.toString(), server.log.none { it.startsWith("PUT") } && server.log.last().startsWith("POST error"))
    }

    @Test
    fun deleteAndExistsStopAtTheLicenceAndTheirRequestsReportTheServersAnswer() {
        val listener = object : ActionListener {
            override fun onSuccess(fyuseId: String) {}
            override fun onError(exception: FyuseShareException) {}
        }
        // Each call throws before it sends anything other than licence requests, as the log check
        // below confirms.
        assertThrows(AuthenticationException::class.java) { ShareRequests.deleteFyuse("f2", listener) }
        assertThrows(AuthenticationException::class.java) { ShareRequests.deleteFyuseInSession("f2", listener) }
        assertThrows(AuthenticationException::class.java) { ShareRequests.checkExists("f2", listener) }
        assertTrue(server.log.toString(), server.log.all { it.startsWith("POST license") })

        // behind the licence: the requests these calls send, and how their answers are read
        assertEquals(null, upload(File.createTempFile("uid", ".bin").apply { writeText("f2") }, -1L, "f2"))
        val answers = mutableListOf<String>()
        // Runs one request with a fresh latch and waits up to 10 s for its callback.
        fun await(request: (CountDownLatch) -> Unit) {
            val latch = CountDownLatch(1)
            request(latch)
            assertTrue(latch.await(10, TimeUnit.SECONDS))
        }
        // The trailing Unit gives the lambda the type (CountDownLatch) -> Unit, which is what
        // await expects.
        val exists = { latch: CountDownLatch ->
            UidUtil.existsRemoteFyuse("f2", object : UidUtil.ExistsCallback {
                override fun onExisting(uid: String) { answers += "exists $uid"; latch.countDown() }
                override fun onNotExisting(exception: FyuseSDKException) { answers += "not ${exception.message}"; latch.countDown() }
            })
            Unit
        }
        // Given a path, this returns a request that POSTs uid f2 to that path and reads the answer
        // through ShareRequests.DeleteResponseHandler.
        val delete = { path: String ->
            { latch: CountDownLatch ->
                NetworkManager.getInstance().stack.doPostRequest(path, null, hashMapOf("uid" to "f2"),
                    ShareRequests.DeleteResponseHandler(object : ActionListener {
                        override fun onSuccess(fyuseId: String) { answers += "deleted $fyuseId"; latch.countDown() }
                        override fun onError(exception: FyuseShareException) { answers += "error ${exception.message}"; latch.countDown() }
                    }, "f2"))
                Unit
            }
        }
        // The order is the point of the test. f2 exists, the delete path removes it, the next
        // check reports it missing, and the session delete path then gets an error for it. The
        // expected list at the end follows these four steps.
        await(exists)
        await(delete(ApiPaths.getDeletePath()))
        await(exists)
        await(delete(ApiPaths.getSessionDeletePath()))

        assertEquals(listOf("exists f2", "deleted f2", "not Fyuse does not exist", "error does not exist: f2"), answers)
    }
}
