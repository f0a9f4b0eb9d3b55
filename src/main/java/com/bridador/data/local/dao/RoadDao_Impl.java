/*
 * Runs the road queries against a Room database, each as one blocking call through
 * DBUtil.performBlocking. Inserts bind the id, both speed limits and the coordinate JSON text to
 * an INSERT OR REPLACE, and run in one transaction. The read fills a new RoadEntity field by field
 * for every row. Statements are closed in finally blocks.
 */
package com.bridador.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridador.data.local.entity.RoadEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RoadDao_Impl implements RoadDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<RoadEntity> __insertAdapterOfRoadEntity;

  public RoadDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfRoadEntity = new EntityInsertAdapter<RoadEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The id is bound as given, so a road with a matching id replaces the stored one;
        // coordinatesJson is kept as plain text and is not parsed here.
        return "INSERT OR REPLACE INTO `roads` (`id`,`maxSpeed`,`maxSpeedMotorcycle`,`coordinatesJson`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final RoadEntity entity) {
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.maxSpeed);
        statement.bindLong(3, entity.maxSpeedMotorcycle);
        if (entity.coordinatesJson == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.coordinatesJson);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<RoadEntity> roads) {
    // The whole list goes in inside one transaction, so a failure partway leaves the table as it
    // was.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfRoadEntity.insert(_connection, roads);
      return null;
    });
  }

  @Override
  public List<RoadEntity> getAllRoads() {
    // Read-only and without a transaction; every row is loaded, so the cost grows with the table.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM roads";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfMaxSpeed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "maxSpeed");
        final int _columnIndexOfMaxSpeedMotorcycle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "maxSpeedMotorcycle");
        final int _columnIndexOfCoordinatesJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "coordinatesJson");
        final List<RoadEntity> _result = new ArrayList<RoadEntity>();
        while (_stmt.step()) {
          final RoadEntity _item;
          // Built with the no-argument constructor and filled by assigning its public fields one
          // at a time.
          _item = new RoadEntity();
          final int _tmpId;
          // Stored longs are narrowed to int, so values outside int range wrap.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          _item.id = _tmpId;
          final int _tmpMaxSpeed;
          _tmpMaxSpeed = (int) (_stmt.getLong(_columnIndexOfMaxSpeed));
          _item.maxSpeed = _tmpMaxSpeed;
          final int _tmpMaxSpeedMotorcycle;
          _tmpMaxSpeedMotorcycle = (int) (_stmt.getLong(_columnIndexOfMaxSpeedMotorcycle));
          _item.maxSpeedMotorcycle = _tmpMaxSpeedMotorcycle;
          // A NULL coordinate column stays null on the entity, so any caller that parses the JSON
          // must handle null.
          if (_stmt.isNull(_columnIndexOfCoordinatesJson)) {
            _item.coordinatesJson = null;
          } else {
            _item.coordinatesJson = _stmt.getText(_columnIndexOfCoordinatesJson);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteAllRoads() {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM roads";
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
