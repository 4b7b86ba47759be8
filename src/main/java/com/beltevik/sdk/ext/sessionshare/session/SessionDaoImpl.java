/*
 * Turns each SessionDao call into SQL on the session database and reads cursors back into
 * SessionInfo, Capture, Tag and their metadata and tracker rows. Writes use adapters or shared
 * statements built once in the constructor, each inside its own transaction. Queries that return
 * rows with children read the parent cursor twice: first to collect keys, then to attach the lists
 * that the __fetchRelationship helpers fill. Rows flagged deleted stay in the tables until a
 * DELETE such as deleteDeletedCaptures removes them. The dirty queries compare each row's updated
 * time with the session's uploaded time.
 */
package com.beltevik.sdk.ext.sessionshare.session;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.beltevik.sdk.ext.sessionshare.converters.CaptureTypeConverter;
import com.beltevik.sdk.ext.sessionshare.converters.SessionTypeConverter;
import com.beltevik.sdk.ext.sessionshare.session.entities.Capture;
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo;
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta;
import com.beltevik.sdk.ext.sessionshare.session.entities.SessionWithData;
import com.beltevik.sdk.ext.sessionshare.session.entities.Tag;
import com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta;
import com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker;
import com.beltevik.sdk.ext.sessionshare.session.entities.TagWithData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Implementation of {@link SessionDao} that SessionDatabase_Impl creates, in the form Room 2.3.0
 * generates for a Kotlin DAO: every suspend method runs through CoroutinesRoom, and the @Transaction
 * methods with a body run that body inside RoomDatabaseKt.withTransaction.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SessionDaoImpl implements SessionDao {
  // Every statement, query and transaction below runs on this database.
  private final RoomDatabase __db;

  // Insertion adapters compile their INSERT once and bind one entity per row through bind.
  private final EntityInsertionAdapter<SessionInfo> __insertionAdapterOfSessionInfo;

  // Turns SessionType into the text stored in the type column and back; one instance serves both
  // binding and reading.
  private final SessionTypeConverter __sessionTypeConverter = new SessionTypeConverter();

  private final EntityInsertionAdapter<Capture> __insertionAdapterOfCapture;

  // Does the same for CaptureType in the Capture table's type column.
  private final CaptureTypeConverter __captureTypeConverter = new CaptureTypeConverter();

  private final EntityInsertionAdapter<Tag> __insertionAdapterOfTag;

  private final EntityInsertionAdapter<TagMeta> __insertionAdapterOfTagMeta;

  private final EntityInsertionAdapter<TagTracker> __insertionAdapterOfTagTracker;

  // Used by insertSessionMeta: OR ABORT makes a row that clashes with a unique key fail the insert
  // and roll back its transaction.
  private final EntityInsertionAdapter<SessionMeta> __insertionAdapterOfSessionMeta;

  // Used by updateSessionMetaData(List): OR REPLACE deletes a clashing row before inserting, so
  // writing an existing key overwrites its value.
  private final EntityInsertionAdapter<SessionMeta> __insertionAdapterOfSessionMeta_1;

  // Deletion adapters match on id alone; every other field of the entity is ignored.
  private final EntityDeletionOrUpdateAdapter<Capture> __deletionAdapterOfCapture;

  private final EntityDeletionOrUpdateAdapter<Tag> __deletionAdapterOfTag;

  // Update adapters rewrite every column, id included, of the row whose id matches the entity's
  // id.
  private final EntityDeletionOrUpdateAdapter<SessionInfo> __updateAdapterOfSessionInfo;

  private final EntityDeletionOrUpdateAdapter<Capture> __updateAdapterOfCapture;

  private final EntityDeletionOrUpdateAdapter<Tag> __updateAdapterOfTag;

  // Shared statements are compiled once and borrowed per call through acquire and release in
  // __execute.
  private final SharedSQLiteStatement __preparedStmtOfDeleteDeletedCaptures;

  private final SharedSQLiteStatement __preparedStmtOfDeleteDeletedTags;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCaptureUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTagUrl;

  private final SharedSQLiteStatement __preparedStmtOfResetTagUrl;

  private final SharedSQLiteStatement __preparedStmtOfResetUploadedInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTagMediaUrl;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTagFile;

  private final SharedSQLiteStatement __preparedStmtOfUpdateTagFileAndCreation;

  public SessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSessionInfo = new EntityInsertionAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // SessionInfo's id is a string bound as given, so the caller has to supply it.
        return "INSERT OR ABORT INTO `SessionInfo` (`id`,`cid`,`sessionId`,`fyuseId`,`type`,`created`,`updated`,`uploaded`,`converted`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        __bindSessionInfo(stmt, value);
      }
    };
    this.__insertionAdapterOfCapture = new EntityInsertionAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, leaving the database to choose the key; a
        // Capture built with id 0 is stored under a new id, while any other id is kept as given.
        return "INSERT OR ABORT INTO `Capture` (`id`,`type`,`file`,`url`,`name`,`description`,`category`,`created`,`updated`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        __bindCapture(stmt, value);
      }
    };
    this.__insertionAdapterOfTag = new EntityInsertionAdapter<Tag>(__db) {
      @Override
      public String createQuery() {
        // The same nullif rule applies to Tag; the 15 placeholders follow the order of __bindTag.
        return "INSERT OR ABORT INTO `Tag` (`id`,`parentKey`,`name`,`description`,`category`,`type`,`file`,`url`,`mediaFile`,`mediaUrl`,`captureSource`,`referenceFrame`,`created`,`updated`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        __bindTag(stmt, value);
      }
    };
    this.__insertionAdapterOfTagMeta = new EntityInsertionAdapter<TagMeta>(__db) {
      @Override
      public String createQuery() {
        // TagMeta has no id of its own; parentKey ties each row to a Tag id.
        return "INSERT OR ABORT INTO `TagMeta` (`parentKey`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TagMeta value) {
        // parentKey is a primitive long here, so it is always bound and never NULL.
        stmt.bindLong(1, value.getParentKey());
        if (value.getKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getValue());
        }
      }
    };
    this.__insertionAdapterOfTagTracker = new EntityInsertionAdapter<TagTracker>(__db) {
      @Override
      public String createQuery() {
        // Trackers get the same nullif rule, so id 0 makes a new row.
        return "INSERT OR ABORT INTO `TagTracker` (`id`,`parentKey`,`frame`,`x`,`y`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TagTracker value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getParentKey());
        // frame is optional: a null stays NULL, and any value is widened to double.
        if (value.getFrame() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindDouble(3, value.getFrame());
        }
        stmt.bindDouble(4, value.getX());
        stmt.bindDouble(5, value.getY());
      }
    };
    this.__insertionAdapterOfSessionMeta = new EntityInsertionAdapter<SessionMeta>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `SessionMeta` (`parentKey`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionMeta value) {
        __bindSessionMeta(stmt, value);
      }
    };
    this.__insertionAdapterOfSessionMeta_1 = new EntityInsertionAdapter<SessionMeta>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SessionMeta` (`parentKey`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionMeta value) {
        __bindSessionMeta(stmt, value);
      }
    };
    this.__deletionAdapterOfCapture = new EntityDeletionOrUpdateAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        // Deletes the one row with the entity's id; a Capture not in the table deletes nothing.
        return "DELETE FROM `Capture` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfTag = new EntityDeletionOrUpdateAdapter<Tag>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Tag` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSessionInfo = new EntityDeletionOrUpdateAdapter<SessionInfo>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 9 are the SET values bound by __bindSessionInfo, and 10 is the WHERE
        // id.
        return "UPDATE OR ABORT `SessionInfo` SET `id` = ?,`cid` = ?,`sessionId` = ?,`fyuseId` = ?,`type` = ?,`created` = ?,`updated` = ?,`uploaded` = ?,`converted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SessionInfo value) {
        __bindSessionInfo(stmt, value);
        // A null id binds NULL, and id = NULL is never true in SQL, so such an update changes no
        // row.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    this.__updateAdapterOfCapture = new EntityDeletionOrUpdateAdapter<Capture>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Capture` SET `id` = ?,`type` = ?,`file` = ?,`url` = ?,`name` = ?,`description` = ?,`category` = ?,`created` = ?,`updated` = ?,`deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Capture value) {
        __bindCapture(stmt, value);
        // The id is bound twice, at 1 as the new value and at 11 to find the row, so the update
        // keeps the row's id.
        stmt.bindLong(11, value.getId());
      }
    };
    this.__updateAdapterOfTag = new EntityDeletionOrUpdateAdapter<Tag>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Tag` SET `id` = ?,`parentKey` = ?,`name` = ?,`description` = ?,`category` = ?,`type` = ?,`file` = ?,`url` = ?,`mediaFile` = ?,`mediaUrl` = ?,`captureSource` = ?,`referenceFrame` = ?,`created` = ?,`updated` = ?,`deleted` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Tag value) {
        __bindTag(stmt, value);
        // The same holds for Tag, with the WHERE id at placeholder 16.
        stmt.bindLong(16, value.getId());
      }
    };
    this.__preparedStmtOfDeleteDeletedCaptures = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Purges the captures that earlier soft deletes marked as deleted.
        return "DELETE FROM Capture WHERE deleted = 1";
      }
    };
    this.__preparedStmtOfDeleteDeletedTags = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Tag WHERE deleted = 1";
      }
    };
    this.__preparedStmtOfUpdateCaptureUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by file path, so every capture row with that file gets the url.
        return "UPDATE Capture SET url = ? WHERE file = ?";
      }
    };
    this.__preparedStmtOfUpdateTagUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Also sets updated, so the tag counts as dirty again once that time is later than the
        // session's uploaded time.
        return "UPDATE Tag SET url = ?, updated = ? WHERE file = ?";
      }
    };
    this.__preparedStmtOfResetTagUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears both urls on every tag that has a file and leaves file-less tags as they are.
        return "UPDATE Tag SET url = null, mediaUrl = null WHERE file IS NOT NULL";
      }
    };
    this.__preparedStmtOfResetUploadedInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE: every SessionInfo row loses its upload time and both remote ids. The
        // dirty queries then read uploaded as 0, so any row updated after 0 becomes dirty.
        return "UPDATE SessionInfo SET uploaded = null, sessionId = null, fyuseId = null";
      }
    };
    this.__preparedStmtOfUpdateTagMediaUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The media url is matched by mediaFile, not by file.
        return "UPDATE Tag SET mediaUrl = ?, updated = ? WHERE mediaFile = ?";
      }
    };
    this.__preparedStmtOfUpdateTagFile = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Setting a file also clears deleted, so a soft-deleted tag comes back.
        return "UPDATE Tag SET file = ?, updated = ?, deleted = 0 WHERE id = ?";
      }
    };
    this.__preparedStmtOfUpdateTagFileAndCreation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like the statement above, but it also rewrites created.
        return "UPDATE Tag SET file = ?, created = ?, updated = ?, deleted = 0 WHERE id = ?";
      }
    };
  }

  // Binds placeholders 1 to 9 in column order; the insert and the update adapters both use it, so
  // the order must match both SQL texts.
  private void __bindSessionInfo(SupportSQLiteStatement stmt, SessionInfo value) {
    if (value.getId() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getId());
    }
    if (value.getCid() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getCid());
    }
    if (value.getSessionId() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getSessionId());
    }
    if (value.getFyuseId() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getFyuseId());
    }
    // A null converter result is stored as NULL.
    final String _tmp = __sessionTypeConverter.formatSessionType(value.getType());
    if (_tmp == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, _tmp);
    }
    stmt.bindLong(6, value.getCreated());
    stmt.bindLong(7, value.getUpdated());
    // A null uploaded is stored as NULL, which the dirty queries read as 0 through IFNULL.
    if (value.getUploaded() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, value.getUploaded());
    }
    // Booleans are stored as 1 or 0.
    final int _tmp_1 = value.getConverted() ? 1 : 0;
    stmt.bindLong(9, _tmp_1);
  }

  // Binds placeholders 1 to 10; on insert the id at 1 goes through nullif, and on update it is the
  // new id value.
  private void __bindCapture(SupportSQLiteStatement stmt, Capture value) {
    stmt.bindLong(1, value.getId());
    final String _tmp = __captureTypeConverter.formatCaptureType(value.getType());
    if (_tmp == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, _tmp);
    }
    if (value.getFile() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getFile());
    }
    if (value.getUrl() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getUrl());
    }
    if (value.getName() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getName());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getDescription());
    }
    if (value.getCategory() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getCategory());
    }
    stmt.bindLong(8, value.getCreated());
    stmt.bindLong(9, value.getUpdated());
    final int _tmp_1 = value.getDeleted() ? 1 : 0;
    stmt.bindLong(10, _tmp_1);
  }

  // Binds placeholders 1 to 15 for the Tag insert and update, in the same column order as
  // __tagColumnIndices.
  private void __bindTag(SupportSQLiteStatement stmt, Tag value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getParentKey());
    if (value.getName() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getName());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getDescription());
    }
    if (value.getCategory() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getCategory());
    }
    stmt.bindLong(6, value.getType());
    if (value.getFile() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getFile());
    }
    if (value.getUrl() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getUrl());
    }
    if (value.getMediaFile() == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindString(9, value.getMediaFile());
    }
    if (value.getMediaUrl() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.getMediaUrl());
    }
    if (value.getCaptureSource() == null) {
      stmt.bindNull(11);
    } else {
      stmt.bindString(11, value.getCaptureSource());
    }
    // referenceFrame is optional and is widened from float to double when present.
    if (value.getReferenceFrame() == null) {
      stmt.bindNull(12);
    } else {
      stmt.bindDouble(12, value.getReferenceFrame());
    }
    stmt.bindLong(13, value.getCreated());
    stmt.bindLong(14, value.getUpdated());
    // deleted is stored as 1 or 0, the values that the deleted = 0 and deleted = 1 filters test.
    final int _tmp = value.getDeleted() ? 1 : 0;
    stmt.bindLong(15, _tmp);
  }

  // SessionMeta's parentKey is a string, matching SessionInfo's text id, unlike TagMeta's long
  // key.
  private void __bindSessionMeta(SupportSQLiteStatement stmt, SessionMeta value) {
    if (value.getParentKey() == null) {
      stmt.bindNull(1);
    } else {
      stmt.bindString(1, value.getParentKey());
    }
    if (value.getKey() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getKey());
    }
    if (value.getValue() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getValue());
    }
  }

  // Inserts one SessionInfo in its own transaction; CoroutinesRoom, called with true, runs the
  // callable on the database's transaction executor and resumes the caller with its result.
  @Override
  public Object insert(final SessionInfo sessionInfo, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSessionInfo.insert(sessionInfo);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Hands back the rowid that insertAndReturnId reports for the new row.
  @Override
  public Object insert(final Capture capture, final Continuation<? super Long> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfCapture.insertAndReturnId(capture);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Works like the Capture insert, and the nullif rule gives an id of 0 a new key.
  @Override
  public Object insert(final Tag tag, final Continuation<? super Long> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfTag.insertAndReturnId(tag);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // All rows of the list go in one transaction, so one failing row leaves none of them inserted.
  @Override
  public Object insertTagMeta(final List<TagMeta> metaData, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTagMeta.insert(metaData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  @Override
  public Object insertTagTracker(final List<TagTracker> tagTracker, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfTagTracker.insert(tagTracker);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Uses the OR ABORT adapter; updateSessionMetaData(List) below is the overwriting variant.
  @Override
  public Object insertSessionMeta(final List<SessionMeta> metaData, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSessionMeta.insert(metaData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  @Override
  public Object updateSessionMetaData(final List<SessionMeta> meta, final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSessionMeta_1.insert(meta);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  // Deletes and updates share __handle, which runs the given adapter for one entity in its own
  // transaction.
  @Override
  public Object delete(final Capture capture, final Continuation<? super Unit> p1) {
    return __handle(__deletionAdapterOfCapture, capture, p1);
  }

  @Override
  public Object delete(final Tag tag, final Continuation<? super Unit> p1) {
    return __handle(__deletionAdapterOfTag, tag, p1);
  }

  @Override
  public Object update(final SessionInfo sessionInfo, final Continuation<? super Unit> p1) {
    return __handle(__updateAdapterOfSessionInfo, sessionInfo, p1);
  }

  @Override
  public Object update(final Capture capture, final Continuation<? super Unit> p1) {
    return __handle(__updateAdapterOfCapture, capture, p1);
  }

  @Override
  public Object update(final Tag tag, final Continuation<? super Unit> p1) {
    return __handle(__updateAdapterOfTag, tag, p1);
  }

  // adapter.handle binds the entity and runs the statement; the count of changed rows it returns
  // is dropped.
  private <T> Object __handle(final EntityDeletionOrUpdateAdapter<T> adapter, final T entity,
      final Continuation<? super Unit> p1) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          adapter.handle(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, p1);
  }

  /**
   * Runs a shared UPDATE/DELETE statement after binding its arguments in order (String, Long or
   * null).
   */
  private Object __execute(final SharedSQLiteStatement statement, final Continuation<? super Unit> p,
      final Object... args) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // acquire hands out the shared compiled statement, or a new one while the shared one is in
        // use elsewhere.
        final SupportSQLiteStatement _stmt = statement.acquire();
        int _argIndex = 1;
        // Binds args in order from placeholder 1: null as NULL, Long as an integer, and anything
        // else cast to String, so only those three kinds may be passed. updateTagUrl passing url,
        // 5L and a file binds 1 = url, 2 = 5, 3 = file.
        for (Object _arg : args) {
          if (_arg == null) {
            _stmt.bindNull(_argIndex);
          } else if (_arg instanceof Long) {
            _stmt.bindLong(_argIndex, (Long) _arg);
          } else {
            _stmt.bindString(_argIndex, (String) _arg);
          }
          _argIndex++;
        }
        // The bindings are made before the transaction opens; only the execution sits inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction in finally, so the shared statement is freed even when
          // the update throws.
          statement.release(_stmt);
        }
      }
    }, p);
  }

  @Override
  public Object deleteDeletedCaptures(final Continuation<? super Unit> p0) {
    return __execute(__preparedStmtOfDeleteDeletedCaptures, p0);
  }

  @Override
  public Object deleteDeletedTags(final Continuation<? super Unit> p0) {
    return __execute(__preparedStmtOfDeleteDeletedTags, p0);
  }

  @Override
  public Object updateCaptureUrl(final String file, final String url, final Continuation<? super Unit> p2) {
    // The arguments go in SQL order, url then file, which is the reverse of the method's
    // parameters.
    return __execute(__preparedStmtOfUpdateCaptureUrl, p2, url, file);
  }

  @Override
  public Object updateTagUrl(final String file, final String url, final long updated,
      final Continuation<? super Unit> p3) {
    // The SQL order is url, updated, file; updated is a long boxed to Long, so it is bound as an
    // integer.
    return __execute(__preparedStmtOfUpdateTagUrl, p3, url, updated, file);
  }

  @Override
  public Object resetTagUrl(final Continuation<? super Unit> p0) {
    return __execute(__preparedStmtOfResetTagUrl, p0);
  }

  @Override
  public Object resetUploadedInfo(final Continuation<? super Unit> p0) {
    return __execute(__preparedStmtOfResetUploadedInfo, p0);
  }

  @Override
  public Object updateTagMediaUrl(final String mediaFile, final String mediaUrl, final long updated,
      final Continuation<? super Unit> p3) {
    // The same order rule applies: mediaUrl, updated, then mediaFile for the WHERE.
    return __execute(__preparedStmtOfUpdateTagMediaUrl, p3, mediaUrl, updated, mediaFile);
  }

  @Override
  public Object updateTagFile(final long id, final String file, final long updated,
      final Continuation<? super Unit> p3) {
    // The id comes last because it is the WHERE value.
    return __execute(__preparedStmtOfUpdateTagFile, p3, file, updated, id);
  }

  @Override
  public Object updateTagFileAndCreation(final long id, final String file, final long created,
      final long updated, final Continuation<? super Unit> p4) {
    return __execute(__preparedStmtOfUpdateTagFileAndCreation, p4, file, created, updated, id);
  }

  // @Transaction methods with a body: the interface's body runs inside withTransaction

  @Override
  public Object insert(final SessionWithData sessionWithData, final Continuation<? super Unit> p1) {
    // Runs SessionDao's own body for this method inside withTransaction, so the DAO calls it makes
    // commit together, or roll back together when any of them throws. The other composite methods
    // below follow the same pattern.
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.insert(SessionDaoImpl.this, sessionWithData, __cont);
      }
    }, p1);
  }

  @Override
  public Object insert(final TagWithData tagWithData, final Continuation<? super Unit> p1) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.insert(SessionDaoImpl.this, tagWithData, __cont);
      }
    }, p1);
  }

  @Override
  public Object insert(final List<TagWithData> tagsWithData, final Continuation<? super Unit> p1) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.insert(SessionDaoImpl.this, tagsWithData, __cont);
      }
    }, p1);
  }

  @Override
  public Object deleteAllDeleted(final Continuation<? super Unit> p0) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.deleteAllDeleted(SessionDaoImpl.this, __cont);
      }
    }, p0);
  }

  // fully and updated are passed unchanged to the interface body; deleteCapture and deleteTag
  // below do the same.
  @Override
  public Object deleteStaticPhoto(final TagWithData staticPhoto, final boolean fully,
      final Continuation<? super Unit> p2) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.deleteStaticPhoto(SessionDaoImpl.this, staticPhoto, fully, __cont);
      }
    }, p2);
  }

  @Override
  public Object deleteCapture(final Capture capture, final boolean fully, final long updated,
      final Continuation<? super Unit> p3) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.deleteCapture(SessionDaoImpl.this, capture, fully, updated, __cont);
      }
    }, p3);
  }

  @Override
  public Object deleteTag(final Tag tag, final boolean fully, final long updated,
      final Continuation<? super Unit> p3) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.deleteTag(SessionDaoImpl.this, tag, fully, updated, __cont);
      }
    }, p3);
  }

  @Override
  public Object updateAttachmentUrl(final File file, final String url, final Continuation<? super Unit> p2) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.updateAttachmentUrl(SessionDaoImpl.this, file, url, __cont);
      }
    }, p2);
  }

  @Override
  public Object resetUploadState(final Continuation<? super Unit> p0) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.resetUploadState(SessionDaoImpl.this, __cont);
      }
    }, p0);
  }

  // Resumes the caller with the SessionMeta list that the interface body returns.
  @Override
  public Object updateSessionMetaData(final SessionInfo sessionInfo, final Map<String, String> map,
      final long updated, final Continuation<? super List<SessionMeta>> p3) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super List<SessionMeta>>, Object>() {
      @Override
      public Object invoke(Continuation<? super List<SessionMeta>> __cont) {
        return SessionDao.DefaultImpls.updateSessionMetaData(SessionDaoImpl.this, sessionInfo, map, updated, __cont);
      }
    }, p3);
  }

  @Override
  public Object createOrUpdateTag(final long parentKey, final TagWithData tagWithData, final long created,
      final long updated, final boolean associateNewId, final Continuation<? super Unit> p5) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.createOrUpdateTag(SessionDaoImpl.this, parentKey, tagWithData, created, updated, associateNewId, __cont);
      }
    }, p5);
  }

  @Override
  public Object updateStaticImage(final long parentKey, final TagWithData staticPhoto, final String fileName,
      final Continuation<? super Unit> p3) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.updateStaticImage(SessionDaoImpl.this, parentKey, staticPhoto, fileName, __cont);
      }
    }, p3);
  }

  @Override
  public Object createStaticImageConfig(final long parentKey, final TagWithData staticPhoto,
      final Continuation<? super Unit> p2) {
    return RoomDatabaseKt.withTransaction(__db, new Function1<Continuation<? super Unit>, Object>() {
      @Override
      public Object invoke(Continuation<? super Unit> __cont) {
        return SessionDao.DefaultImpls.createStaticImageConfig(SessionDaoImpl.this, parentKey, staticPhoto, __cont);
      }
    }, p2);
  }

  // Queries

  @Override
  public Object getSessionInfo(final Continuation<? super SessionWithData> p0) {
    // getSessionInfo and secureGetSessionInfo run the same query.
    return __querySessionWithData(p0);
  }

  @Override
  public Object secureGetSessionInfo(final Continuation<? super SessionWithData> p0) {
    return __querySessionWithData(p0);
  }

  private Object __querySessionWithData(final Continuation<? super SessionWithData> p0) {
    // Only the row whose id is 'session' is read.
    final String _sql = "SELECT * FROM SessionInfo WHERE id = 'session'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs as a transaction, so the session row and its metadata come from the same state of the
    // database; cancelling the caller's coroutine cancels the query through the signal.
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<SessionWithData>() {
      @Override
      public SessionWithData call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfCid = CursorUtil.getColumnIndexOrThrow(_cursor, "cid");
            final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
            final int _cursorIndexOfFyuseId = CursorUtil.getColumnIndexOrThrow(_cursor, "fyuseId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
            final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
            final int _cursorIndexOfUploaded = CursorUtil.getColumnIndexOrThrow(_cursor, "uploaded");
            final int _cursorIndexOfConverted = CursorUtil.getColumnIndexOrThrow(_cursor, "converted");
            final ArrayMap<String, ArrayList<SessionMeta>> _collectionMetaData = new ArrayMap<String, ArrayList<SessionMeta>>();
            // First pass: creates an empty list per non-null id; because of the WHERE, the only
            // key possible is 'session'.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfId)) {
                final String _tmpKey = _cursor.getString(_cursorIndexOfId);
                ArrayList<SessionMeta> _tmpMetaDataCollection = _collectionMetaData.get(_tmpKey);
                if (_tmpMetaDataCollection == null) {
                  _tmpMetaDataCollection = new ArrayList<SessionMeta>();
                  _collectionMetaData.put(_tmpKey, _tmpMetaDataCollection);
                }
              }
            }
            // Rewinds so that the second pass starts before the first row again.
            _cursor.moveToPosition(-1);
            // Fills those lists with the matching SessionMeta rows.
            __fetchRelationshipSessionMetaAscomBeltevikSdkExtSessionshareSessionEntitiesSessionMeta(_collectionMetaData);
            final SessionWithData _result;
            // Only the first row becomes the result; with no 'session' row the caller gets null.
            if(_cursor.moveToFirst()) {
              final String _tmpId = _cursor.getString(_cursorIndexOfId);
              final String _tmpCid = _cursor.isNull(_cursorIndexOfCid) ? null : _cursor.getString(_cursorIndexOfCid);
              final String _tmpSessionId = _cursor.isNull(_cursorIndexOfSessionId) ? null : _cursor.getString(_cursorIndexOfSessionId);
              final String _tmpFyuseId = _cursor.isNull(_cursorIndexOfFyuseId) ? null : _cursor.getString(_cursorIndexOfFyuseId);
              final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
              final com.beltevik.sdk.ext.sessionshare.session.entities.SessionType _tmpType = __sessionTypeConverter.parseSessionType(_tmp);
              final long _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
              final long _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
              // uploaded keeps NULL as null instead of turning it into 0.
              final Long _tmpUploaded = _cursor.isNull(_cursorIndexOfUploaded) ? null : _cursor.getLong(_cursorIndexOfUploaded);
              final boolean _tmpConverted = _cursor.getInt(_cursorIndexOfConverted) != 0;
              final SessionInfo _tmpSessionInfo = new SessionInfo(_tmpId,_tmpCid,_tmpSessionId,_tmpFyuseId,_tmpType,_tmpCreated,_tmpUpdated,_tmpUploaded,_tmpConverted);
              ArrayList<SessionMeta> _tmpMetaDataCollection_1 = null;
              if (!_cursor.isNull(_cursorIndexOfId)) {
                _tmpMetaDataCollection_1 = _collectionMetaData.get(_cursor.getString(_cursorIndexOfId));
              }
              // A row with no metadata gets an empty list instead of null.
              if (_tmpMetaDataCollection_1 == null) {
                _tmpMetaDataCollection_1 = new ArrayList<SessionMeta>();
              }
              _result = new SessionWithData(_tmpSessionInfo,_tmpMetaDataCollection_1);
            } else {
              _result = null;
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            // release returns the query object to Room's pool, so it must not be used after this.
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    }, p0);
  }

  // Soft-deleted captures are left out.
  @Override
  public Object getAllCaptures(final Continuation<? super List<Capture>> p0) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Capture WHERE deleted = 0", 0);
    final Callable<List<Capture>> _rows = __capturesCallable(_statement);
    // Reads the rows inside a transaction on the transaction executor.
    return CoroutinesRoom.execute(__db, true, DBUtil.createCancellationSignal(), new Callable<List<Capture>>() {
      @Override
      public List<Capture> call() throws Exception {
        __db.beginTransaction();
        try {
          final List<Capture> _result = _rows.call();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, p0);
  }

  @Override
  public Object getCaptureByType(final String type, final Continuation<? super Capture> p1) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Capture WHERE type = ? AND deleted = 0", 1);
    _statement.bindString(1, type);
    final Callable<List<Capture>> _rows = __capturesCallable(_statement);
    // Returns the first live capture of that type, or null when none has it; this read runs
    // without a transaction.
    return CoroutinesRoom.execute(__db, false, DBUtil.createCancellationSignal(), new Callable<Capture>() {
      @Override
      public Capture call() throws Exception {
        final List<Capture> _list = _rows.call();
        return _list.isEmpty() ? null : _list.get(0);
      }
    }, p1);
  }

  // Returns a callable that reads every row of the statement into Capture objects; it closes the
  // cursor and releases the statement in finally, so each callable can be run only once.
  private Callable<List<Capture>> __capturesCallable(final RoomSQLiteQuery _statement) {
    return new Callable<List<Capture>>() {
      @Override
      public List<Capture> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfFile = CursorUtil.getColumnIndexOrThrow(_cursor, "file");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "created");
          final int _cursorIndexOfUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "updated");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted");
          // Sized from the row count so the list does not need to grow.
          final List<Capture> _result = new ArrayList<Capture>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmp = _cursor.isNull(_cursorIndexOfType) ? null : _cursor.getString(_cursorIndexOfType);
            // A NULL type reaches the converter as null.
            final com.beltevik.sdk.ext.sessionshare.session.entities.CaptureType _tmpType = __captureTypeConverter.parseCaptureType(_tmp);
            final String _tmpFile = _cursor.isNull(_cursorIndexOfFile) ? null : _cursor.getString(_cursorIndexOfFile);
            final String _tmpUrl = _cursor.isNull(_cursorIndexOfUrl) ? null : _cursor.getString(_cursorIndexOfUrl);
            final String _tmpName = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription = _cursor.isNull(_cursorIndexOfDescription) ? null : _cursor.getString(_cursorIndexOfDescription);
            final String _tmpCategory = _cursor.isNull(_cursorIndexOfCategory) ? null : _cursor.getString(_cursorIndexOfCategory);
            final long _tmpCreated = _cursor.getLong(_cursorIndexOfCreated);
            final long _tmpUpdated = _cursor.getLong(_cursorIndexOfUpdated);
            final boolean _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
            _result.add(new Capture(_tmpId,_tmpType,_tmpFile,_tmpUrl,_tmpName,_tmpDescription,_tmpCategory,_tmpCreated,_tmpUpdated,_tmpDeleted));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    };
  }

  @Override
  public Object getSessionMeta(final Continuation<? super List<SessionMeta>> p0) {
    // Returns the SessionMeta rows of every parent, with no relation step.
    final String _sql = "SELECT * FROM SessionMeta";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<SessionMeta>>() {
      @Override
      public List<SessionMeta> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfParentKey = CursorUtil.getColumnIndexOrThrow(_cursor, "parentKey");
          final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
          final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
          final List<SessionMeta> _result = new ArrayList<SessionMeta>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            // Only value is checked for NULL here; parentKey and key are read directly.
            final String _tmpValue = _cursor.isNull(_cursorIndexOfValue) ? null : _cursor.getString(_cursorIndexOfValue);
            _result.add(new SessionMeta(_cursor.getString(_cursorIndexOfParentKey),_cursor.getString(_cursorIndexOfKey),_tmpValue));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p0);
  }

  @Override
  public Object getDeletedTags(final long parentKey, final Continuation<? super List<Tag>> p1) {
    // Returns the soft-deleted tags of one parent as plain Tag rows, without trackers or metadata.
    return __queryTags("SELECT * FROM Tag WHERE parentKey = ? AND deleted = 1", parentKey, p1);
  }

  @Override
  public Object getAllDirtyTags(final Continuation<? super List<Tag>> p0) {
    // Lists live tags changed since the last upload, and a created of -1 excludes a tag. With
    // uploaded 1000, a tag updated at 1200 is listed and one at 900 is not; with uploaded NULL,
    // any tag updated after 0 counts. If SessionInfo has no row, the subquery yields NULL and no
    // tag qualifies.
    return __queryTags("SELECT * FROM Tag WHERE deleted = 0 AND created != -1 AND updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)", null, p0);
  }

  private Object __queryTags(final String _sql, final Long _arg, final Continuation<? super List<Tag>> p0) {
    // Takes at most one long argument; null means the SQL has no placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _arg == null ? 0 : 1);
    if (_arg != null) {
      _statement.bindLong(1, _arg);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // These are plain rows, so no transaction is opened.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Tag>>() {
      @Override
      public List<Tag> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int[] _indices = __tagColumnIndices(_cursor);
          final List<Tag> _result = new ArrayList<Tag>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__readTag(_cursor, _indices));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p0);
  }

  @Override
  public Object getAllTags(final Continuation<? super List<TagWithData>> p0) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Tag", 0);
    // Returns every tag, deleted or not, each with its trackers and metadata.
    return CoroutinesRoom.execute(__db, true, DBUtil.createCancellationSignal(), __tagsWithDataCallable(_statement), p0);
  }

  @Override
  public Object getDirtyTags(final long parentKey, final Continuation<? super List<TagWithData>> p1) {
    // Uses the same dirty rule as getAllDirtyTags, limited to one parent and returned with
    // trackers and metadata.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Tag WHERE parentKey = ? AND deleted = 0 AND created != -1 AND updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)", 1);
    _statement.bindLong(1, parentKey);
    return CoroutinesRoom.execute(__db, true, DBUtil.createCancellationSignal(), __tagsWithDataCallable(_statement), p1);
  }

  @Override
  public Object getTagByName(final String name, final Continuation<? super TagWithData> p1) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Tag WHERE name = ?", 1);
    _statement.bindString(1, name);
    final Callable<List<TagWithData>> _rows = __tagsWithDataCallable(_statement);
    // Returns the first tag with that name, or null when none has it.
    return CoroutinesRoom.execute(__db, true, DBUtil.createCancellationSignal(), new Callable<TagWithData>() {
      @Override
      public TagWithData call() throws Exception {
        final List<TagWithData> _list = _rows.call();
        return _list.isEmpty() ? null : _list.get(0);
      }
    }, p1);
  }

  // Builds the callable that reads tags with their trackers and metadata in one transaction, so
  // the children match the parent rows read.
  private Callable<List<TagWithData>> __tagsWithDataCallable(final RoomSQLiteQuery _statement) {
    return new Callable<List<TagWithData>>() {
      @Override
      public List<TagWithData> call() throws Exception {
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int[] _indices = __tagColumnIndices(_cursor);
            final int _cursorIndexOfId = _indices[0];
            final LongSparseArray<ArrayList<TagTracker>> _collectionTagTrackers = new LongSparseArray<ArrayList<TagTracker>>();
            final LongSparseArray<ArrayList<TagMeta>> _collectionMetaData = new LongSparseArray<ArrayList<TagMeta>>();
            // First pass: creates one empty tracker list and one empty metadata list per tag id,
            // even when an id shows up more than once.
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfId);
              if (_collectionTagTrackers.get(_tmpKey) == null) {
                _collectionTagTrackers.put(_tmpKey, new ArrayList<TagTracker>());
              }
              if (_collectionMetaData.get(_tmpKey) == null) {
                _collectionMetaData.put(_tmpKey, new ArrayList<TagMeta>());
              }
            }
            // Rewinds for the second pass.
            _cursor.moveToPosition(-1);
            // Both helpers fill these lists in place, matching rows by parentKey.
            __fetchRelationshipTagTrackerAscomBeltevikSdkExtSessionshareSessionEntitiesTagTracker(_collectionTagTrackers);
            __fetchRelationshipTagMetaAscomBeltevikSdkExtSessionshareSessionEntitiesTagMeta(_collectionMetaData);
            // Second pass: each tag gets its own lists, or empty ones.
            final List<TagWithData> _result = new ArrayList<TagWithData>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final Tag _tmpTag = __readTag(_cursor, _indices);
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfId);
              ArrayList<TagTracker> _tmpTagTrackersCollection = _collectionTagTrackers.get(_tmpKey_1);
              if (_tmpTagTrackersCollection == null) {
                _tmpTagTrackersCollection = new ArrayList<TagTracker>();
              }
              ArrayList<TagMeta> _tmpMetaDataCollection = _collectionMetaData.get(_tmpKey_1);
              if (_tmpMetaDataCollection == null) {
                _tmpMetaDataCollection = new ArrayList<TagMeta>();
              }
              _result.add(new TagWithData(_tmpTag,_tmpTagTrackersCollection,_tmpMetaDataCollection));
            }
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
            _statement.release();
          }
        } finally {
          __db.endTransaction();
        }
      }
    };
  }

  // The indices come in a fixed order that __readTag reads by position (0 id, 5 type, 11
  // referenceFrame, 14 deleted), so adding a column means changing both methods.
  private static int[] __tagColumnIndices(final Cursor _cursor) {
    return new int[] {
        CursorUtil.getColumnIndexOrThrow(_cursor, "id"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "parentKey"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "name"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "description"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "category"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "type"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "file"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "url"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "mediaFile"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUrl"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "captureSource"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "referenceFrame"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "created"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "updated"),
        CursorUtil.getColumnIndexOrThrow(_cursor, "deleted")};
  }

  private static String __stringOrNull(final Cursor _cursor, final int _index) {
    return _cursor.isNull(_index) ? null : _cursor.getString(_index);
  }

  // Builds a Tag from the columns that __tagColumnIndices found.
  private static Tag __readTag(final Cursor _cursor, final int[] _i) {
    // A NULL referenceFrame stays null.
    final Float _tmpReferenceFrame = _cursor.isNull(_i[11]) ? null : _cursor.getFloat(_i[11]);
    return new Tag(_cursor.getLong(_i[0]), _cursor.getLong(_i[1]), __stringOrNull(_cursor, _i[2]),
        __stringOrNull(_cursor, _i[3]), __stringOrNull(_cursor, _i[4]), _cursor.getInt(_i[5]),
        __stringOrNull(_cursor, _i[6]), __stringOrNull(_cursor, _i[7]), __stringOrNull(_cursor, _i[8]),
        __stringOrNull(_cursor, _i[9]), __stringOrNull(_cursor, _i[10]), _tmpReferenceFrame,
        _cursor.getLong(_i[12]), _cursor.getLong(_i[13]), _cursor.getInt(_i[14]) != 0);
  }

  @Override
  public Object isDirty(final Continuation<? super Integer> p0) {
    // Counts captures and tags together, soft-deleted ones included, whose updated is later than
    // the session's upload time. With uploaded 1000, captures at 900 and 1100 and a tag at 1500
    // give 2.
    final String _sql = "SELECT count(updated) FROM (SELECT updated FROM Capture UNION ALL SELECT updated FROM Tag) WHERE updated > (SELECT IFNULL(uploaded, 0) FROM SessionInfo)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.isNull(0) ? null : _cursor.getInt(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p0);
  }

  @Override
  public Object lastUpdate(final Continuation<? super Long> p0) {
    // Returns the newest updated time across both tables, soft-deleted rows included, or null when
    // both tables are empty.
    final String _sql = "SELECT updated FROM (SELECT updated FROM Capture UNION ALL SELECT updated FROM Tag) ORDER BY updated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.isNull(0) ? null : _cursor.getLong(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p0);
  }

  @Override
  public Object getAllFiles(final Continuation<? super List<String>> p0) {
    // Lists the file paths of captures and tags plus tag media files. The outer column takes the
    // name of the first SELECT, so media paths come through under file, and the WHERE drops NULLs
    // from all three sources.
    final String _sql = "SELECT file FROM (SELECT file FROM Capture UNION ALL SELECT file FROM Tag UNION ALL SELECT mediaFile FROM Tag) WHERE file IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, p0);
  }

  // Empty, because the two converters used here are created as fields rather than passed in.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  // Adds to each list in the map the SessionMeta rows whose parentKey is that list's key; an empty
  // map runs no query.
  private void __fetchRelationshipSessionMetaAscomBeltevikSdkExtSessionshareSessionEntitiesSessionMeta(
      final ArrayMap<String, ArrayList<SessionMeta>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `parentKey`,`key`,`value` FROM `SessionMeta` WHERE `parentKey` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one placeholder per key, so the IN clause has exactly as many values as there are
    // keys.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      _stmt.bindString(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // A result of -1 means there is no parentKey column, and then nothing is added.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "parentKey");
      if (_itemKeyIndex == -1) {
        return;
      }
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          ArrayList<SessionMeta> _tmpRelation = _map.get(_cursor.getString(_itemKeyIndex));
          // Rows for keys that are not in the map are skipped.
          if (_tmpRelation != null) {
            // Read by position: the SELECT lists parentKey, key and value as columns 0, 1 and 2.
            _tmpRelation.add(new SessionMeta(_cursor.getString(0), _cursor.getString(1), __stringOrNull(_cursor, 2)));
          }
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  // Adds each TagTracker row to the list of its parent tag id in the map.
  private void __fetchRelationshipTagTrackerAscomBeltevikSdkExtSessionshareSessionEntitiesTagTracker(
      final LongSparseArray<ArrayList<TagTracker>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    // a tag list longer than SQLite's bind parameter limit is fetched in parts
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Splits the map into chunks of at most MAX_BIND_PARAMETER_CNT (999) keys and calls itself
      // on each, so 2100 keys run as 999, 999 and 102.
      LongSparseArray<ArrayList<TagTracker>> _tmpInnerMap = new LongSparseArray<ArrayList<TagTracker>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      for (int _mapIndex = 0; _mapIndex < _map.size(); _mapIndex++) {
        // The chunks hold the same list objects, so filling a chunk fills the caller's map.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipTagTrackerAscomBeltevikSdkExtSessionshareSessionEntitiesTagTracker(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TagTracker>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Runs the last, partial chunk.
      if(_tmpIndex > 0) {
        __fetchRelationshipTagTrackerAscomBeltevikSdkExtSessionshareSessionEntitiesTagTracker(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`parentKey`,`frame`,`x`,`y` FROM `TagTracker` WHERE `parentKey` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    // Binds the keys by position from 1, in the map's ascending key order.
    for (int i = 0; i < _inputSize; i++) {
      _stmt.bindLong(i + 1, _map.keyAt(i));
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "parentKey");
      if (_itemKeyIndex == -1) {
        return;
      }
      while(_cursor.moveToNext()) {
        // The parentKey, read as a long, picks the list; rows for other keys are skipped.
        ArrayList<TagTracker> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          final Float _tmpFrame = _cursor.isNull(2) ? null : _cursor.getFloat(2);
          // Reads the columns by position from the SELECT (id, parentKey, frame, x, y); only frame
          // may be NULL.
          _tmpRelation.add(new TagTracker(_cursor.getLong(0), _cursor.getLong(1), _tmpFrame, _cursor.getFloat(3), _cursor.getFloat(4)));
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }

  // Uses the same chunking and filling as the tracker helper, for TagMeta rows.
  private void __fetchRelationshipTagMetaAscomBeltevikSdkExtSessionshareSessionEntitiesTagMeta(
      final LongSparseArray<ArrayList<TagMeta>> _map) {
    if (_map.isEmpty()) {
      return;
    }
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<TagMeta>> _tmpInnerMap = new LongSparseArray<ArrayList<TagMeta>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      for (int _mapIndex = 0; _mapIndex < _map.size(); _mapIndex++) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipTagMetaAscomBeltevikSdkExtSessionshareSessionEntitiesTagMeta(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<TagMeta>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipTagMetaAscomBeltevikSdkExtSessionshareSessionEntitiesTagMeta(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `parentKey`,`key`,`value` FROM `TagMeta` WHERE `parentKey` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
    for (int i = 0; i < _inputSize; i++) {
      _stmt.bindLong(i + 1, _map.keyAt(i));
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "parentKey");
      if (_itemKeyIndex == -1) {
        return;
      }
      while(_cursor.moveToNext()) {
        ArrayList<TagMeta> _tmpRelation = _map.get(_cursor.getLong(_itemKeyIndex));
        if (_tmpRelation != null) {
          // Reads parentKey, key and a value that may be NULL, by position.
          _tmpRelation.add(new TagMeta(_cursor.getLong(0), _cursor.getString(1), __stringOrNull(_cursor, 2)));
        }
      }
    } finally {
      _cursor.close();
      _stmt.release();
    }
  }
}
