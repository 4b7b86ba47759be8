/*
 * Tests the session-share layer under Robolectric, against a local UploadServer and a fresh
 * WorkManager. Sessions are written to disk by newSession and file, reopened through
 * Session.loadExisting or Session.open, and wrapped into a car share by share. The share's
 * listener writes events such as "state RUNNING" or "failure <code>" into thread-safe lists. start
 * must run before each test: it reports a validated cellular network, replaces WorkManager, starts
 * the server, publishes its URL and sets the config key, and stop clears the property and the key.
 * Upload results arrive on background threads, so tests poll with awaitUntil.
 */
package com.beltevik.sdk.ext.sessionshare

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.beltevik.sdk.common.AuthenticationException
import com.beltevik.sdk.common.FyuseSDK
import com.beltevik.sdk.common.internal.ApiKeys
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.beltevik.sdk.ext.carmodeflow.share.CarSessionShare
import com.beltevik.sdk.ext.sessionshare.listeners.ProgressesCallback2
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.share.SessionShare
import com.beltevik.sdk.ext.sessionshare.share.SessionShareUtil
import com.beltevik.sdk.ext.sessionshare.share.UploadListenerAdapter
import com.beltevik.sdk.ext.sessionshare.share.UploadManager
import com.beltevik.sdk.ext.sessionshare.share.UploadState
import com.beltevik.sdk.ext.sessionshare.util.SessionHelper
import com.beltevik.sdk.processor.ProcessItem
import com.beltevik.sdk.share.ActionListener
import com.beltevik.sdk.share.exception.FyuseShareException
import com.beltevik.sdk.share.upload.UploadSession
import com.seldabex.manheimconcierge.Program
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.upload.UploadServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The sessions jobs from their public calls: sessions on disk, their upload through WorkManager
 * (it stops at the licence check, which the licence stand-in always refuses), the status queries,
 * the remote delete and the batch upload.
 */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {

    /**
     * Started anew in start for each test. Its log holds one string per request, and the tests
     * filter it by prefix such as "PUT " or "POST delete".
     */
    private lateinit var server: UploadServer
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * One capabilities object for the whole test. The cancel part of the upload test later adds
     * NOT_METERED to this same instance and passes it to the network callbacks.
     */
    private val capabilities = ShadowNetworkCapabilities.newInstance()
    /**
     * Parent folder for every session folder a test creates. newSession and Session.create make
     * their subfolders here.
     */
    private val base: File = Files.createTempDirectory("sessions").toFile()

    @Before
    fun start() {
        Program.launch()
        // mobile data, validated: WorkManager's CONNECTED constraint and the share checks take it
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Binds the capabilities to the active network, so callers asking ConnectivityManager
        // about the current network see internet, validated and cellular.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // WorkManager as the manifest's androidx.startup provider starts it (Robolectric runs no
        // providers), new for each test's application
        val configuration = Configuration.Builder().build()
        // setDelegate swaps the process-wide WorkManager instance for one bound to this test's
        // context. WorkManagerTaskExecutor runs work on the configuration's executor, off the test
        // thread, which is why results are awaited by polling.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
        server = UploadServer.start()
        // Points ApiPaths.BASE_URL_PROPERTY at the server started just before, whose log the tests
        // read back.
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        // the SDK's "never retry" setting: the worker ends a refused upload instead of rescheduling it
        FyuseSDK.getConfig().putBoolean(ApiKeys.CLIENT_KEY_C, true)
    }

    @After
    fun stop() {
        // Both global settings from start are undone here; otherwise the system property and
        // config key would carry over into later tests in the same JVM.
        System.clearProperty(ApiPaths.BASE_URL_PROPERTY)
        FyuseSDK.getConfig().remove(ApiKeys.CLIENT_KEY_C)
    }

    @Test
    fun sessionKeepsItsCaptureTagsAndStaticPhotosUntilDeleted() = runBlocking {
        // create returns a nullable session, so the !! makes the test fail at once if none is
        // made.
        val session = Session.create(base, type = SessionType.CAR)!!
        val dir = session.directory
        session.saveMainCapture(file(dir, "fyuse.fyu"))
        // The tag is attached to the unbound capture and stores only the file name, not the path.
        // damage.jpg is what getDeletedUnboundTags reports after the delete below.
        session.saveTagData(session.getUnboundCapture().id, TagWithData(Tag(description = "scratch", file = file(dir, "damage.jpg").name)))
        session.updateStaticImage(TagWithData(Tag(name = "front")), file(dir, "sp_front.jpg").name)
        // Closed before loadExisting, so the checks below read the saved state back from the
        // folder.
        session.close()

        val reopened = Session.loadExisting(dir)!!
        assertEquals(File(dir, "fyuse.fyu"), reopened.getMainCaptureFile())
        assertEquals("scratch", reopened.getUnboundTags().single().tag.description)
        assertEquals("sp_front.jpg", reopened.getStaticPhotoTags().single().tag.file)
        // The tag and static photo deletes keep a record: damage.jpg is still listed by
        // getDeletedUnboundTags. With fully = true, the main capture's fyuse.fyu file is also
        // removed from disk.
        reopened.deleteTag(reopened.getUnboundTags().single().tag)
        reopened.deleteStaticPhoto(reopened.getStaticPhotoTags().single())
        reopened.deleteMainCapture(fully = true)
        reopened.close()

        Session.open(dir, SessionType.CAR).use {
            assertTrue(it.getUnboundTags().isEmpty())
            assertEquals("damage.jpg", it.getDeletedUnboundTags().single().file)
            assertTrue(it.getStaticPhotoTags().isEmpty())
            assertNull(it.getMainCaptureFile())
            assertFalse(File(dir, "fyuse.fyu").exists())
        }
    }

    @Test
    fun openMovesALegacySessionFolderIntoTheDatabase() {
        // A folder with no session database, laid out with empty marker files, a tags.json list
        // and loose photos for open to import.
        val dir = File(base, "legacy").apply { mkdirs() }
        file(dir, "fyuse.fyu")
        val dent = file(dir, "dent.jpg")
        file(dir, "additional_photo_1.jpg")
        // Each empty file's name carries a value after its prefix: g42 comes back as the session
        // id and EC as the type, in place of the CAR passed to open.
        listOf("groupId_g42", "type_EC", "cid_c1").forEach { File(dir, it).createNewFile() }
        // ContentFile holds dent.jpg's absolute path, but only the name dent.jpg is kept. Title
        // becomes the description, and the tracker's F, X, Y come back as frame 3, x 0.5, y 0.25.
        File(dir, "tags.json").writeText(
            """[{"Type":1,"Title":"dent","Timestamp":5,"ContentFile":"$dent","Trackers":[{"F":3,"X":0.5,"Y":0.25}]}]"""
        )

        Session.open(dir, SessionType.CAR).use {
            assertEquals("g42", it.getSessionId())
            assertEquals(SessionType.EC, it.getType())
            assertTrue(it.isUploaded())
            assertEquals(File(dir, "fyuse.fyu"), it.getMainCaptureFile())
            val tag = it.getMainCaptureTags().single()
            assertEquals(listOf("dent", "dent.jpg"), listOf(tag.tag.description, tag.tag.file))
            assertEquals(listOf(3f, 0.5f, 0.25f), tag.tagTrackers.single().let { t -> listOf(t.frame, t.x, t.y) })
            // additional_photo_1.jpg, which tags.json does not list, becomes an unbound tag.
            // dent.jpg, which it does list, is bound to the main capture.
            assertEquals("additional_photo_1.jpg", it.getUnboundTags().single().tag.file)
        }
    }

    @Test
    fun startUploadRunsTheWorkerUntilTheRefusedLicenceAndCancelStopsAnUpload() {
        // CopyOnWriteArrayList because listener callbacks come from worker or main-looper threads
        // while the test thread reads the list.
        val events = CopyOnWriteArrayList<String>()
        val share = share(newSession("a.jpg"), events)
        // Log size before the upload; only entries after this index count, so only requests made
        // by this upload are checked.
        val requests = server.log.size

        assertTrue(share.startUpload())
        // Any failure event ends the wait. If none arrives, awaitUntil returns after 90 s and the
        // asserts below fail.
        awaitUntil { events.any { it.startsWith("failure") } }

        assertTrue(events.toString(), events.contains("state RUNNING"))
        assertTrue(events.toString(), events.contains("process READY_FOR_UPLOAD"))
        // The last failure event is taken, so extra failure reports before it do not change the
        // checked code.
        assertEquals("failure ${UploadSession.ERROR_CODE_6}", events.last { it.startsWith("failure") })
        assertTrue(events.toString(), events.contains("state FAILED"))
        // No PUT reached the server after the upload started, so no file was sent before the
        // failure.
        assertEquals(emptyList<String>(), server.log.drop(requests).filter { it.startsWith("PUT ") })

        // an upload that waits for an unmetered network is cancelled; once the device is on Wi-Fi
        // its worker runs and stops at the cancel
        val cancelEvents = CopyOnWriteArrayList<String>()
        val cancelled = share(newSession("b.jpg"), cancelEvents, unmetered = true)
        // cancelUpload follows startUpload with no wait between, so the cancel happens while the
        // work is still waiting for an unmetered network.
        cancelled.startUpload()
        cancelled.cancelUpload()
        // Waits until UploadManager lists a state for one of its enqueued ids, so the work exists
        // before the network changes.
        awaitUntil { UploadManager.statesList.any { it.id.toString() in UploadManager.enqueuedIds } }
        // The switch to Wi-Fi is reported twice: as legacy NetworkInfo here, and through
        // NOT_METERED on the capabilities, which every registered network callback is then given
        // by hand.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities) }
        awaitUntil { cancelEvents.contains("state CANCELLED") }

        assertTrue(cancelEvents.toString(), cancelEvents.contains("state CANCELLED"))
        // Unlike the first upload, the cancelled one reports no failure code.
        assertFalse(cancelEvents.toString(), cancelEvents.any { it.startsWith("failure") })
    }

    @Test
    fun aListenerAddedToAShareHearsItsUpload() {
        val added = CopyOnWriteArrayList<String>()
        val share = share(newSession("a.jpg"), mutableListOf())
        // Added after build, apart from the builder's listener. The exact one-item assert below
        // shows this listener hears the failure exactly once.
        share.addUploadListener(object : UploadListenerAdapter() {
            override fun onFailure(errorCode: Int, reason: String) { added += "failure $errorCode" }
        })

        assertTrue(share.startUpload())
        awaitUntil { added.isNotEmpty() }

        assertEquals(listOf("failure ${UploadSession.ERROR_CODE_6}"), added)
    }

    @Test
    fun isSessionEmptyBlockingKeepsTheSession() {
        val dir = newSession("a.jpg")

        // A session holding one tag photo is not empty, and the check leaves the photo file in
        // place.
        assertFalse(SessionHelper.isSessionEmptyBlocking(dir))
        assertTrue(File(dir, "a.jpg").exists())
    }

    @Test
    fun statusQueriesAnswerFromTheSessionDatabase() = runBlocking {
        val dir = newSession("a.jpg")
        // A new session with an unsent tag reads as dirty and not uploaded; both queries take only
        // the folder.
        assertTrue(SessionShare.isDirty(dir))
        assertFalse(SessionShare.isUploaded(dir))

        // use closes the session after markUploaded, before the static queries read the folder
        // again.
        Session.loadExisting(dir)!!.use { it.markUploaded() }
        assertFalse(SessionShare.isDirty(dir))
        assertTrue(SessionShare.isUploaded(dir))

        Session.loadExisting(dir)!!.use {
            assertFalse(SessionShare.hasPendingEntries(it))
            // Deleting a tag after the upload makes a pending entry again, and the folder reads as
            // dirty once more.
            it.deleteTag(it.getUnboundTags().single().tag)
            assertTrue(SessionShare.hasPendingEntries(it))
        }
        assertTrue(SessionShare.isDirty(dir))
    }

    @Test
    fun deleteRemoteSessionStopsAtTheRefusedLicence() {
        val dir = newSession("a.jpg")
        // A remote id is stored so the delete has a remote session to name; the last line checks
        // it survives.
        Session.loadExisting(dir)!!.use { it.setSessionId("remote-1") }
        val answers = CopyOnWriteArrayList<String>()
        val requests = server.log.size
        val listener = object : ActionListener {
            override fun onSuccess(fyuseId: String) { answers += "ok $fyuseId" }
            override fun onError(exception: FyuseShareException) { answers += "error ${exception.message}" }
        }

        // The call throws instead of answering through the listener: no answer is recorded, no
        // delete request is logged, and the session keeps its remote id.
        assertThrows(AuthenticationException::class.java) { SessionShareUtil.deleteRemoteSession(dir, listener) }

        assertEquals(emptyList<String>(), answers)
        assertEquals(emptyList<String>(), server.log.drop(requests).filter { it.startsWith("POST delete") })
        Session.loadExisting(dir)!!.use { assertEquals("remote-1", it.getSessionId()) }
    }

    @Test
    fun batchUploadRunsTheSessionsOneAfterTheOther() {
        val errors = CopyOnWriteArrayList<String>()
        // Successes and errors go into one list, so the order of completion can be asserted.
        // Progress updates are ignored.
        val callback = object : ProgressesCallback2 {
            override fun onProgress(path: String, progress: Int) {}
            override fun onSuccess(path: String, fyuseId: String?, sessionID: String?) { errors += "success $path" }
            override fun onError(path: String, errorCode: Int, error: String?) { errors += "$path $errorCode" }
        }
        // Registered on SessionShare before the batch and removed after it, so it hears only this
        // test's two sessions.
        SessionShare.registerProgressesListener(callback)
        val first = newSession("a.jpg")
        val second = newSession("b.jpg")

        // Both shares go in one list. The exact-order assert below shows that first reports before
        // second.
        assertTrue(SessionShare.batchUpload(listOf(share(first, mutableListOf()), share(second, mutableListOf()))))
        awaitUntil { errors.size >= 2 }
        SessionShare.unregisterProgressesListener(callback)

        // Each error line is the session folder path followed by the code, in the order the shares
        // were listed.
        assertEquals(listOf("$first ${UploadSession.ERROR_CODE_6}", "$second ${UploadSession.ERROR_CODE_6}"), errors)
    }

    /** A session folder with one unbound tag photo. */
    private fun newSession(photo: String): File = runBlocking {
        // use closes the session before its directory is returned, so share and loadExisting can
        // reopen the folder.
        Session.create(base, type = SessionType.CAR)!!.use {
            it.saveTagData(it.getUnboundCapture().id, TagWithData(Tag(file = file(it.directory, photo).name)))
            Thread.sleep(2) // the next session gets another folder name
            it.directory
        }
    }

    /**
     * Writes 64 bytes, 0 to 63, replacing any existing content, and returns the file so its name
     * can be used inline.
     */
    private fun file(dir: File, name: String) = File(dir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

    /**
     * Loads the session from its folder and builds a car share with one listener that turns state,
     * process-state and failure callbacks into strings in events.
     */
    private fun share(dir: File, events: MutableList<String>, unmetered: Boolean = false): SessionShare =
        CarSessionShare.Builder(Session.loadExisting(dir)!!).requireUnmeteredNetworkConnection(unmetered).withUploadListener(object : UploadListenerAdapter() {
            override fun onStateChanged(state: UploadState) { events += "state $state" }
            override fun onProcessStateChanged(processState: ProcessItem.ProcessState) { events += "process $processState" }
            override fun onFailure(errorCode: Int, reason: String) { events += "failure $errorCode" }
        }).build()

    private fun awaitUntil(condition: () -> Boolean) {
        // an upload session retries the licence check for about 20 s unless "never retry" was set
        // before its first use in this JVM
        val end = System.currentTimeMillis() + 90_000
        // Polls every 20 ms and idles the main looper each round, so callbacks posted there run.
        // After 90 s it stops without failing and leaves the verdict to the caller's asserts.
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One last idle runs callbacks posted after the final check.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
