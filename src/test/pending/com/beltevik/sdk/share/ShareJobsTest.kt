package com.beltevik.sdk.share

import android.net.Uri
import android.os.Looper
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.model.ShareListener
import com.beltevik.sdk.share.upload.ChunkUpload
import com.beltevik.sdk.share.upload.UploadListener
import com.beltevik.sdk.share.upload.UploadScheduler
import com.beltevik.sdk.share.upload.UploadSession
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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

/**
 * Jobs 3 and 4 of the processing-and-upload issue, against the upload server's stand-in.
 * Pending: moves to src/test/java once the SDK core (FyuseSDK, AuthManager, ApiPaths) compiles;
 * [pointApiPathsAt] then uses the core's base-address setting.
 */
@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {

    private lateinit var server: UploadServer

    @Before
    fun startServer() {
        server = UploadServer.start()
        pointApiPathsAt(server.baseUrl())
    }

    @Test
    fun chunkUploadSendsTheFileInChunksEachCheckedAgainstTheServersMd5() {
        UploadScheduler.setChunkSize(16 * 1024L)
        val file = File.createTempFile("slice", ".mp4").apply { writeBytes(Random(7).nextBytes(20_000)) }
        val done = CountDownLatch(1)
        var ticks = 0
        var serverPath: String? = null
        var failure: Int? = null
        val listener = object : UploadListener {
            override fun onStarted() { ticks++ }
            override fun onFileReady(file: File, path: String) { serverPath = path }
            override fun onChunkUploaded(successfulChunk: ChunkUpload) { done.countDown() }
            override fun onChunkFailed(errorCode: Int, exception: Exception, chunkUpload: ChunkUpload) {
                failure = errorCode; done.countDown()
            }
            override fun onBytesSent(chunkLength: Long) {}
        }
        val upload = ChunkUpload(listener, file, null, ChunkUpload.UploadFlag.defaultFlags, 0L, ApiPaths.uploadUrl(), "s1", "f1")
        upload.start()
        done.await(30, TimeUnit.SECONDS)

        assertEquals(null, failure)
        assertEquals(true, upload.isSuccess())
        assertEquals(2, server.log.count { it.startsWith("PUT ") })
        assertArrayEquals(file.readBytes(), server.file(serverPath))
        assertEquals(true, ticks > 0)
    }

    @Test
    fun uploadSessionStopsAtTheRefusedLicenceAndReportsIt() {
        val file = File.createTempFile("tag", ".jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        var code = 0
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
        val job = session.interrupt()
        val end = System.currentTimeMillis() + 60_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(UploadSession.ERROR_CODE_6, code)
        assertEquals(0, server.log.count { it.startsWith("PUT ") })
    }

    @Test
    fun deleteAndExistsReachTheServerAndReportItsAnswer() {
        ChunkUploadOnce(server).put("f2")
        val answers = mutableListOf<String>()
        val latch = CountDownLatch(3)
        val listener = object : ActionListener {
            override fun onSuccess(fyuseId: String) { answers += "ok $fyuseId"; latch.countDown() }
            override fun onError(exception: FyuseShareException) { answers += "error ${exception.message}"; latch.countDown() }
        }
        ShareRequests.checkExists("f2", listener)
        latch.awaitOne()
        ShareRequests.deleteFyuse("f2", listener)
        latch.awaitOne()
        ShareRequests.deleteFyuseInSession("f2", listener)
        latch.await(10, TimeUnit.SECONDS)

        assertEquals(listOf("ok f2", "ok f2", "error does not exist: f2"), answers)
    }

    private fun CountDownLatch.awaitOne() {
        val target = count - 1
        val end = System.currentTimeMillis() + 10_000
        while (count > target && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** Puts one small file for [uid] through a ChunkUpload, so the server knows the uid. */
    private class ChunkUploadOnce(val server: UploadServer) {
        fun put(uid: String) {
            val done = CountDownLatch(1)
            val file = File.createTempFile(uid, ".bin").apply { writeText(uid) }
            ChunkUpload(object : UploadListener {
                override fun onStarted() {}
                override fun onFileReady(file: File, path: String) {}
                override fun onChunkUploaded(successfulChunk: ChunkUpload) { done.countDown() }
                override fun onChunkFailed(errorCode: Int, exception: Exception, chunkUpload: ChunkUpload) { done.countDown() }
                override fun onBytesSent(chunkLength: Long) {}
            }, file, null, ChunkUpload.UploadFlag.defaultFlags, -1L, ApiPaths.uploadUrl(), uid, uid).start()
            done.await(10, TimeUnit.SECONDS)
        }
    }

    private fun pointApiPathsAt(baseUrl: String) {
        // the SDK core's base-address setting (ApiPaths) goes here
        System.setProperty("beltevik.api.base", baseUrl)
    }
}
