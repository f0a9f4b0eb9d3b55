/*
 * Runs the map object queries on a Room database, each as one blocking call through
 * DBUtil.performBlocking. Inserts go through a single adapter that binds every entity field in
 * column order to an INSERT OR REPLACE, and run inside a transaction. The bounding-box read binds
 * four limits, steps the statement and rebuilds one entity per row. Prepared statements are closed
 * in finally blocks, so a failing read or delete still releases them.
 */
package com.bridador.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridador.data.local.entity.MapObjectEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MapObjectDao_Impl implements MapObjectDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<MapObjectEntity> __insertAdapterOfMapObjectEntity;

  public MapObjectDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfMapObjectEntity = new EntityInsertAdapter<MapObjectEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new entity with the default id gets a key
        // picked by the database, while a nonzero id replaces the row that holds it.
        return "INSERT OR REPLACE INTO `map_objects` (`id`,`originalId`,`category`,`signType`,`lat`,`lng`,`bearing`,`maxSpeed`,`title`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final MapObjectEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.originalId);
        statement.bindLong(3, entity.category);
        statement.bindLong(4, entity.signType);
        statement.bindDouble(5, entity.lat);
        statement.bindDouble(6, entity.lng);
        statement.bindDouble(7, entity.bearing);
        statement.bindLong(8, entity.maxSpeed);
        if (entity.title == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.title);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<MapObjectEntity> mapObjects) {
    // The whole list is written in one transaction, so a failure on any object rolls back the
    // batch.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfMapObjectEntity.insert(_connection, mapObjects);
      return null;
    });
  }

  @Override
  public List<MapObjectEntity> getObjectsInBoundingBox(final double minLat, final double maxLat,
      final double minLng, final double maxLng) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // BETWEEN includes both ends, so an object exactly on an edge is returned; if minLat exceeds
      // maxLat, or minLng exceeds maxLng, no row matches, so a box spanning the 180th meridian
      // finds nothing.
      final String _sql = "SELECT * FROM map_objects WHERE lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Limits bind in the order minLat, maxLat, minLng, maxLng to match the four placeholders;
        // swapping two arguments changes the box without any error.
        int _argIndex = 1;
        _stmt.bindDouble(_argIndex, minLat);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, maxLat);
        _argIndex = 3;
        _stmt.bindDouble(_argIndex, minLng);
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, maxLng);
        // Indexes are resolved by column name once before the loop; a missing column throws here.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfOriginalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "originalId");
        final int _columnIndexOfCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "category");
        final int _columnIndexOfSignType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "signType");
        final int _columnIndexOfLat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lat");
        final int _columnIndexOfLng = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lng");
        final int _columnIndexOfBearing = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bearing");
        final int _columnIndexOfMaxSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "maxSpeed");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final List<MapObjectEntity> _result = new ArrayList<MapObjectEntity>();
        while (_stmt.step()) {
          final MapObjectEntity _item;
          final int _tmpOriginalId;
          _tmpOriginalId = (int) (_stmt.getLong(_columnIndexOfOriginalId));
          final int _tmpCategory;
          _tmpCategory = (int) (_stmt.getLong(_columnIndexOfCategory));
          final int _tmpSignType;
          _tmpSignType = (int) (_stmt.getLong(_columnIndexOfSignType));
          final double _tmpLat;
          _tmpLat = _stmt.getDouble(_columnIndexOfLat);
          final double _tmpLng;
          _tmpLng = _stmt.getDouble(_columnIndexOfLng);
          final float _tmpBearing;
          // bearing is read as a double and narrowed to float.
          _tmpBearing = (float) (_stmt.getDouble(_columnIndexOfBearing));
          final int _tmpMaxSpeed;
          _tmpMaxSpeed = (int) (_stmt.getLong(_columnIndexOfMaxSpeed));
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          // The constructor takes no id, so the row's id is assigned right after; without that
          // step the stored key would not reach the caller.
          _item = new MapObjectEntity(_tmpOriginalId,_tmpCategory,_tmpSignType,_tmpLat,_tmpLng,_tmpBearing,_tmpMaxSpeed,_tmpTitle);
          final int _tmpId;
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.id = _tmpId;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAll() {
    // Runs inside a transaction, and a single step executes the DELETE, since there are no result
    // rows to read.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM map_objects";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
