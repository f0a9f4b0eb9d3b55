/*
 * Runs the event queries against a Room database, each as one blocking call on the caller's thread
 * through DBUtil.performBlocking. Writes run inside a transaction, and the read runs read-only
 * without one. Inserts go through a single adapter that binds each EventEntity field to a
 * positional INSERT OR REPLACE. The read steps a prepared statement and rebuilds one entity per
 * row. Each statement is closed in a finally block, so an exception while stepping still releases
 * it. The delete that keeps listed ids builds its SQL text before taking a connection.
 */
package com.bridador.data.local.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridador.data.local.converter.StringListConverter;
import com.bridador.data.local.entity.EventEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl implements EventDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<EventEntity> __insertAdapterOfEventEntity;

  public EventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfEventEntity = new EntityInsertAdapter<EventEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes bind indexes 1 to 13 below; an existing row with the same id
        // is deleted and the new one inserted in its place.
        return "INSERT OR REPLACE INTO `events` (`id`,`reporterId`,`eventType`,`description`,`latitude`,`longitude`,`isActive`,`createdAt`,`confirmCount`,`incorrectCount`,`trustScore`,`pictureUrls`,`roadSegmentId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final EventEntity entity) {
        // The id is bound as given, so an entity with id 0 is stored under 0 rather than getting a
        // key chosen by the database.
        statement.bindLong(1, entity.id);
        statement.bindLong(2, entity.reporterId);
        statement.bindLong(3, entity.eventType);
        if (entity.description == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.description);
        }
        statement.bindDouble(5, entity.latitude);
        statement.bindDouble(6, entity.longitude);
        // Booleans are stored as 1 or 0, which the isActive = 1 filter in getAllActiveEvents
        // relies on.
        final int _tmp = entity.isActive ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.createdAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.createdAt);
        }
        statement.bindLong(9, entity.confirmCount);
        statement.bindLong(10, entity.incorrectCount);
        statement.bindDouble(11, entity.trustScore);
        // The picture list is written as a JSON array string; a null list is stored as NULL but
        // reads back as an empty list.
        final String _tmp_1 = StringListConverter.fromList(entity.pictureUrls);
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, _tmp_1);
        }
        statement.bindLong(13, entity.roadSegmentId);
      }
    };
  }

  @Override
  public void insertAll(final List<EventEntity> events) {
    // The flags are read-only false and in-transaction true, so the whole list goes in as one
    // transaction and a failure on any row writes none of them.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEventEntity.insert(_connection, events);
      return null;
    });
  }

  @Override
  public void insert(final EventEntity event) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfEventEntity.insert(_connection, event);
      return null;
    });
  }

  @Override
  public List<EventEntity> getAllActiveEvents() {
    // Read-only and without a transaction; the full list is built before the block returns, so the
    // caller gets a snapshot rather than a live view.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM events WHERE isActive = 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are found by name once, before stepping; a missing column throws here
        // instead of reading the wrong field.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfReporterId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reporterId");
        final int _columnIndexOfEventType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventType");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfIsActive = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isActive");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfConfirmCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "confirmCount");
        final int _columnIndexOfIncorrectCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "incorrectCount");
        final int _columnIndexOfTrustScore = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trustScore");
        final int _columnIndexOfPictureUrls = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pictureUrls");
        final int _columnIndexOfRoadSegmentId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "roadSegmentId");
        final List<EventEntity> _result = new ArrayList<EventEntity>();
        while (_stmt.step()) {
          final EventEntity _item;
          final int _tmpId;
          // Integer columns come back as long and are narrowed by a cast, so a stored value
          // outside int range wraps instead of failing.
          _tmpId = (int) (_stmt.getLong(_columnIndexOfId));
          final int _tmpReporterId;
          _tmpReporterId = (int) (_stmt.getLong(_columnIndexOfReporterId));
          final int _tmpEventType;
          _tmpEventType = (int) (_stmt.getLong(_columnIndexOfEventType));
          final String _tmpDescription;
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null;
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription);
          }
          final double _tmpLatitude;
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude);
          final double _tmpLongitude;
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude);
          final boolean _tmpIsActive;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsActive));
          // Any nonzero stored value reads as true, not only 1.
          _tmpIsActive = _tmp != 0;
          final String _tmpCreatedAt;
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmpCreatedAt = null;
          } else {
            _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt);
          }
          final int _tmpConfirmCount;
          _tmpConfirmCount = (int) (_stmt.getLong(_columnIndexOfConfirmCount));
          final int _tmpIncorrectCount;
          _tmpIncorrectCount = (int) (_stmt.getLong(_columnIndexOfIncorrectCount));
          final float _tmpTrustScore;
          // trustScore is read as a double and held as a float, so precision beyond float is lost.
          _tmpTrustScore = (float) (_stmt.getDouble(_columnIndexOfTrustScore));
          final List<String> _tmpPictureUrls;
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfPictureUrls)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfPictureUrls);
          }
          // A NULL column passes null to fromString, which returns an empty list.
          _tmpPictureUrls = StringListConverter.fromString(_tmp_1);
          // The constructor takes every column except roadSegmentId, which is set on the built
          // object right after.
          _item = new EventEntity(_tmpId,_tmpReporterId,_tmpEventType,_tmpDescription,_tmpLatitude,_tmpLongitude,_tmpIsActive,_tmpCreatedAt,_tmpConfirmCount,_tmpIncorrectCount,_tmpTrustScore,_tmpPictureUrls);
          final int _tmpRoadSegmentId;
          _tmpRoadSegmentId = (int) (_stmt.getLong(_columnIndexOfRoadSegmentId));
          _item.roadSegmentId = _tmpRoadSegmentId;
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
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM events";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteNotIn(final List<Integer> ids) {
    // The SQL is built for each call because the placeholder count follows the list size; for
    // three ids the text ends in NOT IN (?,?,?).
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("DELETE FROM events WHERE id NOT IN (");
    // A null list still gets one placeholder, bound to NULL below; x NOT IN (NULL) is never true,
    // so that call deletes no rows.
    final int _inputSize = ids == null ? 1 : ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (ids == null) {
          _stmt.bindNull(_argIndex);
        } else {
          for (Integer _item : ids) {
            // A null element binds NULL, and any NULL in the NOT IN list keeps the test from being
            // true, so ids [4, null] delete no row, not even id 7.
            if (_item == null) {
              _stmt.bindNull(_argIndex);
            } else {
              _stmt.bindLong(_argIndex, _item);
            }
            _argIndex++;
          }
        }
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
