/*
 * Declares the Room database for session storage, with seven entity tables at schema version 2 and
 * two type converters. MIGRATION_1_2 moves StaticPhoto rows into Tag under one newly inserted
 * Capture row, then drops the StaticPhoto and StaticPhotoMeta tables.
 */
package com.beltevik.sdk.ext.sessionshare.session

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.beltevik.sdk.ext.sessionshare.converters.CaptureTypeConverter
import com.beltevik.sdk.ext.sessionshare.converters.SessionTypeConverter
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture
import com.beltevik.sdk.ext.sessionshare.session.entities.CaptureMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker
import kotlin.jvm.JvmField
import proguard.KeepLib

@Database(
    entities = [Capture::class, SessionMeta::class, CaptureMeta::class, TagMeta::class, SessionInfo::class, Tag::class, TagTracker::class],
    version = 2
)
@TypeConverters(CaptureTypeConverter::class, SessionTypeConverter::class)
@KeepLib
internal abstract class SessionDatabase : RoomDatabase() {
    // SessionDatabase_Impl overrides the JVM name this internal function had in the SDK's own module
    @Suppress("INAPPLICABLE_JVM_NAME")
    @JvmName("sessionDao\$fyusesdk_ext_session_share_release")
    internal abstract fun sessionDao(): SessionDao

    companion object {
        /**
         * JvmField makes the migration a plain static field on SessionDatabase for Java callers.
         */
        @JvmField
        val MIGRATION_1_2: Migration = object: Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // This must run first, because the Tag copy below finds its parentKey by selecting
                // this STATIC_PHOTO capture.
                database.execSQL("INSERT INTO Capture (type, created, updated, deleted) VALUES (\"STATIC_PHOTO\", \"${System.currentTimeMillis()}\", \"${System.currentTimeMillis()}\", \"0\")")
                // Columns match by position: StaticPhoto's id, name and category fill Tag's name,
                // description and category, and type is the constant 1.
                database.execSQL("INSERT INTO Tag (parentKey, name, description, category, type, file, url, created, updated, deleted) SELECT (select id FROM Capture where type = \"STATIC_PHOTO\") as parentKey, id, name, category, \"1\", file, url, created, updated, deleted FROM StaticPhoto")
                database.execSQL("DROP TABLE StaticPhoto")
                database.execSQL("DROP TABLE StaticPhotoMeta")
                // The index is built after the copy, so duplicate file values among the copied
                // rows make this statement fail.
                database.execSQL("CREATE UNIQUE INDEX index_Tag_file ON Tag (file)")
            }
        }
    }
}
