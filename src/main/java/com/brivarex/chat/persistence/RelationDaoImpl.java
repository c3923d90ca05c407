/*
 * Room's implementation of the relation queries. Three adapters and one shared statement are
 * compiled once per instance and reused. Each write runs inside its own transaction, and reads map
 * rows through __readRelations. Inserts and updates share __bindRelation, so both depend on its
 * column order. Most calls run synchronously on the caller's thread; only getRelation defers its
 * query until the Single is subscribed.
 */
package com.brivarex.chat.persistence;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivarex.chat.entities.Relation;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the Relation table, the contacts each user has. The user_id and contact_id keys
 * are checked immediately, so both User rows must exist before a relation is written.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class RelationDaoImpl implements ReceiptDao {
  // Every statement and transaction here runs through this database.
  private final RoomDatabase __db;

  // INSERT OR FAIL: a relation whose id, or whose (user_id, contact_id) pair, is already stored
  // makes the statement throw.
  private final EntityInsertionAdapter<Relation> __insertionAdapterOfRelation;

  // Deletes by id only.
  private final EntityDeletionOrUpdateAdapter<Relation> __deletionAdapterOfRelation;

  // Rewrites every column of the row whose id matches the relation's own.
  private final EntityDeletionOrUpdateAdapter<Relation> __updateAdapterOfRelation;

  // Acquired and released on each call, so the one compiled statement is reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRelation;

  public RelationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRelation = new EntityInsertionAdapter<Relation>(__db) {
      @Override
      public String createQuery() {
        // A relation made on the device has no id yet (-1): SQLite gives it the next one.
        return "INSERT OR FAIL INTO `Relation`(`id`,`user_id`,`contact_id`,`status`,`created_at`,`updated_at`,`deleted_at`,`display_phone`) VALUES (nullif(?, -1),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Relation value) {
        __bindRelation(stmt, value);
      }
    };
    // Deleting a relation whose id is absent changes nothing and raises no error.
    this.__deletionAdapterOfRelation = new EntityDeletionOrUpdateAdapter<Relation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Relation` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Relation value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // UPDATE OR ABORT: an update that would break a constraint makes the statement throw.
    this.__updateAdapterOfRelation = new EntityDeletionOrUpdateAdapter<Relation>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Relation` SET `id` = ?,`user_id` = ?,`contact_id` = ?,`status` = ?,`created_at` = ?,`updated_at` = ?,`deleted_at` = ?,`display_phone` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Relation value) {
        // The id is also written back to itself, so the row keeps its key.
        __bindRelation(stmt, value);
        // The 9th parameter is the WHERE key.
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteRelation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Relation WHERE user_id = ? AND contact_id = ?";
      }
    };
  }

  // Binds the eight columns in the order of the INSERT and UPDATE column lists. display_phone is
  // nullable: true is 1, false is 0, null stays NULL.
  private static void __bindRelation(SupportSQLiteStatement stmt, Relation value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getUserId());
    stmt.bindLong(3, value.getContactId());
    stmt.bindLong(4, value.getStatus());
    // Text timestamps are bound as given, and a null binds NULL.
    if (value.getCreatedAt() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getCreatedAt());
    }
    if (value.getUpdatedAt() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getUpdatedAt());
    }
    if (value.getDeletedAt() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getDeletedAt());
    }
    final Integer _tmp = value.getDisplayPhone() == null ? null : (value.getDisplayPhone() ? 1 : 0);
    if (_tmp == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindLong(8, _tmp);
    }
  }

  @Override
  public void insert(final Relation relation) {
    // endTransaction rolls back unless setTransactionSuccessful ran, so an exception from the
    // insert leaves nothing written and propagates to the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRelation.insert(relation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Relation> relations) {
    // One transaction: a conflicting relation rolls back the whole list.
    __db.beginTransaction();
    try {
      __insertionAdapterOfRelation.insert(relations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<Relation> relations) {
    // All rows update in one transaction. A relation with no matching id updates nothing, while a
    // constraint failure rolls back the whole list.
    __db.beginTransaction();
    try {
      __updateAdapterOfRelation.handleMultiple(relations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRelations(final List<Relation> relations) {
    // One transaction for the whole list; each relation is matched by its id alone.
    __db.beginTransaction();
    try {
      __deletionAdapterOfRelation.handleMultiple(relations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteRelation(final long userId, final long contactId) {
    // The shared statement is bound before the transaction and released in finally, after the
    // transaction ends, so it returns to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRelation.acquire();
    _stmt.bindLong(1, userId);
    _stmt.bindLong(2, contactId);
    __db.beginTransaction();
    try {
      // Removes every row with this user and contact; no match is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRelation.release(_stmt);
    }
  }

  @Override
  public Single<Relation> getRelation(final long userId, final long contactId) {
    final String _sql = "SELECT * FROM Relation WHERE user_id = ? AND contact_id = ? LIMIT 1";
    // Bound at once, but the query runs only when the Single is subscribed, on the subscribing
    // thread, and runs again for each subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, userId);
    _statement.bindLong(2, contactId);
    return Single.fromCallable(new Callable<Relation>() {
      @Override
      public Relation call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<Relation> _list = __readRelations(_cursor);
          // A Single cannot emit null, so no row fails it, as Room does for Single queries.
          if (_list.isEmpty()) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          // LIMIT 1 leaves at most one row, and that row is returned.
          return _list.get(0);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released when the callable is collected rather than after each call, because every
        // subscription reuses the same query.
        _statement.release();
      }
    });
  }

  @Override
  public int countRelations(final long userId, final long contactId) {
    final String _sql = "SELECT count(*) FROM Relation WHERE user_id = ? AND contact_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindLong(1, userId);
    _statement.bindLong(2, contactId);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // count(*) always yields one row; the 0 covers a cursor that has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor closes, which returns the query to Room's shared pool.
      _statement.release();
    }
  }

  @Override
  public List<Relation> getRelationsForUser(final long userId) {
    final String _sql = "SELECT * FROM Relation WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, userId);
    // Runs at once on the caller's thread; no matching rows gives an empty list, never null.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      return __readRelations(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reads every row of a Relation cursor.
  private List<Relation> __readRelations(final Cursor _cursor) {
    // Columns are looked up by name, so the order of SELECT * does not matter; a missing column
    // throws.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
    final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
    final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
    final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deleted_at");
    final int _cursorIndexOfDisplayPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "display_phone");
    // Sized to the row count up front.
    final List<Relation> _result = new ArrayList<Relation>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Relation _item = new Relation();
      _item.setId(_cursor.getLong(_cursorIndexOfId));
      _item.setUserId(_cursor.getLong(_cursorIndexOfUserId));
      _item.setContactId(_cursor.getLong(_cursorIndexOfContactId));
      _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
      // getString returns null for NULL columns, so unset timestamps stay null.
      _item.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
      _item.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
      _item.setDeletedAt(_cursor.getString(_cursorIndexOfDeletedAt));
      final Boolean _tmpDisplayPhone;
      // Checked first so that a NULL stays null instead of reading as false.
      if (_cursor.isNull(_cursorIndexOfDisplayPhone)) {
        _tmpDisplayPhone = null;
      } else {
        // Any non-zero value reads as true.
        _tmpDisplayPhone = _cursor.getInt(_cursorIndexOfDisplayPhone) != 0;
      }
      _item.setDisplayPhone(_tmpDisplayPhone);
      _result.add(_item);
    }
    return _result;
  }
}
