/*
 * Opens and checks the app's local SQLite store of four tables (users, events, map_objects, roads)
 * and hands out one DAO of each kind. When Room opens the file, the delegate creates the tables on
 * a new file, compares each existing table against an expected column map, and starts the
 * invalidation tracker on every open so that observers hear of writes. The tracker and
 * clearAllTables each name the same four tables, so a new table must be added to both lists as
 * well as to the CREATE and validation code. Each DAO is built lazily, at most once per database
 * instance, and receives this instance.
 */
package com.bridador.data.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.bridador.data.local.dao.EventDao;
import com.bridador.data.local.dao.EventDao_Impl;
import com.bridador.data.local.dao.MapObjectDao;
import com.bridador.data.local.dao.MapObjectDao_Impl;
import com.bridador.data.local.dao.RoadDao;
import com.bridador.data.local.dao.RoadDao_Impl;
import com.bridador.data.local.dao.UserDao;
import com.bridador.data.local.dao.UserDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Written by hand in the shape Room 2.7 generates, because no annotation processor runs. Each
 * table matches the SQL of its committed DAO: the same column names, the same types, NOT NULL for
 * every primitive field, and the keys the inserts rely on. Changing a column here means changing
 * the DAO, the validation map below, the identity hash and the version together.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * MD5 of the four CREATE statements below. Room stores it in room_master_table and refuses to
   * open a file whose stored hash differs, so a schema change without a new version fails loudly.
   */
  private static final String IDENTITY_HASH = "666cedbfe5e8206283dfc2633aba1055";

  // Each DAO field is volatile so that the unlocked null check in its accessor sees a fully built
  // instance published by another thread; the field stays null until its accessor is first called.
  private volatile UserDao _userDao;

  private volatile EventDao _eventDao;

  private volatile MapObjectDao _mapObjectDao;

  private volatile RoadDao _roadDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version stored in the file. The hash is passed twice, as
    // identity hash and as legacy hash, so a file stamped with either form passes the identity
    // check.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // id is the server's user id, bound as given by the insert.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `users` (`id` INTEGER NOT NULL, `subjectId` TEXT, `email` TEXT, `displayName` TEXT, `role` TEXT, `roles` TEXT, `pointBalance` REAL NOT NULL, `isPremium` INTEGER NOT NULL, `premiumEndDate` TEXT, `qrPaymentLink` TEXT, PRIMARY KEY(`id`))");
        // id is the server's event id, bound as given by the insert.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER NOT NULL, `reporterId` INTEGER NOT NULL, `eventType` INTEGER NOT NULL, `description` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `isActive` INTEGER NOT NULL, `createdAt` TEXT, `confirmCount` INTEGER NOT NULL, `incorrectCount` INTEGER NOT NULL, `trustScore` REAL NOT NULL, `pictureUrls` TEXT, `roadSegmentId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // The insert binds nullif(id, 0), so a new object gets its id from AUTOINCREMENT.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `map_objects` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `originalId` INTEGER NOT NULL, `category` INTEGER NOT NULL, `signType` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `bearing` REAL NOT NULL, `maxSpeed` INTEGER NOT NULL, `title` TEXT)");
        // id is the server's road id, bound as given by the insert.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `roads` (`id` INTEGER NOT NULL, `maxSpeed` INTEGER NOT NULL, `maxSpeedMotorcycle` INTEGER NOT NULL, `coordinatesJson` TEXT, PRIMARY KEY(`id`))");
      }

      // Drops the same four tables that createAllTables makes. Room calls this when it rebuilds
      // the file destructively, and IF EXISTS lets it run on a file where only some tables exist.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `users`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `events`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `map_objects`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `roads`");
      }

      // Nothing is seeded after creation, so every table starts empty.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // The tracker installs its triggers on this connection; without it LiveData queries never
        // hear about writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // The schema declares no FTS tables. This step only removes any FTS sync triggers left in
        // the file before a migration runs.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // Nothing runs after a migration. The migrated tables still have to pass onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what
      // TableInfo.read finds in the file. The first mismatch returns at once with both forms in
      // its message, and only a file whose four tables all match is valid.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(10);
        // The arguments are name, type, NOT NULL, position in the primary key (1 for the single
        // key column, 0 for the others) and default value. They must agree with the CREATE
        // statement: for example, `pointBalance REAL NOT NULL` becomes "REAL", true, 0.
        _columnsUsers.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("subjectId", new TableInfo.Column("subjectId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("role", new TableInfo.Column("role", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("roles", new TableInfo.Column("roles", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("pointBalance", new TableInfo.Column("pointBalance", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("isPremium", new TableInfo.Column("isPremium", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("premiumEndDate", new TableInfo.Column("premiumEndDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUsers.put("qrPaymentLink", new TableInfo.Column("qrPaymentLink", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indexes are expected on users, so both sets are empty.
        final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingUsers = TableInfo.read(connection, "users");
        // TableInfo equality compares the table name, the columns, the foreign keys and the
        // indexes. A column whose type or NOT NULL flag differs from the file is enough to fail.
        if (!_infoUsers.equals(_existingUsers)) {
          // The message names the entity class next to the table, so a mismatch points to both at
          // once. Room treats a false result as a failed open.
          return new RoomOpenDelegate.ValidationResult(false, "users(com.bridador.data.local.entity.UserEntity).\n"
                  + " Expected:\n" + _infoUsers + "\n"
                  + " Found:\n" + _existingUsers);
        }
        // events has 13 columns. reporterId, eventType and roadSegmentId are NOT NULL integers, so
        // the insert must always bind a number for them.
        final Map<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(13);
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("reporterId", new TableInfo.Column("reporterId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("eventType", new TableInfo.Column("eventType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("createdAt", new TableInfo.Column("createdAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("confirmCount", new TableInfo.Column("confirmCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("incorrectCount", new TableInfo.Column("incorrectCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("trustScore", new TableInfo.Column("trustScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("pictureUrls", new TableInfo.Column("pictureUrls", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEvents.put("roadSegmentId", new TableInfo.Column("roadSegmentId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoEvents = new TableInfo("events", _columnsEvents, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingEvents = TableInfo.read(connection, "events");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenDelegate.ValidationResult(false, "events(com.bridador.data.local.entity.EventEntity).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        // The CREATE statement declares id as AUTOINCREMENT, but TableInfo records only type, NOT
        // NULL and key position. The expected id entry therefore looks the same as in the other
        // tables.
        final Map<String, TableInfo.Column> _columnsMapObjects = new HashMap<String, TableInfo.Column>(9);
        _columnsMapObjects.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("originalId", new TableInfo.Column("originalId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("signType", new TableInfo.Column("signType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("lat", new TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("lng", new TableInfo.Column("lng", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("bearing", new TableInfo.Column("bearing", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("maxSpeed", new TableInfo.Column("maxSpeed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMapObjects.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoMapObjects = new TableInfo("map_objects", _columnsMapObjects, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingMapObjects = TableInfo.read(connection, "map_objects");
        if (!_infoMapObjects.equals(_existingMapObjects)) {
          return new RoomOpenDelegate.ValidationResult(false, "map_objects(com.bridador.data.local.entity.MapObjectEntity).\n"
                  + " Expected:\n" + _infoMapObjects + "\n"
                  + " Found:\n" + _existingMapObjects);
        }
        // roads keeps its coordinates in one nullable TEXT column, coordinatesJson, and both speed
        // limits are NOT NULL integers.
        final Map<String, TableInfo.Column> _columnsRoads = new HashMap<String, TableInfo.Column>(4);
        _columnsRoads.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoads.put("maxSpeed", new TableInfo.Column("maxSpeed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoads.put("maxSpeedMotorcycle", new TableInfo.Column("maxSpeedMotorcycle", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRoads.put("coordinatesJson", new TableInfo.Column("coordinatesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoRoads = new TableInfo("roads", _columnsRoads, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingRoads = TableInfo.read(connection, "roads");
        if (!_infoRoads.equals(_existingRoads)) {
          return new RoomOpenDelegate.ValidationResult(false, "roads(com.bridador.data.local.entity.RoadEntity).\n"
                  + " Expected:\n" + _infoRoads + "\n"
                  + " Found:\n" + _existingRoads);
        }
        // Reached only when users, events, map_objects and roads all matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS shadow tables and no views, so both maps are empty.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // UserDao_Impl.getUser observes "users"; a table missing here makes createLiveData throw.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "events", "map_objects", "roads");
  }

  @Override
  public void clearAllTables() {
    // Passing false tells Room that no table has foreign keys. Rows are deleted from the four
    // tables listed, and the tables themselves stay.
    super.performClear(false, "users", "events", "map_objects", "roads");
  }

  @Override
  public UserDao userDao() {
    // Double-checked lazy creation. The first read skips the lock once the DAO exists, and the
    // second check inside the lock stops two threads that both saw null from building two
    // instances. eventDao, mapObjectDao and roadDao follow the same pattern on their own fields.
    if (_userDao != null) {
      return _userDao;
    } else {
      // The lock is the database object itself, so all four accessors share one monitor. While one
      // DAO is being created, the others wait.
      synchronized (this) {
        if (_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public EventDao eventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized (this) {
        if (_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public MapObjectDao mapObjectDao() {
    if (_mapObjectDao != null) {
      return _mapObjectDao;
    } else {
      synchronized (this) {
        if (_mapObjectDao == null) {
          _mapObjectDao = new MapObjectDao_Impl(this);
        }
        return _mapObjectDao;
      }
    }
  }

  @Override
  public RoadDao roadDao() {
    if (_roadDao != null) {
      return _roadDao;
    } else {
      synchronized (this) {
        if (_roadDao == null) {
          _roadDao = new RoadDao_Impl(this);
        }
        return _roadDao;
      }
    }
  }
}
