/*
 * Stores and reads user records in a Room database table named users. The insert adapter turns a
 * UserEntity into a ten-column INSERT OR REPLACE. Both readers map only the first row back into a
 * UserEntity: getUser wraps the read in LiveData that re-runs when the table changes, and
 * getUserSync runs it once and blocks. clearUser deletes every row. The roles list is stored as
 * text through StringListConverter in both directions, and isPremium is stored as 0 or 1. All work
 * goes through the one RoomDatabase passed in at construction.
 */
package com.bridador.data.local.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.bridador.data.local.converter.StringListConverter;
import com.bridador.data.local.entity.UserEntity;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class UserDao_Impl implements UserDao {
  // Source of connections for every method here; writes and one-shot reads go through
  // DBUtil.performBlocking on it, and the live read goes through its invalidation tracker.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by each insertUser call, so the query text and
  // binding rules live in one place.
  private final EntityInsertAdapter<UserEntity> __insertAdapterOfUserEntity;

  public UserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfUserEntity = new EntityInsertAdapter<UserEntity>() {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a conflicting row be replaced instead of raising a constraint error.
        // The ten placeholders map by position to binding indexes 1 to 10 in bind, so the column
        // list and bind must change together.
        return "INSERT OR REPLACE INTO `users` (`id`,`subjectId`,`email`,`displayName`,`role`,`roles`,`pointBalance`,`isPremium`,`premiumEndDate`,`qrPaymentLink`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Indexes are 1-based and follow the column order of the query above. Each nullable text
      // field is bound as SQL NULL when absent, never as an empty string.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @Nullable final UserEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getSubjectId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getSubjectId());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getEmail());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDisplayName());
        }
        if (entity.getRole() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getRole());
        }
        // The list is flattened to a single text value by the converter; if the converter returns
        // null, column 6 is bound as NULL.
        final String _tmp = StringListConverter.fromList(entity.getRoles());
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, _tmp);
        }
        statement.bindDouble(7, entity.getPointBalance());
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers turn any
        // non-zero value back into true.
        final int _tmp_1 = entity.isPremium() ? 1 : 0;
        statement.bindLong(8, _tmp_1);
        if (entity.getPremiumEndDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getPremiumEndDate());
        }
        if (entity.getQrPaymentLink() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getQrPaymentLink());
        }
      }
    };
  }

  @Override
  public void insertUser(final UserEntity user) {
    // Uses a writable connection inside a transaction and blocks the calling thread until the
    // insert finishes. The lambda returns null only because the block must produce a value.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfUserEntity.insert(_connection, user);
      return null;
    });
  }

  @Override
  public LiveData<UserEntity> getUser() {
    // The query runs again each time the users table is invalidated, for example after insertUser
    // or clearUser writes to it, so observers see the new row or null.
    return __db.getInvalidationTracker().createLiveData(new String[] {"users"}, false, (_connection) -> {
      final String _sql = "SELECT * FROM users LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are looked up by name, so the order produced by SELECT * does not matter; a
        // missing column throws instead of reading the wrong index.
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfRoles = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "roles");
        final int _columnIndexOfPointBalance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pointBalance");
        final int _columnIndexOfIsPremium = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isPremium");
        final int _columnIndexOfPremiumEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "premiumEndDate");
        final int _columnIndexOfQrPaymentLink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrPaymentLink");
        final UserEntity _result;
        // step returns false when the table is empty, and the result is then null. Because of
        // LIMIT 1, at most one row is ever mapped.
        if (_stmt.step()) {
          final UserEntity _tmp;
          _tmp = new UserEntity();
          // The stored 64-bit value is narrowed to int. For example, 2147483648 would wrap to
          // -2147483648.
          _tmp.setId((int) (_stmt.getLong(_columnIndexOfId)));
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmp.setSubjectId(null);
          } else {
            _tmp.setSubjectId(_stmt.getText(_columnIndexOfSubjectId));
          }
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmp.setEmail(null);
          } else {
            _tmp.setEmail(_stmt.getText(_columnIndexOfEmail));
          }
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmp.setDisplayName(null);
          } else {
            _tmp.setDisplayName(_stmt.getText(_columnIndexOfDisplayName));
          }
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmp.setRole(null);
          } else {
            _tmp.setRole(_stmt.getText(_columnIndexOfRole));
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfRoles)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfRoles);
          }
          // A NULL column is passed to the converter as null, so what roles becomes for a missing
          // value depends on StringListConverter.fromString.
          _tmp.setRoles(StringListConverter.fromString(_tmp_1));
          // pointBalance has no null check; SQLite reads a NULL as 0.0 through getDouble.
          _tmp.setPointBalance(_stmt.getDouble(_columnIndexOfPointBalance));
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsPremium));
          // 1 gives true and 0 gives false; any other non-zero value, such as 2, also gives true.
          _tmp.setPremium(_tmp_2 != 0);
          if (_stmt.isNull(_columnIndexOfPremiumEndDate)) {
            _tmp.setPremiumEndDate(null);
          } else {
            _tmp.setPremiumEndDate(_stmt.getText(_columnIndexOfPremiumEndDate));
          }
          if (_stmt.isNull(_columnIndexOfQrPaymentLink)) {
            _tmp.setQrPaymentLink(null);
          } else {
            _tmp.setQrPaymentLink(_stmt.getText(_columnIndexOfQrPaymentLink));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closes the statement even when a column lookup throws, so the prepared statement is
        // never left open.
        _stmt.close();
      }
    });
  }

  @Override
  public UserEntity getUserSync() {
    // Uses a read-only connection outside a transaction and maps the row exactly as getUser does,
    // but once. It returns the entity, or null when the table is empty, straight to the caller
    // while blocking its thread.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM users LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
        final int _columnIndexOfSubjectId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "subjectId");
        final int _columnIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final int _columnIndexOfRole = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "role");
        final int _columnIndexOfRoles = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "roles");
        final int _columnIndexOfPointBalance = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pointBalance");
        final int _columnIndexOfIsPremium = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isPremium");
        final int _columnIndexOfPremiumEndDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "premiumEndDate");
        final int _columnIndexOfQrPaymentLink = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qrPaymentLink");
        final UserEntity _result;
        if (_stmt.step()) {
          final UserEntity _tmp;
          _tmp = new UserEntity();
          _tmp.setId((int) (_stmt.getLong(_columnIndexOfId)));
          if (_stmt.isNull(_columnIndexOfSubjectId)) {
            _tmp.setSubjectId(null);
          } else {
            _tmp.setSubjectId(_stmt.getText(_columnIndexOfSubjectId));
          }
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmp.setEmail(null);
          } else {
            _tmp.setEmail(_stmt.getText(_columnIndexOfEmail));
          }
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmp.setDisplayName(null);
          } else {
            _tmp.setDisplayName(_stmt.getText(_columnIndexOfDisplayName));
          }
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmp.setRole(null);
          } else {
            _tmp.setRole(_stmt.getText(_columnIndexOfRole));
          }
          final String _tmp_1;
          if (_stmt.isNull(_columnIndexOfRoles)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfRoles);
          }
          _tmp.setRoles(StringListConverter.fromString(_tmp_1));
          _tmp.setPointBalance(_stmt.getDouble(_columnIndexOfPointBalance));
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsPremium));
          _tmp.setPremium(_tmp_2 != 0);
          if (_stmt.isNull(_columnIndexOfPremiumEndDate)) {
            _tmp.setPremiumEndDate(null);
          } else {
            _tmp.setPremiumEndDate(_stmt.getText(_columnIndexOfPremiumEndDate));
          }
          if (_stmt.isNull(_columnIndexOfQrPaymentLink)) {
            _tmp.setQrPaymentLink(null);
          } else {
            _tmp.setQrPaymentLink(_stmt.getText(_columnIndexOfQrPaymentLink));
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void clearUser() {
    // Runs in a write transaction like insertUser; any live getUser observers then re-query and
    // receive null.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM users";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // DELETE with no WHERE clause removes every row; one step runs it, and no result rows are
        // read.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list, so no converter instances have to be supplied to the database builder;
  // StringListConverter is only called through its static methods here.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
