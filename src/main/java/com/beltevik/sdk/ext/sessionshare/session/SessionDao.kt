/*
 * Stores one session's data in Room: a SessionInfo row with id 'session' and its SessionMeta,
 * captures, and tags with their trackers and meta rows. Composite inserts write the parent row
 * first and then copy each child with the parent's key. Deletion is usually soft: rows get deleted
 * = true and a fresh updated time, and deleteAllDeleted purges them later. A row counts as dirty
 * when its updated is later than SessionInfo.uploaded, which is treated as 0 when null. Upload
 * results are stored back as URLs matched by file name.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionWithData
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData
import com.beltevik.sdk.ext.sessionshare.tags.tagName
import java.io.File
import proguard.KeepLib

@Dao
@KeepLib
interface SessionDao {

    companion object {
        private val TAG = SessionDao::class.java.simpleName
    }

    // POJOs
    @Transaction
    @Query("SELECT * FROM SessionInfo WHERE id = 'session'")
    suspend fun getSessionInfo(): SessionWithData?

    @Transaction
    @Query("SELECT * FROM SessionInfo WHERE id = 'session'")
    suspend fun secureGetSessionInfo(): SessionWithData

    @Transaction
    @Query("SELECT * FROM Capture WHERE deleted = 0")
    suspend fun getAllCaptures(): List<Capture>

    /**
     * If several undeleted captures share the type, only one of them is returned.
     */
    @Query("SELECT * FROM Capture WHERE type = :type AND deleted = 0")
    suspend fun getCaptureByType(type: String): Capture?

    @Transaction
    @Query("SELECT * FROM SessionMeta")
    suspend fun getSessionMeta(): List<SessionMeta>

    /**
     * Returns soft-deleted tags that deleteAllDeleted has not yet purged.
     */
    @Query("SELECT * FROM Tag WHERE parentKey = :parentKey AND deleted = 1")
    suspend fun getDeletedTags(parentKey: Long): List<Tag>

    @Transaction
    @Query("SELECT * FROM Tag")
    suspend fun getAllTags(): List<TagWithData>

    /**
     * Matches every tag, including soft-deleted ones and tags under any parent.
     */
    @Transaction
    @Query("SELECT * FROM Tag WHERE name = :name")
    suspend fun getTagByName(name: String): TagWithData?

    @Query("SELECT * FROM Tag WHERE deleted = 0 AND created != -1 AND updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)")
    suspend fun getAllDirtyTags(): List<Tag>

    /**
     * Skips soft-deleted tags and tags pending creation (-1). A null uploaded compares as 0, so
     * before any upload every tag with a positive updated time is dirty.
     */
    @Transaction
    @Query("SELECT * FROM Tag WHERE parentKey = :parentKey AND deleted = 0 AND created != -1 AND updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)")
    suspend fun getDirtyTags(parentKey: Long): List<TagWithData>

    // QUERIES
    @Query("SELECT count(updated) FROM (SELECT updated FROM Capture UNION ALL SELECT updated FROM Tag) WHERE updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)")
    suspend fun isDirty(): Int

    /**
     * Includes soft-deleted rows, so a soft delete still moves this forward; null only when both
     * tables are empty.
     */
    @Query("SELECT updated FROM (SELECT updated FROM Capture UNION ALL SELECT updated FROM Tag) ORDER BY updated DESC LIMIT 1")
    suspend fun lastUpdate(): Long?

    @Query("SELECT file FROM (SELECT file FROM Capture UNION ALL SELECT file FROM Tag UNION ALL SELECT mediaFile FROM Tag) WHERE file IS NOT NULL")
    suspend fun getAllFiles(): List<String>

    // INSERT
    @Insert
    suspend fun insert(sessionInfo: SessionInfo)
    /**
     * The returned row id is what callers use as a parentKey.
     */
    @Insert
    suspend fun insert(capture: Capture): Long
    @Insert
    suspend fun insert(tag: Tag): Long
    @Insert
    suspend fun insertTagMeta(metaData: List<TagMeta>)
    @Insert
    suspend fun insertTagTracker(tagTracker: List<TagTracker>)
    @Insert
    suspend fun insertSessionMeta(metaData: List<SessionMeta>)

    // UPDATE
    @Update
    suspend fun update(sessionInfo: SessionInfo)
    @Update
    suspend fun update(capture: Capture)
    @Update
    suspend fun update(tag: Tag)

    // DELETE
    @Delete
    suspend fun delete(capture: Capture)
    @Delete
    suspend fun delete(tag: Tag)

    // CUSTOM
    @Transaction
    suspend fun insert(sessionWithData: SessionWithData) {
        // The session row is written before the meta rows that point at it through parentKey.
        insert(sessionWithData.sessionInfo)

        // provide session id for all session meta data
        val metaData = sessionWithData.metaData.map {
            it.copy(
                parentKey = sessionWithData.sessionInfo.id
            )
        }
        insertSessionMeta(metaData)
    }

    @Transaction
    suspend fun insert(tagWithData: TagWithData) {
        // The row id returned here, not tagWithData.tag.id, becomes the parentKey of every tracker
        // and meta row.
        val tagId = insert(tagWithData.tag)

        // link trackers and meta data to the inserted tag
        val trackers = tagWithData.tagTrackers.map {
            it.copy(
                parentKey = tagId
            )
        }
        insertTagTracker(trackers)

        val metaData = tagWithData.metaData.map {
            it.copy(
                parentKey = tagId
            )
        }
        insertTagMeta(metaData)
    }

    @Transaction
    suspend fun insert(tagsWithData: List<TagWithData>) {
        // Each tag goes through the composite insert, and the outer transaction rolls back the
        // whole list if one insert fails.
        for (tagWithData in tagsWithData) {
            insert(tagWithData)
        }
    }

    @Transaction
    suspend fun deleteAllDeleted() {
        // Permanently removes soft-deleted rows, so getDeletedTags returns nothing for them
        // afterwards.
        deleteDeletedCaptures()
        deleteDeletedTags()
    }

    @Query("DELETE FROM Capture WHERE deleted = 1")
    suspend fun deleteDeletedCaptures()

    @Query("DELETE FROM Tag WHERE deleted = 1")
    suspend fun deleteDeletedTags()

    @Transaction
    suspend fun deleteStaticPhoto(staticPhoto: TagWithData, fully: Boolean = false) {
        // fully keeps the row but resets it to pending creation: no file, created -1 and not
        // deleted, so the dirty-tag queries skip it. Otherwise the row is soft-deleted with its
        // file cleared.
        if (fully) {
            update(staticPhoto.tag.copy(
                file = null,
                created = -1,
                updated = System.currentTimeMillis(),
                deleted = false
            ))
        } else {
            update(staticPhoto.tag.copy(
                file = null,
                updated = System.currentTimeMillis(),
                deleted = true
            ))
        }
    }

    @Transaction
    suspend fun deleteCapture(capture: Capture, fully: Boolean = false, updated: Long = System.currentTimeMillis()) {
        // fully removes the row at once. Otherwise it is soft-deleted, and its new updated time
        // makes isDirty count it until uploaded passes it.
        if (fully) {
            delete(capture)
        } else {
            update(capture.copy(
                updated = updated,
                deleted = true
            ))
        }
    }

    @Transaction
    suspend fun deleteTag(tag: Tag, fully: Boolean = false, updated: Long = System.currentTimeMillis()) {
        // Works the same way as deleteCapture, but for a tag row.
        if (fully) {
            delete(tag)
        } else {
            update(
                tag.copy(
                    updated = updated,
                    deleted = true
                )
            )
        }
    }

    /**
     * Updates every capture with that file name and leaves updated unchanged.
     */
    @Query("UPDATE Capture SET url = :url WHERE file = :file")
    suspend fun updateCaptureUrl(file: String, url: String)

    @Transaction
    suspend fun updateAttachmentUrl(file: File, url: String) {
        // Only the bare name is matched, so /a/photo.jpg and /b/photo.jpg both update rows stored
        // as "photo.jpg".
        val fileName = file.name
        updateCaptureUrl(fileName, url)
        updateTagUrl(fileName, url)
        updateTagMediaUrl(fileName, url)
    }

    /**
     * Unlike the capture update, this sets updated to now, so the tag is dirty again until
     * uploaded moves past it.
     */
    @Query("UPDATE Tag SET url = :url, updated = :updated WHERE file = :file")
    suspend fun updateTagUrl(file: String, url: String, updated: Long = System.currentTimeMillis())

    /**
     * mediaUrl is cleared only on tags whose file is not null.
     */
    @Query("UPDATE Tag SET url = null, mediaUrl = null WHERE file IS NOT NULL")
    suspend fun resetTagUrl()

    /**
     * With uploaded null, every row with a positive updated time counts as dirty again.
     */
    @Query("UPDATE SessionInfo SET uploaded = null, sessionId = null, fyuseId = null")
    suspend fun resetUploadedInfo()

    @Transaction
    suspend fun resetUploadState() {
        // Both resets run in one transaction, so tag URLs and the upload info are cleared together
        // or not at all.
        resetTagUrl()
        resetUploadedInfo()
    }

    @Query("UPDATE Tag SET mediaUrl = :mediaUrl, updated = :updated WHERE mediaFile = :mediaFile")
    suspend fun updateTagMediaUrl(mediaFile: String, mediaUrl: String, updated: Long = System.currentTimeMillis())

    /**
     * Also clears the deleted flag, which revives a soft-deleted tag; created is kept.
     */
    @Query("UPDATE Tag SET file = :file, updated = :updated, deleted = 0 WHERE id = :id")
    suspend fun updateTagFile(id: Long, file: String, updated: Long = System.currentTimeMillis())

    /**
     * Setting created also clears a pending-creation marker of -1.
     */
    @Query("UPDATE Tag SET file = :file, created = :created, updated = :updated, deleted = 0 WHERE id = :id")
    suspend fun updateTagFileAndCreation(id: Long, file: String, created: Long = System.currentTimeMillis(), updated: Long = System.currentTimeMillis())

    /**
     * A row whose key conflicts with an existing row replaces it; the overload below relies on
     * this to change stored values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateSessionMetaData(meta: List<SessionMeta>)

    @Transaction
    suspend fun updateSessionMetaData(sessionInfo: SessionInfo, map: Map<String, String?>, updated: Long = System.currentTimeMillis()): List<SessionMeta> {
        // If two stored rows share a key, the later one wins the map entry.
        val metaData = getSessionMeta().associateBy { it.key }
        // Example: stored {color: red} and map {color: red, size: L} write only a new size row.
        // Keys missing from the map are never removed.
        val filteredParameters = map.mapNotNull { entry ->
            val key = entry.key
            val value = entry.value
            val data = metaData[key]
            if (data == null) {
                // existing key not found so just add the parameter
                SessionMeta(
                    key = key,
                    value = value
                )
            } else {
                // existing key found so replace, if value has changed
                if (data.value != value) {
                    // The copy keeps the stored row's identity, so the REPLACE insert overwrites
                    // that row.
                    data.copy(value = value)
                } else {
                    // value is unchanged. just return null to mark for filtering
                    null
                }
            }
        }

        // add data
        updateSessionMetaData(filteredParameters)

        // touch the session info update time
        update(sessionInfo.copy(updated = updated))

        // return updated session data
        return getSessionMeta()
    }

    @Transaction
    suspend fun createOrUpdateTag(parentKey: Long, tagWithData: TagWithData, created: Long = System.currentTimeMillis(), updated: Long = System.currentTimeMillis(), associateNewId: Boolean = false) {
        var tagCreation = created

        // keep the tag's own creation time unless it is pending creation (-1)
        if (tagWithData.tag.created != -1L) {
            // Example: tag.created 500 with created 900 gives 500; tag.created -1 with created 900
            // gives 900; with created -1 the tag stays pending.
            tagCreation = tagWithData.tag.created
        }

        // handle creation of the tag and its dependencies
        if (tagWithData.tag.id == 0L) {
            // insert did not have an existing tag

            // update data to latest update version
            val updatedTag = tagWithData.copy(
                tag = tagWithData.tag.copy(
                    id = 0,
                    parentKey = parentKey,
                    created = tagCreation,
                    updated = updated
                )
            )

            // Only this path applies the parentKey argument.
            insert(updatedTag)

        } else {
            // update meant an already existing tag

            // delete existing tag
            delete(tagWithData.tag)

            // The old row is deleted and re-inserted with the tag's own parentKey. associateNewId
            // sends id 0, so the row and its children get a new id.
            val updatedTag = tagWithData.copy(
                tag = tagWithData.tag.copy(
                    id = if(associateNewId) { 0 } else {
                        tagWithData.tag.id
                    },
                    created = tagCreation,
                    updated = updated
                )
            )

            insert(updatedTag)
        }
    }

    // upsert tag by name -> will update file if a tag with name is existing or create a new tag. Good for replacing file for one name.
    @Transaction
    suspend fun updateStaticImage(parentKey: Long, staticPhoto: TagWithData, fileName: String) {
        // try get existing image from tag table
        val name = staticPhoto.tagName
        // The lookup is by name alone, so a soft-deleted tag or one under another parent is reused
        // rather than duplicated.
        var existingTag = getTagByName(name)
        if(existingTag == null) {
            // not existing? we create a new tag
            val data = staticPhoto.copy(
                tag = staticPhoto.tag.copy(
                    file = fileName
                )
            )
            val tagWithData = data

            // The default created time of now applies only when the photo's own created is -1.
            createOrUpdateTag(
                parentKey = parentKey,
                tagWithData = tagWithData
            )
        } else {

            // a tag pending creation (-1) also gets a new creation time
            if(existingTag.tag.created == -1L) {
                // The pending tag gets a real creation time, the file and deleted = false.
                updateTagFileAndCreation(
                    id = existingTag.tag.id,
                    file = fileName
                )
            } else {
                // Keeps the existing creation time and revives a soft-deleted tag.
                updateTagFile(
                    id = existingTag.tag.id,
                    file = fileName
                )
            }
        }
    }

    // replace tag by name -> updates the tag data but keeps file, parent and timestamps of an existing tag with that name
    @Transaction
    suspend fun createStaticImageConfig(parentKey: Long, staticPhoto: TagWithData) {
        // try get existing image from tag table
        val name = staticPhoto.tagName
        var existingTag = getTagByName(name)
        // created = -1 keeps a new config pending unless the photo carries its own creation time,
        // so the dirty queries skip it until a file arrives.
        if(existingTag == null) {
            // not existing? we create a new tag
            createOrUpdateTag(
                parentKey = parentKey,
                tagWithData = staticPhoto,
                created = -1L
            )
        } else {

            // The updated value copied here is replaced by the current time inside
            // createOrUpdateTag.
            val data = staticPhoto.copy(
                tag = staticPhoto.tag.copy(
                    id = existingTag.tag.id,
                    parentKey = existingTag.tag.parentKey,
                    file = existingTag.tag.file,
                    created = existingTag.tag.created,
                    updated = existingTag.tag.updated
                )
            )

            // The existing id is non-zero, so this takes the delete-and-reinsert path under a new
            // id. The tag keeps the existing parent, and the parentKey argument has no effect
            // here.
            createOrUpdateTag(
                parentKey = parentKey,
                tagWithData = data,
                created = -1L,
                associateNewId = true
            )
        }
    }
}
