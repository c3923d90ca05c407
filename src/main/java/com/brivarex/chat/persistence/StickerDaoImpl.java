/*
 * Maps StickerPack and Sticker objects to and from their SQLite tables through Room adapters and
 * shared statements. Every write runs inside a transaction that commits only when
 * setTransactionSuccessful is reached, so a throwing insert, update or delete rolls back the whole
 * call. The two deletes reuse compiled statements that are acquired, bound and released around
 * each use. Reads return an RxJava Single whose callable runs the query only when subscribed,
 * builds entities by column name, and reads photos back through the same StringListJson instance
 * that wrote them.
 */
package com.brivarex.chat.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivarex.chat.entities.Sticker;
import com.brivarex.chat.entities.StickerPack;
import com.brivarex.chat.helpers.StringListJson;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for the StickerPack and Sticker tables. A pack's photos are stored as a JSON list;
 * its stickers list is not stored with it but in the Sticker table, keyed by packId.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class StickerDaoImpl implements MediaDao {
  // The one database that every adapter, shared statement and transaction below runs against;
  // reads touch it only when a returned Single is subscribed.
  private final RoomDatabase __db;

  // INSERT OR REPLACE: a stored pack or sticker with the same id is replaced as a whole. Replacing
  // a pack deletes the old row first, which cascades to its stickers.
  private final EntityInsertionAdapter<StickerPack> __insertionAdapterOfStickerPack;

  // Binds id, packId and icon in that order; a null icon is bound as SQL NULL, so replacing a row
  // with a null icon leaves the stored icon empty.
  private final EntityInsertionAdapter<Sticker> __insertionAdapterOfSticker;

  // Reuses the pack binder for the SET values, so id is rewritten too, to the same value bound as
  // the WHERE key; with OR ABORT a constraint conflict throws and the caller's transaction rolls
  // back.
  private final EntityDeletionOrUpdateAdapter<StickerPack> __updateAdapterOfStickerPack;

  // Compiled once and handed out by acquire; release returns it so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteStickersForPack;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStickerPack;

  // One converter serves both directions, so the JSON written at bind time is what fromJson reads
  // back in getAllStickerPacks.
  private final StringListJson __stringListJson = new StringListJson();

  public StickerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStickerPack = new EntityInsertionAdapter<StickerPack>(__db) {
      @Override
      public String createQuery() {
        // This column order fixes the parameter positions 1 to 6 that __bindStickerPack fills;
        // changing one means changing the other and the UPDATE list.
        return "INSERT OR REPLACE INTO `StickerPack`(`id`,`title`,`description`,`icon`,`isMine`,`photos`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerPack value) {
        __bindStickerPack(stmt, value);
      }
    };
    this.__insertionAdapterOfSticker = new EntityInsertionAdapter<Sticker>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Sticker`(`id`,`packId`,`icon`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Sticker value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getPackId());
        if (value.getIcon() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getIcon());
        }
      }
    };
    this.__updateAdapterOfStickerPack = new EntityDeletionOrUpdateAdapter<StickerPack>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `StickerPack` SET `id` = ?,`title` = ?,`description` = ?,`icon` = ?,`isMine` = ?,`photos` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StickerPack value) {
        __bindStickerPack(stmt, value);
        // The 7th parameter is the WHERE key.
        stmt.bindLong(7, value.getId());
      }
    };
    this.__preparedStmtOfDeleteStickersForPack = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Sticker WHERE packId = ?";
      }
    };
    this.__preparedStmtOfDeleteStickerPack = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM StickerPack WHERE id = ?";
      }
    };
  }

  // Binds the six StickerPack columns in the order of the INSERT and UPDATE column lists.
  private void __bindStickerPack(SupportSQLiteStatement stmt, StickerPack value) {
    stmt.bindLong(1, value.getId());
    if (value.getTitle() == null) {
      stmt.bindNull(2);
    } else {
      stmt.bindString(2, value.getTitle());
    }
    if (value.getDescription() == null) {
      stmt.bindNull(3);
    } else {
      stmt.bindString(3, value.getDescription());
    }
    if (value.getIcon() == null) {
      stmt.bindNull(4);
    } else {
      stmt.bindString(4, value.getIcon());
    }
    // SQLite has no boolean type: isMine is stored as 1 or 0, and on reading any non-zero value
    // counts as true.
    stmt.bindLong(5, value.isMine() ? 1 : 0);
    // Photos go into one TEXT column as JSON; when the converter yields null, the column is bound
    // as NULL.
    final String _tmp = __stringListJson.toJson(value.getPhotos());
    if (_tmp == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, _tmp);
    }
  }

  @Override
  public void insertStickerPack(final StickerPack stickerPack) {
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
      // back.
      __insertionAdapterOfStickerPack.insert(stickerPack);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertStickerPacks(final List<StickerPack> stickerPacks) {
    __db.beginTransaction();
    try {
      // All packs share one transaction: a failure on the third of five packs undoes the first two
      // as well.
      __insertionAdapterOfStickerPack.insert(stickerPacks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertStickers(final List<Sticker> stickers) {
    // Each sticker's pack must already be stored: the packId key is checked immediately.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSticker.insert(stickers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateStickerPacks(final List<StickerPack> stickerPacks) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per pack, matched by id; a pack with no stored row changes nothing
      // and raises no error.
      __updateAdapterOfStickerPack.handleMultiple(stickerPacks);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteStickersForPack(final int stickerPackId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStickersForPack.acquire();
    // The id is bound before the transaction starts; the finally block releases the statement even
    // when the delete throws.
    _stmt.bindLong(1, stickerPackId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStickersForPack.release(_stmt);
    }
  }

  @Override
  public void deleteStickerPack(final int stickerPackId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStickerPack.acquire();
    _stmt.bindLong(1, stickerPackId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteStickerPack.release(_stmt);
    }
  }

  @Override
  public Single<List<StickerPack>> getAllStickerPacks() {
    final String _sql = "SELECT * FROM StickerPack";
    // Pooled query with no arguments; it is held until the callable is finalized, not released
    // after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable defers the query to subscription time and reruns it for every subscriber, on
    // whatever scheduler subscribes.
    return Single.fromCallable(new Callable<List<StickerPack>>() {
      @Override
      public List<StickerPack> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are found by name, so SELECT * works whatever the table's column order; a
          // missing column throws rather than reading the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfPhotos = CursorUtil.getColumnIndexOrThrow(_cursor, "photos");
          // Presized to the row count; an empty table yields an empty list, never null.
          final List<StickerPack> _result = new ArrayList<StickerPack>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StickerPack _item = new StickerPack();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
            _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
            _item.setIcon(_cursor.getString(_cursorIndexOfIcon));
            _item.setMine(_cursor.getInt(_cursorIndexOfIsMine) != 0);
            _item.setPhotos(__stringListJson.fromJson(_cursor.getString(_cursorIndexOfPhotos)));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only at garbage collection because the Single may be subscribed again and still
        // needs its bound query.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Sticker>> getStickers(final int stickerPackId) {
    final String _sql = "SELECT * FROM Sticker WHERE packId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // The pack id is bound once here, so every subscription reads the same pack; a pack with no
    // stickers gives an empty list.
    _statement.bindLong(1, stickerPackId);
    return Single.fromCallable(new Callable<List<Sticker>>() {
      @Override
      public List<Sticker> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPackId = CursorUtil.getColumnIndexOrThrow(_cursor, "packId");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final List<Sticker> _result = new ArrayList<Sticker>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Sticker _item = new Sticker();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setPackId(_cursor.getInt(_cursorIndexOfPackId));
            _item.setIcon(_cursor.getString(_cursorIndexOfIcon));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
