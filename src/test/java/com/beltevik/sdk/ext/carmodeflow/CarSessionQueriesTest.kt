/*
 * Builds a car session on disk with a cid and one static photo, closes it, then checks that
 * CarSession's static queries read all of it back from the folder. Because the session is closed
 * before any assertion, each query answers from the files left on disk and not from the open
 * Session object.
 */
package com.beltevik.sdk.ext.carmodeflow

import android.graphics.Bitmap
import com.beltevik.sdk.ext.carmodeflow.internal.model.toStaticPhotoConfig
import com.beltevik.sdk.ext.carmodeflow.internal.model.toTagWithData
import com.beltevik.sdk.ext.carmodeflow.model.StaticPhoto
import com.beltevik.sdk.ext.sessionshare.session.Session
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Job 6: CarSession's static queries answer from a session folder. */
@RunWith(RobolectricTestRunner::class)
class CarSessionQueriesTest {

    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun queriesReadTheSessionFolder() {
        val session = Session.create(folder.newFolder("sessions"), type = SessionType.CAR)!!
        session.setCid("1HGCM82633A004352")
        // The static photo tag must exist before updateStaticImage, which finds it through
        // getStaticPhotoTags().single(); both run blocking so the order holds.
        runBlocking { session.configureStaticPhotos(listOf(StaticPhoto.EXTERIOR_FRONT_LEFT.toStaticPhotoConfig().toTagWithData())) }
        val photo = File(session.directory, "sp_1.jpg")
        // A real 64 by 48 JPEG is written so the thumbnail query later has an image with a width
        // to check.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking { session.updateStaticImage(session.getStaticPhotoTags().single(), photo.name) }
        // The directory is kept before close so the queries look at the same folder once the
        // session is shut.
        val dir = session.directory
        session.close()

        assertTrue(CarSession.isSession(dir))
        // A fresh empty folder is the negative case for isSession.
        assertFalse(CarSession.isSession(folder.newFolder("empty")))
        assertEquals("1HGCM82633A004352", CarSession.getCid(dir))
        assertEquals("1HGCM82633A004352", CarSession.getSession(dir)!!.cid)
        assertEquals(photo, CarSession.getPreviewThumbFile(dir))
        assertEquals(64, CarSession.getPreviewThumb(dir)!!.width) // a photo session's thumbnail is its photo
        // getStaticTags yields pairs whose second element is the photo file.
        assertEquals(listOf(photo), CarSession.getStaticTags(dir).map { it.second })
        assertTrue(CarSession.getTags(dir).isEmpty())
        assertTrue(CarSession.isFreestyleCapture(dir))
    }
}
