/*
 * Stores session data in SQLite through Room: it creates, drops, validates and empties seven
 * tables (Capture, SessionMeta, CaptureMeta, TagMeta, SessionInfo, Tag, TagTracker) and hands out
 * one shared SessionDao. createOpenHelper wires a RoomOpenHelper delegate into the open-helper
 * factory from the configuration, and Room calls the delegate's callbacks when the file is
 * created, opened or migrated. onValidateSchema compares the live file with the expected schema.
 * onOpen stores the connection in mDatabase and starts the invalidation tracker, which watches the
 * table names listed in createInvalidationTracker. Each execSQL statement goes straight to the
 * SupportSQLiteDatabase, or through SQLiteInstrumentation.execSQL when the object is a framework
 * SQLiteDatabase.
 */
package com.beltevik.sdk.ext.sessionshare.session;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fills in the abstract members of SessionDatabase: the open helper, the invalidation tracker,
 * table clearing, the converter map and the DAO accessor. It relies on the mCallbacks, mDatabase
 * and transaction methods it inherits.
 */
@SuppressWarnings({"unchecked", "deprecation"})
@Instrumented
public final class SessionDatabase_Impl extends SessionDatabase {
  // Holds the cached DAO, which the accessor at the end creates lazily. It is volatile so that a
  // thread seeing it non-null outside the lock also sees a fully built SessionDaoImpl.
  private volatile SessionDao _sessionDao;

  // Builds the helper Room uses for the database file. The RoomOpenHelper callback carries schema
  // version 2 and two hash strings. The first hash is the same identity hash that createAllTables
  // writes into room_master_table, so a file with a different schema can be detected on open.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      // Builds the full schema. Every statement uses IF NOT EXISTS, so running it again leaves
      // existing tables alone. TagMeta is created before Tag, which it references, because SQLite
      // does not check that a referenced table exists at CREATE time, only when rows are written
      // with foreign keys enabled.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // SQLiteDatabase is a final framework class unrelated to SupportSQLiteDatabase, so a
        // direct instanceof test or cast would not compile. Widening to Object first makes both
        // legal. The same branch shape repeats for every statement in this class.
        if (!((Object) _db instanceof SQLiteDatabase)) {
          // Capture is the root table. Its id autoincrements; created, updated and deleted are NOT
          // NULL integers, and the descriptive text columns may be null.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Capture` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `file` TEXT, `url` TEXT, `name` TEXT, `description` TEXT, `category` TEXT, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `deleted` INTEGER NOT NULL)");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `Capture` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT, `file` TEXT, `url` TEXT, `name` TEXT, `description` TEXT, `category` TEXT, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `deleted` INTEGER NOT NULL)");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // SessionMeta is keyed on key alone, so there is one row per key across all parentKey
          // values. parentKey is required but has no foreign key.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `SessionMeta` (`parentKey` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `SessionMeta` (`parentKey` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // The pair (parentKey, key) is the key, so each capture holds at most one value per key.
          // Rows vanish when their Capture row is deleted, but only while foreign keys are
          // enabled, as onOpen does.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `CaptureMeta` (`parentKey` INTEGER NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`parentKey`, `key`), FOREIGN KEY(`parentKey`) REFERENCES `Capture`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `CaptureMeta` (`parentKey` INTEGER NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`parentKey`, `key`), FOREIGN KEY(`parentKey`) REFERENCES `Capture`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // Has the same composite-key and cascade shape as CaptureMeta, but its parentKey points
          // at Tag ids.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `TagMeta` (`parentKey` INTEGER NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`parentKey`, `key`), FOREIGN KEY(`parentKey`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `TagMeta` (`parentKey` INTEGER NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`parentKey`, `key`), FOREIGN KEY(`parentKey`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // SessionInfo is keyed by a text id and has no foreign keys. uploaded is its only
          // nullable INTEGER column.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `SessionInfo` (`id` TEXT NOT NULL, `cid` TEXT, `sessionId` TEXT, `fyuseId` TEXT, `type` TEXT, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `uploaded` INTEGER, `converted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `SessionInfo` (`id` TEXT NOT NULL, `cid` TEXT, `sessionId` TEXT, `fyuseId` TEXT, `type` TEXT, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `uploaded` INTEGER, `converted` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // Tag rows belong to a Capture through parentKey and are removed with it by the cascade.
          // type, created, updated and deleted must be set, while referenceFrame is a nullable
          // REAL.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `Tag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentKey` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `category` TEXT, `type` INTEGER NOT NULL, `file` TEXT, `url` TEXT, `mediaFile` TEXT, `mediaUrl` TEXT, `captureSource` TEXT, `referenceFrame` REAL, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, FOREIGN KEY(`parentKey`) REFERENCES `Capture`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `Tag` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentKey` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `category` TEXT, `type` INTEGER NOT NULL, `file` TEXT, `url` TEXT, `mediaFile` TEXT, `mediaUrl` TEXT, `captureSource` TEXT, `referenceFrame` REAL, `created` INTEGER NOT NULL, `updated` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, FOREIGN KEY(`parentKey`) REFERENCES `Capture`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // The unique index lets at most one Tag row hold a given file value. SQLite treats NULLs
          // as distinct here, so any number of rows may leave file null.
          _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_Tag_file` ON `Tag` (`file`)");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE UNIQUE INDEX IF NOT EXISTS `index_Tag_file` ON `Tag` (`file`)");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // TagTracker rows hang off Tag, so deleting a Capture removes them in two cascade steps:
          // Capture to Tag, then Tag to TagTracker.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `TagTracker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentKey` INTEGER NOT NULL, `frame` REAL, `x` REAL NOT NULL, `y` REAL NOT NULL, FOREIGN KEY(`parentKey`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS `TagTracker` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentKey` INTEGER NOT NULL, `frame` REAL, `x` REAL NOT NULL, `y` REAL NOT NULL, FOREIGN KEY(`parentKey`) REFERENCES `Tag`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          // room_master_table holds the identity hash that RoomOpenHelper compares on later opens.
          // INSERT OR REPLACE on a fixed id keeps it a single row.
          _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0454d07c0eed2961367b6297576bb8db')");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0454d07c0eed2961367b6297576bb8db')");
        }
      }

      // Drops the seven entity tables, leaving room_master_table in place, and then notifies each
      // registered callback of the destructive migration in list order. The null check skips
      // notification when no callback list is set.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `Capture`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `Capture`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `SessionMeta`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `SessionMeta`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `CaptureMeta`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `CaptureMeta`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `TagMeta`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `TagMeta`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `SessionInfo`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `SessionInfo`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `Tag`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `Tag`");
        }

        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("DROP TABLE IF EXISTS `TagTracker`");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DROP TABLE IF EXISTS `TagTracker`");
        }

        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs after the tables exist on a new file. It only forwards the event to each callback, in
      // list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("PRAGMA foreign_keys = ON");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "PRAGMA foreign_keys = ON");
        }

        // Starts invalidation tracking on this connection before any user callback receives it.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Clears any FTS sync triggers through DBUtil before a migration runs.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Does nothing, because this schema declares no FTS tables or views to rebuild after a
      // migration.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Checks the live file table by table, in the same order as createAllTables. It returns at
      // the first mismatch with an Expected/Found message naming the entity class, and reports
      // success only when all seven tables match. room_master_table is not part of this check.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each TableInfo.Column gives the name, declared type, NOT NULL flag, position in the
        // primary key (0 when not part of it), default value (none here) and origin. For Capture,
        // id is the only key column, at position 1.
        final HashMap<String, TableInfo.Column> _columnsCapture = new HashMap<String, TableInfo.Column>(10);
        _columnsCapture.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("file", new TableInfo.Column("file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCapture.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCapture = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCapture = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCapture = new TableInfo("Capture", _columnsCapture, _foreignKeysCapture, _indicesCapture);
        // TableInfo.read loads the columns, foreign keys and indices of the table from the open
        // file. A missing, extra or retyped column makes equals fail, and that sends back the
        // failure result built below.
        final TableInfo _existingCapture = TableInfo.read(_db, "Capture");
        if (! _infoCapture.equals(_existingCapture)) {
          return new RoomOpenHelper.ValidationResult(false, "Capture(com.beltevik.sdk.ext.sessionshare.session.entities.Capture).\n"
                  + " Expected:\n" + _infoCapture + "\n"
                  + " Found:\n" + _existingCapture);
        }
        final HashMap<String, TableInfo.Column> _columnsSessionMeta = new HashMap<String, TableInfo.Column>(3);
        _columnsSessionMeta.put("parentKey", new TableInfo.Column("parentKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // key sits at primary-key position 1, matching PRIMARY KEY(`key`). parentKey is NOT NULL
        // but is not part of the key.
        _columnsSessionMeta.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionMeta.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessionMeta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessionMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessionMeta = new TableInfo("SessionMeta", _columnsSessionMeta, _foreignKeysSessionMeta, _indicesSessionMeta);
        final TableInfo _existingSessionMeta = TableInfo.read(_db, "SessionMeta");
        if (! _infoSessionMeta.equals(_existingSessionMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "SessionMeta(com.beltevik.sdk.ext.sessionshare.session.entities.SessionMeta).\n"
                  + " Expected:\n" + _infoSessionMeta + "\n"
                  + " Found:\n" + _existingSessionMeta);
        }
        final HashMap<String, TableInfo.Column> _columnsCaptureMeta = new HashMap<String, TableInfo.Column>(3);
        // Positions 1 and 2 encode the composite key (parentKey, key) in that order. Swapping them
        // would fail against PRIMARY KEY(`parentKey`, `key`) in the file.
        _columnsCaptureMeta.put("parentKey", new TableInfo.Column("parentKey", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptureMeta.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCaptureMeta.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCaptureMeta = new HashSet<TableInfo.ForeignKey>(1);
        // The ForeignKey arguments are the referenced table, the ON DELETE action, the ON UPDATE
        // action, then the local and referenced columns. They mirror the REFERENCES clause of the
        // CREATE statement.
        _foreignKeysCaptureMeta.add(new TableInfo.ForeignKey("Capture", "CASCADE", "NO ACTION", Arrays.asList("parentKey"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesCaptureMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCaptureMeta = new TableInfo("CaptureMeta", _columnsCaptureMeta, _foreignKeysCaptureMeta, _indicesCaptureMeta);
        final TableInfo _existingCaptureMeta = TableInfo.read(_db, "CaptureMeta");
        if (! _infoCaptureMeta.equals(_existingCaptureMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "CaptureMeta(com.beltevik.sdk.ext.sessionshare.session.entities.CaptureMeta).\n"
                  + " Expected:\n" + _infoCaptureMeta + "\n"
                  + " Found:\n" + _existingCaptureMeta);
        }
        // Expects the same composite key as CaptureMeta, but with the cascade pointing at Tag.
        final HashMap<String, TableInfo.Column> _columnsTagMeta = new HashMap<String, TableInfo.Column>(3);
        _columnsTagMeta.put("parentKey", new TableInfo.Column("parentKey", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagMeta.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagMeta.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagMeta = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTagMeta.add(new TableInfo.ForeignKey("Tag", "CASCADE", "NO ACTION", Arrays.asList("parentKey"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTagMeta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagMeta = new TableInfo("TagMeta", _columnsTagMeta, _foreignKeysTagMeta, _indicesTagMeta);
        final TableInfo _existingTagMeta = TableInfo.read(_db, "TagMeta");
        if (! _infoTagMeta.equals(_existingTagMeta)) {
          return new RoomOpenHelper.ValidationResult(false, "TagMeta(com.beltevik.sdk.ext.sessionshare.session.entities.TagMeta).\n"
                  + " Expected:\n" + _infoTagMeta + "\n"
                  + " Found:\n" + _existingTagMeta);
        }
        final HashMap<String, TableInfo.Column> _columnsSessionInfo = new HashMap<String, TableInfo.Column>(9);
        _columnsSessionInfo.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("cid", new TableInfo.Column("cid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("sessionId", new TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("fyuseId", new TableInfo.Column("fyuseId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Lists uploaded as nullable, with false as the third argument, because SessionInfo
        // declares it without NOT NULL.
        _columnsSessionInfo.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSessionInfo.put("converted", new TableInfo.Column("converted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSessionInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSessionInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSessionInfo = new TableInfo("SessionInfo", _columnsSessionInfo, _foreignKeysSessionInfo, _indicesSessionInfo);
        final TableInfo _existingSessionInfo = TableInfo.read(_db, "SessionInfo");
        if (! _infoSessionInfo.equals(_existingSessionInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "SessionInfo(com.beltevik.sdk.ext.sessionshare.session.entities.SessionInfo).\n"
                  + " Expected:\n" + _infoSessionInfo + "\n"
                  + " Found:\n" + _existingSessionInfo);
        }
        final HashMap<String, TableInfo.Column> _columnsTag = new HashMap<String, TableInfo.Column>(15);
        _columnsTag.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("parentKey", new TableInfo.Column("parentKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("file", new TableInfo.Column("file", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("mediaFile", new TableInfo.Column("mediaFile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("mediaUrl", new TableInfo.Column("mediaUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("captureSource", new TableInfo.Column("captureSource", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("referenceFrame", new TableInfo.Column("referenceFrame", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("created", new TableInfo.Column("created", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("updated", new TableInfo.Column("updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTag.put("deleted", new TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTag = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTag.add(new TableInfo.ForeignKey("Capture", "CASCADE", "NO ACTION", Arrays.asList("parentKey"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTag = new HashSet<TableInfo.Index>(1);
        // The expected index must be unique and cover only file, under the name index_Tag_file. A
        // file where that index is missing or renamed fails this check.
        _indicesTag.add(new TableInfo.Index("index_Tag_file", true, Arrays.asList("file")));
        final TableInfo _infoTag = new TableInfo("Tag", _columnsTag, _foreignKeysTag, _indicesTag);
        final TableInfo _existingTag = TableInfo.read(_db, "Tag");
        if (! _infoTag.equals(_existingTag)) {
          return new RoomOpenHelper.ValidationResult(false, "Tag(com.beltevik.sdk.ext.sessionshare.session.entities.Tag).\n"
                  + " Expected:\n" + _infoTag + "\n"
                  + " Found:\n" + _existingTag);
        }
        final HashMap<String, TableInfo.Column> _columnsTagTracker = new HashMap<String, TableInfo.Column>(5);
        _columnsTagTracker.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagTracker.put("parentKey", new TableInfo.Column("parentKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Expects frame to be nullable while x and y are NOT NULL, as in the TagTracker CREATE
        // statement.
        _columnsTagTracker.put("frame", new TableInfo.Column("frame", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagTracker.put("x", new TableInfo.Column("x", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTagTracker.put("y", new TableInfo.Column("y", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTagTracker = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysTagTracker.add(new TableInfo.ForeignKey("Tag", "CASCADE", "NO ACTION", Arrays.asList("parentKey"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesTagTracker = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTagTracker = new TableInfo("TagTracker", _columnsTagTracker, _foreignKeysTagTracker, _indicesTagTracker);
        final TableInfo _existingTagTracker = TableInfo.read(_db, "TagTracker");
        if (! _infoTagTracker.equals(_existingTagTracker)) {
          return new RoomOpenHelper.ValidationResult(false, "TagTracker(com.beltevik.sdk.ext.sessionshare.session.entities.TagTracker).\n"
                  + " Expected:\n" + _infoTagTracker + "\n"
                  + " Found:\n" + _existingTagTracker);
        }
        // Reached only when all seven tables matched. The null message means there is nothing to
        // report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0454d07c0eed2961367b6297576bb8db", "1cff4b1786577f88d51c1030c316d55a");
    // Builds the helper configuration from the name in the Room configuration plus the
    // RoomOpenHelper callback. As a result, creating, opening or upgrading that file all pass
    // through the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper itself comes from the factory in the Room configuration, so this class does not
    // fix which SQLite implementation is used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tracks the seven entity tables by name. Both maps are empty because no FTS shadow tables or
  // views are declared. A table left out of this list would not notify observers when its rows
  // change.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Capture","SessionMeta","CaptureMeta","TagMeta","SessionInfo","Tag","TagTracker");
  }

  // Empties every table inside one transaction while keeping the schema, then checkpoints and
  // compacts the file. It refuses to run on the main thread.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Uses API 21 as the cut-off for defer_foreign_keys. On older releases, foreign keys are
    // switched off for the whole operation instead.
    final boolean _supportsDeferForeignKeys = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    try {
      // This must run before beginTransaction, because SQLite ignores a foreign_keys change made
      // while a transaction is open.
      if (!_supportsDeferForeignKeys) {
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("PRAGMA foreign_keys = FALSE");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "PRAGMA foreign_keys = FALSE");
        }
      }
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "PRAGMA defer_foreign_keys = TRUE");
        }
      }
      // Capture is emptied first. When foreign keys are on, this delete also cascades to
      // CaptureMeta, Tag, TagMeta and TagTracker rows. The later deletes cover whatever is left,
      // including SessionMeta and SessionInfo, which have no parent.
      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `Capture`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `Capture`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `SessionMeta`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `SessionMeta`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `CaptureMeta`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `CaptureMeta`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `TagMeta`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `TagMeta`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `SessionInfo`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `SessionInfo`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `Tag`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `Tag`");
      }

      if (!((Object) _db instanceof SQLiteDatabase)) {
        _db.execSQL("DELETE FROM `TagTracker`");
      } else {
        SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "DELETE FROM `TagTracker`");
      }

      // Without this mark, endTransaction rolls the work back and no rows are removed.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even if a delete throws. It closes the transaction and, on the
      // older path, turns foreign keys back on so the connection is not left without enforcement.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("PRAGMA foreign_keys = TRUE");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "PRAGMA foreign_keys = TRUE");
        }
      }
      // A FULL checkpoint copies write-ahead log pages back into the main file. The cursor is
      // closed at once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one. endTransaction above only ends this method's own level.
      if (!_db.inTransaction()) {
        if (!((Object) _db instanceof SQLiteDatabase)) {
          _db.execSQL("VACUUM");
        } else {
          SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) _db, "VACUUM");
        }
      }
    }
  }

  // Maps the DAO interface to the converter classes its implementation lists, so Room can look up
  // the converters SessionDao needs.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SessionDao.class, SessionDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns the one SessionDaoImpl for this database, using double-checked locking. The
  // unsynchronized read serves the common case, and the second null check under the lock stops two
  // racing threads from each building an instance.
  @Override
  public SessionDao sessionDao$fyusesdk_ext_session_share_release() {
    if (_sessionDao != null) {
      return _sessionDao;
    } else {
      synchronized(this) {
        if(_sessionDao == null) {
          _sessionDao = new SessionDaoImpl(this);
        }
        return _sessionDao;
      }
    }
  }
}
