/*
 * Tests the Room session DAO against a real database file in one ordered pass. A session with
 * metadata, a static-photo capture and a tag with a tracker and metadata are inserted, then read
 * back, updated in place, soft-deleted and purged.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.room.Room
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionType
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionWithData
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The session database through the first commit's SessionDatabase_Impl and SessionDaoImpl.
 */
@RunWith(RobolectricTestRunner::class)
class SessionDaoTest {
    @Test
    fun tagsWithTheirDataAreStoredMarkedDirtySoftDeletedAndPurged() = runBlocking {
        // A unique temp path, deleted right away so Room creates the database there itself.
        val file = File.createTempFile("session", ".db").apply { delete() }
        val db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), SessionDatabase::class.java, file.absolutePath)
            .addMigrations(SessionDatabase.MIGRATION_1_2).build()
        val dao = db.sessionDao()
        dao.insert(SessionWithData(SessionInfo(type = SessionType.CAR), listOf(SessionMeta(key = "a", value = "1"))))
        // insert returns the capture's key, which the tag uses as its parentKey.
        val capture = dao.insert(Capture(type = CaptureType.STATIC_PHOTO))
        dao.insert(TagWithData(Tag(parentKey = capture, name = "front", file = "f.jpg"), listOf(TagTracker(1f, 2f, 3f)), listOf(TagMeta("k", "v"))))

        val tags = dao.getAllTags()
        assertEquals("v", tags.single().metaData.single().value)
        assertEquals(2f, tags.single().tagTrackers.single().x)
        assertEquals("front", dao.getTagByName("front")!!.tag.name)
        // Only a static-photo capture exists, so the lookup by another type gives null.
        assertNull(dao.getCaptureByType("INTERIOR"))
        assertTrue(dao.isDirty() > 0)

        // Matched by file name alone: any/f.jpg reaches the tag stored as f.jpg, whatever the
        // folder part.
        dao.updateAttachmentUrl(File("any/f.jpg"), "http://u")
        assertEquals("http://u", dao.getAllTags().single().tag.url)
        // Metadata is replaced by the map: a goes from 1 to 2, and b is added with 3.
        dao.updateSessionMetaData(dao.getSessionInfo()!!.sessionInfo, mapOf("a" to "2", "b" to "3"))
        assertEquals(mapOf("a" to "2", "b" to "3"), dao.getSessionMeta().associate { it.key to it.value })

        // deleteTag keeps the row as a deleted entry under its capture, so getDeletedTags finds
        // one. deleteAllDeleted then removes it, leaving getAllTags empty.
        dao.deleteTag(tags.single().tag)
        assertEquals(1, dao.getDeletedTags(capture).size)
        dao.deleteAllDeleted()
        assertEquals(0, dao.getAllTags().size)
        db.close()
    }
}
