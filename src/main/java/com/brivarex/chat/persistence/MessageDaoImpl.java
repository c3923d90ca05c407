/*
 * Stores chat messages in the SQLite table Message and reads them back, on top of Room's adapter
 * and statement helpers. Every write wraps its statement in a transaction on the shared database
 * and ends it in a finally block. Reads come in three kinds. Some run at once on the calling
 * thread, some are deferred into a Single that queries on subscription, and some are Flowables
 * that query again whenever the Message table changes. Two converter instances, shared by every
 * writer and reader, turn the JSON columns meta, objects and source into objects and back. The
 * paged reads join each message to its sender in User and to the message it references.
 */
package com.brivarex.chat.persistence;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivarex.chat.entities.Message;
import com.brivarex.chat.entities.MessagePair;
import com.brivarex.chat.entities.User2;
import com.brivarex.chat.helpers.AbJsonConverter;
import com.brivarex.chat.helpers.MetaJsonConverter;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements ThreadMessageDao by mapping each call to one SQL statement. Column names are spelled
 * out in every query and lookup, so renaming a column means changing the insert, update and read
 * paths together.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDaoImpl implements ThreadMessageDao {
  // The one database every adapter, shared statement and query below runs against; all
  // transactions begin and end on it.
  private final RoomDatabase __db;

  // Used by insert and insertAll. Its INSERT OR ABORT makes a row that breaks a constraint throw,
  // which then rolls back the caller's transaction.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // Used by insertIgnore and insertAllIgnore. Its INSERT OR IGNORE skips a row that breaks a
  // constraint without throwing and keeps going with the rest.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage_1;

  // Used by delete and deleteAll(List). It matches rows on global_id alone, so the other fields of
  // the Message passed in play no part in which row goes.
  private final EntityDeletionOrUpdateAdapter<Message> __deletionAdapterOfMessage;

  // Used by update and updateAll. It rewrites all 22 columns of the row whose global_id equals the
  // Message's own global id.
  private final EntityDeletionOrUpdateAdapter<Message> __updateAdapterOfMessage;

  // Deletes every message of one thread and returns how many rows went; see deleteByThread.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByThread;

  // Deletes by a bare id string and reports the row count. delete(Message) matches on the same
  // global_id column but takes a whole Message.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Empties the Message table; see the no-argument deleteAll.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Handles the meta column (toJson and fromJson) and the objects column (toJsonList and
  // parseMessageList). One instance serves every method, so any state it holds is shared across
  // calls.
  private final MetaJsonConverter __meta_MetaJsonConverter = new MetaJsonConverter();

  // Serializes the source column in both directions; used for nothing else here.
  private final AbJsonConverter __ab_AbJsonConverter = new AbJsonConverter();

  // Only builds the adapter and statement objects; nothing is run yet. A shared statement compiles
  // its SQL the first time it is acquired. The caller passes in the database, and it stays fixed
  // for the life of this object.
  public MessageDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter with abort-on-conflict. The bind method below fills the 22 placeholders in
    // the exact column order of the INSERT.
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // The column list and the order of the 22 placeholders must match the bind indexes 1 to 22
        // below one for one. Adding a column means changing this string, both insert binders and
        // the update binder.
        return "INSERT OR ABORT INTO `Message`(`global_id`,`content`,`mtype`,`mthread`,`meta`,`reference_type`,`reference_id`,`target_type`,`mtarget_id`,`sender_id`,`direction`,`status`,`time_created`,`time_received`,`time_server`,`is_selected`,`conversation_name`,`conversation_photo`,`source`,`is_edited`,`objects`,`is_premium`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // A null global id is stored as SQL NULL. Such a row can never be matched later by delete,
        // update or getByGlobalId, since "global_id = NULL" is never true in SQL.
        if (value.getGlobalId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGlobalId());
        }
        if (value.getContent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContent());
        }
        // mtype is always bound as a number and is never NULL. The paged readers depend on this
        // when they decide whether a joined row holds a message.
        stmt.bindLong(3, value.getType());
        if (value.getThread() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThread());
        }
        // meta goes through the converter first. If the converter returns null the column is
        // written as NULL rather than as a string.
        final String _tmp = __meta_MetaJsonConverter.toJson(value.getMeta());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getReferenceType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getReferenceType());
        }
        if (value.getReferenceId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReferenceId());
        }
        if (value.getTargetType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTargetType());
        }
        // Index 9 holds mtarget_id. Indexes 9 to 15 are primitive longs and ints, so they are
        // never NULL and a zero is stored as 0.
        stmt.bindLong(9, value.getTargetId());
        stmt.bindLong(10, value.getSenderId());
        stmt.bindLong(11, value.getDirection());
        stmt.bindLong(12, value.getStatus());
        stmt.bindLong(13, value.getTimeCreated());
        stmt.bindLong(14, value.getTimeReceived());
        stmt.bindLong(15, value.getTimeServer());
        // SQLite has no boolean type, so true is stored as 1 and false as 0. The readers turn any
        // non-zero value back into true.
        final int _tmp_1 = value.isSelected() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        if (value.getConversationName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getConversationName());
        }
        if (value.getConversationPhoto() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getConversationPhoto());
        }
        // source is the one column written through AbJsonConverter; getters and readers must pair
        // it with that converter's fromJson.
        final String _tmp_2 = __ab_AbJsonConverter.toJson(value.getSource());
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        final int _tmp_3 = value.isEdited() ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
        // objects is written with toJsonList and read back with parseMessageList, not with
        // fromJson. The pair must stay in step or old rows will stop parsing.
        final String _tmp_4 = __meta_MetaJsonConverter.toJsonList(value.getObjects());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        final int _tmp_5 = value.isPremium() ? 1 : 0;
        // is_premium is the last of the 22 placeholders; any new column goes after it in both the
        // SQL and the binders.
        stmt.bindLong(22, _tmp_5);
      }
    };
    // Same column mapping as the abort adapter above. Only the conflict clause differs, so a
    // change to one binder must be made in the other too.
    this.__insertionAdapterOfMessage_1 = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR IGNORE: a row that would break a uniqueness or NOT NULL rule is dropped
        // quietly, and the existing row is left untouched.
        return "INSERT OR IGNORE INTO `Message`(`global_id`,`content`,`mtype`,`mthread`,`meta`,`reference_type`,`reference_id`,`target_type`,`mtarget_id`,`sender_id`,`direction`,`status`,`time_created`,`time_received`,`time_server`,`is_selected`,`conversation_name`,`conversation_photo`,`source`,`is_edited`,`objects`,`is_premium`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        if (value.getGlobalId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGlobalId());
        }
        if (value.getContent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContent());
        }
        stmt.bindLong(3, value.getType());
        if (value.getThread() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThread());
        }
        final String _tmp = __meta_MetaJsonConverter.toJson(value.getMeta());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getReferenceType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getReferenceType());
        }
        if (value.getReferenceId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReferenceId());
        }
        if (value.getTargetType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTargetType());
        }
        stmt.bindLong(9, value.getTargetId());
        stmt.bindLong(10, value.getSenderId());
        stmt.bindLong(11, value.getDirection());
        stmt.bindLong(12, value.getStatus());
        stmt.bindLong(13, value.getTimeCreated());
        stmt.bindLong(14, value.getTimeReceived());
        stmt.bindLong(15, value.getTimeServer());
        final int _tmp_1 = value.isSelected() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        if (value.getConversationName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getConversationName());
        }
        if (value.getConversationPhoto() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getConversationPhoto());
        }
        final String _tmp_2 = __ab_AbJsonConverter.toJson(value.getSource());
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        final int _tmp_3 = value.isEdited() ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
        final String _tmp_4 = __meta_MetaJsonConverter.toJsonList(value.getObjects());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        final int _tmp_5 = value.isPremium() ? 1 : 0;
        stmt.bindLong(22, _tmp_5);
      }
    };
    // Deletion adapter. Room calls bind once per Message and runs the DELETE for each one.
    this.__deletionAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // Only global_id decides which row goes, so a stale Message object still deletes the
        // current row with that id.
        return "DELETE FROM `Message` WHERE `global_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // A null global id binds NULL, which matches no row, so the delete affects nothing.
        if (value.getGlobalId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGlobalId());
        }
      }
    };
    // Update adapter used by update and updateAll. Placeholders 1 to 22 carry the new values and
    // placeholder 23 picks the row.
    this.__updateAdapterOfMessage = new EntityDeletionOrUpdateAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT writes every column, not just those that changed. global_id is set to
        // itself, because index 23 comes from the same getter as index 1.
        return "UPDATE OR ABORT `Message` SET `global_id` = ?,`content` = ?,`mtype` = ?,`mthread` = ?,`meta` = ?,`reference_type` = ?,`reference_id` = ?,`target_type` = ?,`mtarget_id` = ?,`sender_id` = ?,`direction` = ?,`status` = ?,`time_created` = ?,`time_received` = ?,`time_server` = ?,`is_selected` = ?,`conversation_name` = ?,`conversation_photo` = ?,`source` = ?,`is_edited` = ?,`objects` = ?,`is_premium` = ? WHERE `global_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Placeholders 1 to 22 repeat the insert binders' mapping exactly; only index 23 is extra.
        if (value.getGlobalId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getGlobalId());
        }
        if (value.getContent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContent());
        }
        stmt.bindLong(3, value.getType());
        if (value.getThread() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getThread());
        }
        final String _tmp = __meta_MetaJsonConverter.toJson(value.getMeta());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        if (value.getReferenceType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getReferenceType());
        }
        if (value.getReferenceId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getReferenceId());
        }
        if (value.getTargetType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getTargetType());
        }
        stmt.bindLong(9, value.getTargetId());
        stmt.bindLong(10, value.getSenderId());
        stmt.bindLong(11, value.getDirection());
        stmt.bindLong(12, value.getStatus());
        stmt.bindLong(13, value.getTimeCreated());
        stmt.bindLong(14, value.getTimeReceived());
        stmt.bindLong(15, value.getTimeServer());
        final int _tmp_1 = value.isSelected() ? 1 : 0;
        stmt.bindLong(16, _tmp_1);
        if (value.getConversationName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getConversationName());
        }
        if (value.getConversationPhoto() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getConversationPhoto());
        }
        final String _tmp_2 = __ab_AbJsonConverter.toJson(value.getSource());
        if (_tmp_2 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, _tmp_2);
        }
        final int _tmp_3 = value.isEdited() ? 1 : 0;
        stmt.bindLong(20, _tmp_3);
        final String _tmp_4 = __meta_MetaJsonConverter.toJsonList(value.getObjects());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        final int _tmp_5 = value.isPremium() ? 1 : 0;
        stmt.bindLong(22, _tmp_5);
        // The WHERE key comes from the Message being saved. If no row has that global id, the
        // update changes nothing and raises no error.
        if (value.getGlobalId() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getGlobalId());
        }
      }
    };
    // Shared statement for deleteByThread. Room hands out one compiled copy at a time through
    // acquire and release.
    this.__preparedStmtOfDeleteByThread = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // mthread equality only; bound at index 1 by deleteByThread.
        final String _query = "DELETE FROM Message WHERE mthread = ?";
        return _query;
      }
    };
    // Shared statement for deleteById; the same key match as the deletion adapter, but bound from
    // a plain string.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Message WHERE global_id = ?";
        return _query;
      }
    };
    // Shared statement with no parameters, used by the no-argument deleteAll.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Message";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Message message) {
    // The transaction begins before the insert, so a failure leaves no partial row.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(message);
      // Marks the work to be committed; endTransaction in the finally block does the actual commit
      // or rollback.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertIgnore(final Message message) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAllIgnore(final List<Message> messages) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage_1.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Message message) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<Message> messages) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Message message) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handle(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteByThread(final String threadId) {
    // Borrows the shared compiled statement. It must be released in the finally block below so
    // later callers can reuse it, even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByThread.acquire();
    int _argIndex = 1;
    // A null threadId binds NULL; "mthread = NULL" matches nothing, so the method returns 0.
    if (threadId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, threadId);
    }
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows the DELETE removed. That count is returned
      // only after the commit has been marked.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction has ended, so it is never handed to
      // another caller while this delete may still roll back.
      __preparedStmtOfDeleteByThread.release(_stmt);
    }
  }

  @Override
  public int deleteById(final String globalId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    if (globalId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, globalId);
    }
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public Single<List<Message>> getMessagesForThread(final String threadId) {
    final String _sql = "SELECT * FROM Message WHERE mthread = ? ORDER BY time_server ASC";
    // Takes a query object from Room's pool with one argument slot. The thread id is bound now,
    // when the method is called, not at subscription time.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (threadId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threadId);
    }
    // fromCallable runs call() on each subscription, on whatever scheduler the subscriber chooses,
    // and emits its list or the exception it threw.
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        // Runs the bound SELECT against the database; the cursor is closed in the finally block
        // below whatever happens.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are looked up by name, so the column order of SELECT * does not matter; a
          // missing column throws before any row is read.
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
          final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
          final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
          final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
          final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
          final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
          final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
          final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
          final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
          // Sized from the row count so the list does not grow while it is being filled; an empty
          // result gives an empty list, not null.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            final String _tmpGlobalId;
            _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
            _item.setGlobalId(_tmpGlobalId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpThread;
            _tmpThread = _cursor.getString(_cursorIndexOfThread);
            _item.setThread(_tmpThread);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMeta);
            // The meta string, which may be null, is turned back into an object by the same
            // converter that wrote it.
            _item.setMeta(__meta_MetaJsonConverter.fromJson(_tmp));
            final String _tmpReferenceType;
            _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
            _item.setReferenceType(_tmpReferenceType);
            final String _tmpReferenceId;
            _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
            _item.setReferenceId(_tmpReferenceId);
            final String _tmpTargetType;
            _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
            _item.setTargetType(_tmpTargetType);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            _item.setTargetId(_tmpTargetId);
            final long _tmpSenderId;
            _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
            _item.setSenderId(_tmpSenderId);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item.setDirection(_tmpDirection);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeReceived;
            _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
            _item.setTimeReceived(_tmpTimeReceived);
            final long _tmpTimeServer;
            _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
            _item.setTimeServer(_tmpTimeServer);
            final boolean _tmpSelected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSelected);
            // Any non-zero integer counts as true, so a stored 1 or 2 both read as selected and
            // only 0 reads as false.
            _tmpSelected = _tmp_1 != 0;
            _item.setSelected(_tmpSelected);
            final String _tmpConversationName;
            _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
            _item.setConversationName(_tmpConversationName);
            final String _tmpConversationPhoto;
            _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
            _item.setConversationPhoto(_tmpConversationPhoto);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(__ab_AbJsonConverter.fromJson(_tmp_2));
            final boolean _tmpEdited;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_3 != 0;
            _item.setEdited(_tmpEdited);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfObjects);
            // parseMessageList undoes the toJsonList used on write for this column.
            _item.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_4));
            final boolean _tmpPremium;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPremium);
            _tmpPremium = _tmp_5 != 0;
            _item.setPremium(_tmpPremium);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here also covers a converter that throws mid-row; the exception then reaches
          // the Single's subscriber as an error.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<MessagePair>> getMessagesForThreadPage(final String threadId, final int from,
      final int limit) {
    // LIMIT a, b in SQLite means skip a rows, then take b. The LEFT JOIN keeps messages with no
    // matching referenced row. The INNER JOIN drops any message whose sender_id has no User row.
    // The ref_ aliases keep m2's columns apart from m's columns of the same name.
    final String _sql = "SELECT m.*,u.*, m2.global_id 'ref_global_id', m2.content 'ref_content', m2.mtype 'ref_mtype', m2.mthread 'ref_mthread',m2.meta 'ref_meta',m2.sender_id 'ref_sender_id' FROM Message AS m LEFT JOIN Message as m2 ON m2.global_id = m.reference_id INNER JOIN User as u on u.id = m.sender_id  WHERE m.mthread = ? ORDER BY m.time_server DESC LIMIT ?, ?";
    // Three argument slots: thread id, offset and count, in that order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (threadId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threadId);
    }
    _argIndex = 2;
    // Offset. With from = 40 and limit = 20 the page holds the 41st to 60th newest messages; from
    // = 0 starts at the newest.
    _statement.bindLong(_argIndex, from);
    _argIndex = 3;
    // Row count. A negative value means no upper bound in SQLite, and 0 gives an empty page.
    _statement.bindLong(_argIndex, limit);
    return Single.fromCallable(new Callable<List<MessagePair>>() {
      @Override
      public List<MessagePair> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Message columns come from m.*. Because lookups go by bare name, a User column with the
          // same name as a Message column would make this mapping ambiguous.
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
          final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
          final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
          final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
          final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
          final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
          final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
          final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
          final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
          // User columns come from u.*; User2 is filled from these 20 names.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfUserLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLevel");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfRefLink = CursorUtil.getColumnIndexOrThrow(_cursor, "refLink");
          final int _cursorIndexOfPrivacyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "privacy_mode");
          final int _cursorIndexOfIsFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
          // The referenced message's six columns, read under their ref_ aliases.
          final int _cursorIndexOfGlobalId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_global_id");
          final int _cursorIndexOfContent_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_content");
          final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_mtype");
          final int _cursorIndexOfThread_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_mthread");
          final int _cursorIndexOfMeta_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_meta");
          final int _cursorIndexOfSenderId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_sender_id");
          final List<MessagePair> _result = new ArrayList<MessagePair>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessagePair _item;
            final Message _tmpFirst;
            final boolean _tmp;
            // first is null only when all 22 Message columns are NULL. The adapters above always
            // bind mtype as a number, so a row they wrote never yields a null first.
            _tmp = _cursor.isNull(_cursorIndexOfGlobalId) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfThread) && _cursor.isNull(_cursorIndexOfMeta) && _cursor.isNull(_cursorIndexOfReferenceType) && _cursor.isNull(_cursorIndexOfReferenceId) && _cursor.isNull(_cursorIndexOfTargetType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfDirection) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfTimeReceived) && _cursor.isNull(_cursorIndexOfTimeServer) && _cursor.isNull(_cursorIndexOfSelected) && _cursor.isNull(_cursorIndexOfConversationName) && _cursor.isNull(_cursorIndexOfConversationPhoto) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEdited) && _cursor.isNull(_cursorIndexOfObjects) && _cursor.isNull(_cursorIndexOfPremium);
            if (_tmp) {
              _tmpFirst = null;
            } else {
              // Each field is copied as in getMessagesForThread, with the same converters and the
              // same non-zero-is-true rule.
              _tmpFirst = new Message();
              final String _tmpGlobalId;
              _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
              _tmpFirst.setGlobalId(_tmpGlobalId);
              final String _tmpContent;
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
              _tmpFirst.setContent(_tmpContent);
              final int _tmpType;
              _tmpType = _cursor.getInt(_cursorIndexOfType);
              _tmpFirst.setType(_tmpType);
              final String _tmpThread;
              _tmpThread = _cursor.getString(_cursorIndexOfThread);
              _tmpFirst.setThread(_tmpThread);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfMeta);
              _tmpFirst.setMeta(__meta_MetaJsonConverter.fromJson(_tmp_1));
              final String _tmpReferenceType;
              _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
              _tmpFirst.setReferenceType(_tmpReferenceType);
              final String _tmpReferenceId;
              _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
              _tmpFirst.setReferenceId(_tmpReferenceId);
              final String _tmpTargetType;
              _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
              _tmpFirst.setTargetType(_tmpTargetType);
              final long _tmpTargetId;
              _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
              _tmpFirst.setTargetId(_tmpTargetId);
              final long _tmpSenderId;
              _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
              _tmpFirst.setSenderId(_tmpSenderId);
              final int _tmpDirection;
              _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
              _tmpFirst.setDirection(_tmpDirection);
              final int _tmpStatus;
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
              _tmpFirst.setStatus(_tmpStatus);
              final long _tmpTimeCreated;
              _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
              _tmpFirst.setTimeCreated(_tmpTimeCreated);
              final long _tmpTimeReceived;
              _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
              _tmpFirst.setTimeReceived(_tmpTimeReceived);
              final long _tmpTimeServer;
              _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
              _tmpFirst.setTimeServer(_tmpTimeServer);
              final boolean _tmpSelected;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfSelected);
              _tmpSelected = _tmp_2 != 0;
              _tmpFirst.setSelected(_tmpSelected);
              final String _tmpConversationName;
              _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
              _tmpFirst.setConversationName(_tmpConversationName);
              final String _tmpConversationPhoto;
              _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
              _tmpFirst.setConversationPhoto(_tmpConversationPhoto);
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfSource);
              _tmpFirst.setSource(__ab_AbJsonConverter.fromJson(_tmp_3));
              final boolean _tmpEdited;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfEdited);
              _tmpEdited = _tmp_4 != 0;
              _tmpFirst.setEdited(_tmpEdited);
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfObjects);
              _tmpFirst.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_5));
              final boolean _tmpPremium;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfPremium);
              _tmpPremium = _tmp_6 != 0;
              _tmpFirst.setPremium(_tmpPremium);
            }
            final User2 _tmpAttachment;
            final boolean _tmp_7;
            // attachment is null only when all 20 User columns are NULL. The INNER JOIN on u.id =
            // m.sender_id needs a non-NULL id, so every row of this query gets a User2.
            _tmp_7 = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfPhone) && _cursor.isNull(_cursorIndexOfPhoto) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfUserLevel) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfBio) && _cursor.isNull(_cursorIndexOfUsername) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfRefLink) && _cursor.isNull(_cursorIndexOfPrivacyMode) && _cursor.isNull(_cursorIndexOfIsFirst) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfIsMine) && _cursor.isNull(_cursorIndexOfIsBlocked) && _cursor.isNull(_cursorIndexOfProfileType);
            if (_tmp_7) {
              _tmpAttachment = null;
            } else {
              // User2 is filled from the joined User columns; id becomes userId, and the four flag
              // columns are read as non-zero-is-true.
              _tmpAttachment = new User2();
              final long _tmpUserId;
              _tmpUserId = _cursor.getLong(_cursorIndexOfId);
              _tmpAttachment.setUserId(_tmpUserId);
              final String _tmpPhone;
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              _tmpAttachment.setPhone(_tmpPhone);
              final String _tmpPhoto;
              _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
              _tmpAttachment.setPhoto(_tmpPhoto);
              final String _tmpEmail;
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
              _tmpAttachment.setEmail(_tmpEmail);
              final int _tmpActive;
              _tmpActive = _cursor.getInt(_cursorIndexOfActive);
              _tmpAttachment.setActive(_tmpActive);
              final int _tmpUserLevel;
              _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
              _tmpAttachment.setUserLevel(_tmpUserLevel);
              final String _tmpToken;
              _tmpToken = _cursor.getString(_cursorIndexOfToken);
              _tmpAttachment.setToken(_tmpToken);
              final String _tmpFirstName;
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
              _tmpAttachment.setFirstName(_tmpFirstName);
              final String _tmpLastName;
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              _tmpAttachment.setLastName(_tmpLastName);
              final int _tmpBirthday;
              _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
              _tmpAttachment.setBirthday(_tmpBirthday);
              final String _tmpBio;
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
              _tmpAttachment.setBio(_tmpBio);
              final String _tmpUsername;
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
              _tmpAttachment.setUsername(_tmpUsername);
              final int _tmpGender;
              _tmpGender = _cursor.getInt(_cursorIndexOfGender);
              _tmpAttachment.setGender(_tmpGender);
              final String _tmpRefLink;
              _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
              _tmpAttachment.setRefLink(_tmpRefLink);
              final int _tmpPrivacyMode;
              _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
              _tmpAttachment.setPrivacyMode(_tmpPrivacyMode);
              final boolean _tmpIsFirst;
              final int _tmp_8;
              _tmp_8 = _cursor.getInt(_cursorIndexOfIsFirst);
              _tmpIsFirst = _tmp_8 != 0;
              _tmpAttachment.setFirst(_tmpIsFirst);
              final boolean _tmpIsActive;
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfIsActive);
              _tmpIsActive = _tmp_9 != 0;
              _tmpAttachment.setActive(_tmpIsActive);
              final boolean _tmpIsMine;
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfIsMine);
              _tmpIsMine = _tmp_10 != 0;
              _tmpAttachment.setMine(_tmpIsMine);
              final boolean _tmpIsBlocked;
              final int _tmp_11;
              _tmp_11 = _cursor.getInt(_cursorIndexOfIsBlocked);
              _tmpIsBlocked = _tmp_11 != 0;
              _tmpAttachment.setBlocked(_tmpIsBlocked);
              final int _tmpProfileType;
              _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
              _tmpAttachment.setProfileType(_tmpProfileType);
            }
            // second holds the referenced message, if any.
            final Message _tmpSecond;
            final boolean _tmp_12;
            // When reference_id is NULL or points at no stored message, the LEFT JOIN gives NULL
            // in all six ref_ columns and second stays null.
            _tmp_12 = _cursor.isNull(_cursorIndexOfGlobalId_1) && _cursor.isNull(_cursorIndexOfContent_1) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfThread_1) && _cursor.isNull(_cursorIndexOfMeta_1) && _cursor.isNull(_cursorIndexOfSenderId_1);
            if (_tmp_12) {
              _tmpSecond = null;
            } else {
              // Only six fields of the referenced message are read. Its status, times, target and
              // the rest keep whatever a new Message starts with.
              _tmpSecond = new Message();
              final String _tmpGlobalId_1;
              _tmpGlobalId_1 = _cursor.getString(_cursorIndexOfGlobalId_1);
              _tmpSecond.setGlobalId(_tmpGlobalId_1);
              final String _tmpContent_1;
              _tmpContent_1 = _cursor.getString(_cursorIndexOfContent_1);
              _tmpSecond.setContent(_tmpContent_1);
              final int _tmpType_1;
              _tmpType_1 = _cursor.getInt(_cursorIndexOfType_1);
              _tmpSecond.setType(_tmpType_1);
              final String _tmpThread_1;
              _tmpThread_1 = _cursor.getString(_cursorIndexOfThread_1);
              _tmpSecond.setThread(_tmpThread_1);
              final String _tmp_13;
              _tmp_13 = _cursor.getString(_cursorIndexOfMeta_1);
              _tmpSecond.setMeta(__meta_MetaJsonConverter.fromJson(_tmp_13));
              final long _tmpSenderId_1;
              _tmpSenderId_1 = _cursor.getLong(_cursorIndexOfSenderId_1);
              _tmpSecond.setSenderId(_tmpSenderId_1);
            }
            // Each row becomes one pair, and the list keeps the query's newest-first order.
            _item = new MessagePair();
            _item.setFirst(_tmpFirst);
            _item.setAttachment(_tmpAttachment);
            _item.setSecond(_tmpSecond);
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

  @Override
  public Single<List<MessagePair>> getMessagesForThreadAndTimeServerWithReferenced(final String threadId, final long beforeTimeServer,
      final int limit) {
    // "? > m.time_server" is strict. With beforeTimeServer 1000, limit 3 and stored times 1000,
    // 990, 980 and 970, the result is 990, 980 and 970. A message at exactly 1000 is left out.
    final String _sql = "SELECT m.*,u.*, m2.global_id 'ref_global_id', m2.content 'ref_content', m2.mtype 'ref_mtype', m2.mthread 'ref_mthread',m2.meta 'ref_meta',m2.sender_id 'ref_sender_id' FROM Message AS m LEFT JOIN Message as m2 ON m2.global_id = m.reference_id INNER JOIN User as u on u.id = m.sender_id  WHERE m.mthread = ? AND ? > m.time_server ORDER BY m.time_server DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (threadId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threadId);
    }
    _argIndex = 2;
    // Passing the time_server of the oldest message already shown fetches the next older page.
    _statement.bindLong(_argIndex, beforeTimeServer);
    _argIndex = 3;
    // Plain LIMIT, with no offset. A negative value means no upper bound and 0 gives an empty
    // list.
    _statement.bindLong(_argIndex, limit);
    return Single.fromCallable(new Callable<List<MessagePair>>() {
      @Override
      public List<MessagePair> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
          final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
          final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
          final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
          final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
          final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
          final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
          final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
          final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
          final int _cursorIndexOfPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "photo");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfActive = CursorUtil.getColumnIndexOrThrow(_cursor, "active");
          final int _cursorIndexOfUserLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLevel");
          final int _cursorIndexOfToken = CursorUtil.getColumnIndexOrThrow(_cursor, "token");
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
          final int _cursorIndexOfBirthday = CursorUtil.getColumnIndexOrThrow(_cursor, "birthday");
          final int _cursorIndexOfBio = CursorUtil.getColumnIndexOrThrow(_cursor, "bio");
          final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "gender");
          final int _cursorIndexOfRefLink = CursorUtil.getColumnIndexOrThrow(_cursor, "refLink");
          final int _cursorIndexOfPrivacyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "privacy_mode");
          final int _cursorIndexOfIsFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
          final int _cursorIndexOfGlobalId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_global_id");
          final int _cursorIndexOfContent_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_content");
          final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_mtype");
          final int _cursorIndexOfThread_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_mthread");
          final int _cursorIndexOfMeta_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_meta");
          final int _cursorIndexOfSenderId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "ref_sender_id");
          final List<MessagePair> _result = new ArrayList<MessagePair>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessagePair _item;
            final Message _tmpFirst;
            final boolean _tmp;
            // Same null rule as in getMessagesForThreadPage: first is null only when all Message columns are
            // NULL.
            _tmp = _cursor.isNull(_cursorIndexOfGlobalId) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfThread) && _cursor.isNull(_cursorIndexOfMeta) && _cursor.isNull(_cursorIndexOfReferenceType) && _cursor.isNull(_cursorIndexOfReferenceId) && _cursor.isNull(_cursorIndexOfTargetType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfDirection) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfTimeReceived) && _cursor.isNull(_cursorIndexOfTimeServer) && _cursor.isNull(_cursorIndexOfSelected) && _cursor.isNull(_cursorIndexOfConversationName) && _cursor.isNull(_cursorIndexOfConversationPhoto) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEdited) && _cursor.isNull(_cursorIndexOfObjects) && _cursor.isNull(_cursorIndexOfPremium);
            if (_tmp) {
              _tmpFirst = null;
            } else {
              _tmpFirst = new Message();
              final String _tmpGlobalId;
              _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
              _tmpFirst.setGlobalId(_tmpGlobalId);
              final String _tmpContent;
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
              _tmpFirst.setContent(_tmpContent);
              final int _tmpType;
              _tmpType = _cursor.getInt(_cursorIndexOfType);
              _tmpFirst.setType(_tmpType);
              final String _tmpThread;
              _tmpThread = _cursor.getString(_cursorIndexOfThread);
              _tmpFirst.setThread(_tmpThread);
              final String _tmp_1;
              _tmp_1 = _cursor.getString(_cursorIndexOfMeta);
              _tmpFirst.setMeta(__meta_MetaJsonConverter.fromJson(_tmp_1));
              final String _tmpReferenceType;
              _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
              _tmpFirst.setReferenceType(_tmpReferenceType);
              final String _tmpReferenceId;
              _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
              _tmpFirst.setReferenceId(_tmpReferenceId);
              final String _tmpTargetType;
              _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
              _tmpFirst.setTargetType(_tmpTargetType);
              final long _tmpTargetId;
              _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
              _tmpFirst.setTargetId(_tmpTargetId);
              final long _tmpSenderId;
              _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
              _tmpFirst.setSenderId(_tmpSenderId);
              final int _tmpDirection;
              _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
              _tmpFirst.setDirection(_tmpDirection);
              final int _tmpStatus;
              _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
              _tmpFirst.setStatus(_tmpStatus);
              final long _tmpTimeCreated;
              _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
              _tmpFirst.setTimeCreated(_tmpTimeCreated);
              final long _tmpTimeReceived;
              _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
              _tmpFirst.setTimeReceived(_tmpTimeReceived);
              final long _tmpTimeServer;
              _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
              _tmpFirst.setTimeServer(_tmpTimeServer);
              final boolean _tmpSelected;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfSelected);
              _tmpSelected = _tmp_2 != 0;
              _tmpFirst.setSelected(_tmpSelected);
              final String _tmpConversationName;
              _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
              _tmpFirst.setConversationName(_tmpConversationName);
              final String _tmpConversationPhoto;
              _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
              _tmpFirst.setConversationPhoto(_tmpConversationPhoto);
              final String _tmp_3;
              _tmp_3 = _cursor.getString(_cursorIndexOfSource);
              _tmpFirst.setSource(__ab_AbJsonConverter.fromJson(_tmp_3));
              final boolean _tmpEdited;
              final int _tmp_4;
              _tmp_4 = _cursor.getInt(_cursorIndexOfEdited);
              _tmpEdited = _tmp_4 != 0;
              _tmpFirst.setEdited(_tmpEdited);
              final String _tmp_5;
              _tmp_5 = _cursor.getString(_cursorIndexOfObjects);
              _tmpFirst.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_5));
              final boolean _tmpPremium;
              final int _tmp_6;
              _tmp_6 = _cursor.getInt(_cursorIndexOfPremium);
              _tmpPremium = _tmp_6 != 0;
              _tmpFirst.setPremium(_tmpPremium);
            }
            final User2 _tmpAttachment;
            final boolean _tmp_7;
            // Same User rule as the offset query: the INNER JOIN guarantees a non-NULL id, so
            // attachment is always set.
            _tmp_7 = _cursor.isNull(_cursorIndexOfId) && _cursor.isNull(_cursorIndexOfPhone) && _cursor.isNull(_cursorIndexOfPhoto) && _cursor.isNull(_cursorIndexOfEmail) && _cursor.isNull(_cursorIndexOfActive) && _cursor.isNull(_cursorIndexOfUserLevel) && _cursor.isNull(_cursorIndexOfToken) && _cursor.isNull(_cursorIndexOfFirstName) && _cursor.isNull(_cursorIndexOfLastName) && _cursor.isNull(_cursorIndexOfBirthday) && _cursor.isNull(_cursorIndexOfBio) && _cursor.isNull(_cursorIndexOfUsername) && _cursor.isNull(_cursorIndexOfGender) && _cursor.isNull(_cursorIndexOfRefLink) && _cursor.isNull(_cursorIndexOfPrivacyMode) && _cursor.isNull(_cursorIndexOfIsFirst) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfIsMine) && _cursor.isNull(_cursorIndexOfIsBlocked) && _cursor.isNull(_cursorIndexOfProfileType);
            if (_tmp_7) {
              _tmpAttachment = null;
            } else {
              _tmpAttachment = new User2();
              final long _tmpUserId;
              _tmpUserId = _cursor.getLong(_cursorIndexOfId);
              _tmpAttachment.setUserId(_tmpUserId);
              final String _tmpPhone;
              _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
              _tmpAttachment.setPhone(_tmpPhone);
              final String _tmpPhoto;
              _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
              _tmpAttachment.setPhoto(_tmpPhoto);
              final String _tmpEmail;
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
              _tmpAttachment.setEmail(_tmpEmail);
              final int _tmpActive;
              _tmpActive = _cursor.getInt(_cursorIndexOfActive);
              _tmpAttachment.setActive(_tmpActive);
              final int _tmpUserLevel;
              _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
              _tmpAttachment.setUserLevel(_tmpUserLevel);
              final String _tmpToken;
              _tmpToken = _cursor.getString(_cursorIndexOfToken);
              _tmpAttachment.setToken(_tmpToken);
              final String _tmpFirstName;
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
              _tmpAttachment.setFirstName(_tmpFirstName);
              final String _tmpLastName;
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
              _tmpAttachment.setLastName(_tmpLastName);
              final int _tmpBirthday;
              _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
              _tmpAttachment.setBirthday(_tmpBirthday);
              final String _tmpBio;
              _tmpBio = _cursor.getString(_cursorIndexOfBio);
              _tmpAttachment.setBio(_tmpBio);
              final String _tmpUsername;
              _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
              _tmpAttachment.setUsername(_tmpUsername);
              final int _tmpGender;
              _tmpGender = _cursor.getInt(_cursorIndexOfGender);
              _tmpAttachment.setGender(_tmpGender);
              final String _tmpRefLink;
              _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
              _tmpAttachment.setRefLink(_tmpRefLink);
              final int _tmpPrivacyMode;
              _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
              _tmpAttachment.setPrivacyMode(_tmpPrivacyMode);
              final boolean _tmpIsFirst;
              final int _tmp_8;
              _tmp_8 = _cursor.getInt(_cursorIndexOfIsFirst);
              _tmpIsFirst = _tmp_8 != 0;
              _tmpAttachment.setFirst(_tmpIsFirst);
              final boolean _tmpIsActive;
              final int _tmp_9;
              _tmp_9 = _cursor.getInt(_cursorIndexOfIsActive);
              _tmpIsActive = _tmp_9 != 0;
              _tmpAttachment.setActive(_tmpIsActive);
              final boolean _tmpIsMine;
              final int _tmp_10;
              _tmp_10 = _cursor.getInt(_cursorIndexOfIsMine);
              _tmpIsMine = _tmp_10 != 0;
              _tmpAttachment.setMine(_tmpIsMine);
              final boolean _tmpIsBlocked;
              final int _tmp_11;
              _tmp_11 = _cursor.getInt(_cursorIndexOfIsBlocked);
              _tmpIsBlocked = _tmp_11 != 0;
              _tmpAttachment.setBlocked(_tmpIsBlocked);
              final int _tmpProfileType;
              _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
              _tmpAttachment.setProfileType(_tmpProfileType);
            }
            final Message _tmpSecond;
            final boolean _tmp_12;
            // second is null when the message references nothing that is stored, as in the offset
            // query.
            _tmp_12 = _cursor.isNull(_cursorIndexOfGlobalId_1) && _cursor.isNull(_cursorIndexOfContent_1) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfThread_1) && _cursor.isNull(_cursorIndexOfMeta_1) && _cursor.isNull(_cursorIndexOfSenderId_1);
            if (_tmp_12) {
              _tmpSecond = null;
            } else {
              _tmpSecond = new Message();
              final String _tmpGlobalId_1;
              _tmpGlobalId_1 = _cursor.getString(_cursorIndexOfGlobalId_1);
              _tmpSecond.setGlobalId(_tmpGlobalId_1);
              final String _tmpContent_1;
              _tmpContent_1 = _cursor.getString(_cursorIndexOfContent_1);
              _tmpSecond.setContent(_tmpContent_1);
              final int _tmpType_1;
              _tmpType_1 = _cursor.getInt(_cursorIndexOfType_1);
              _tmpSecond.setType(_tmpType_1);
              final String _tmpThread_1;
              _tmpThread_1 = _cursor.getString(_cursorIndexOfThread_1);
              _tmpSecond.setThread(_tmpThread_1);
              final String _tmp_13;
              _tmp_13 = _cursor.getString(_cursorIndexOfMeta_1);
              _tmpSecond.setMeta(__meta_MetaJsonConverter.fromJson(_tmp_13));
              final long _tmpSenderId_1;
              _tmpSenderId_1 = _cursor.getLong(_cursorIndexOfSenderId_1);
              _tmpSecond.setSenderId(_tmpSenderId_1);
            }
            // The pair is built after all three parts are decided; any of first or second may be
            // null.
            _item = new MessagePair();
            _item.setFirst(_tmpFirst);
            _item.setAttachment(_tmpAttachment);
            _item.setSecond(_tmpSecond);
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

  @Override
  public Single<List<Message>> getUnsentOutgoing() {
    // SQLite's "&" binds tighter than "=", so this reads as (status & 112) = 0, meaning the
    // send-state bits 0x10, 0x20 and 0x40 are all clear. Status 0, 4 and 0x80 match. Status 0x10
    // and 0x14 do not. Only direction 0 rows are returned, in no set order.
    final String _sql = "SELECT * FROM Message WHERE status & 112 = 0 AND direction = 0";
    // Zero argument slots; the SQL has no parameters.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
          final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
          final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
          final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
          final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
          final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
          final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
          final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
          final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
          // Rows are mapped exactly as in getMessagesForThread; an empty result gives an empty
          // list.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            final String _tmpGlobalId;
            _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
            _item.setGlobalId(_tmpGlobalId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpThread;
            _tmpThread = _cursor.getString(_cursorIndexOfThread);
            _item.setThread(_tmpThread);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(__meta_MetaJsonConverter.fromJson(_tmp));
            final String _tmpReferenceType;
            _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
            _item.setReferenceType(_tmpReferenceType);
            final String _tmpReferenceId;
            _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
            _item.setReferenceId(_tmpReferenceId);
            final String _tmpTargetType;
            _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
            _item.setTargetType(_tmpTargetType);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            _item.setTargetId(_tmpTargetId);
            final long _tmpSenderId;
            _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
            _item.setSenderId(_tmpSenderId);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item.setDirection(_tmpDirection);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeReceived;
            _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
            _item.setTimeReceived(_tmpTimeReceived);
            final long _tmpTimeServer;
            _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
            _item.setTimeServer(_tmpTimeServer);
            final boolean _tmpSelected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSelected);
            _tmpSelected = _tmp_1 != 0;
            _item.setSelected(_tmpSelected);
            final String _tmpConversationName;
            _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
            _item.setConversationName(_tmpConversationName);
            final String _tmpConversationPhoto;
            _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
            _item.setConversationPhoto(_tmpConversationPhoto);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(__ab_AbJsonConverter.fromJson(_tmp_2));
            final boolean _tmpEdited;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_3 != 0;
            _item.setEdited(_tmpEdited);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfObjects);
            _item.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_4));
            final boolean _tmpPremium;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPremium);
            _tmpPremium = _tmp_5 != 0;
            _item.setPremium(_tmpPremium);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on finalize for the same reason as in getMessagesForThread: a re-subscription needs the
        // statement.
        _statement.release();
      }
    });
  }

  @Override
  public Message getByGlobalId(final String globalId) {
    final String _sql = "SELECT * FROM Message WHERE global_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (globalId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, globalId);
    }
    // The query runs right here, so the cursor and the pooled query object are both freed in this
    // method's finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
      final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
      final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
      final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
      final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
      final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
      final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
      final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
      final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
      final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
      final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
      final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
      final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
      final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
      final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
      final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
      final Message _result;
      // Only the first row is read; if several rows shared an id, the rest would be ignored.
      if(_cursor.moveToFirst()) {
        _result = new Message();
        final String _tmpGlobalId;
        _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
        _result.setGlobalId(_tmpGlobalId);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        _result.setContent(_tmpContent);
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        _result.setType(_tmpType);
        final String _tmpThread;
        _tmpThread = _cursor.getString(_cursorIndexOfThread);
        _result.setThread(_tmpThread);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfMeta);
        _result.setMeta(__meta_MetaJsonConverter.fromJson(_tmp));
        final String _tmpReferenceType;
        _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
        _result.setReferenceType(_tmpReferenceType);
        final String _tmpReferenceId;
        _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
        _result.setReferenceId(_tmpReferenceId);
        final String _tmpTargetType;
        _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
        _result.setTargetType(_tmpTargetType);
        final long _tmpTargetId;
        _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
        _result.setTargetId(_tmpTargetId);
        final long _tmpSenderId;
        _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
        _result.setSenderId(_tmpSenderId);
        final int _tmpDirection;
        _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
        _result.setDirection(_tmpDirection);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
        final long _tmpTimeCreated;
        _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
        _result.setTimeCreated(_tmpTimeCreated);
        final long _tmpTimeReceived;
        _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
        _result.setTimeReceived(_tmpTimeReceived);
        final long _tmpTimeServer;
        _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
        _result.setTimeServer(_tmpTimeServer);
        final boolean _tmpSelected;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfSelected);
        _tmpSelected = _tmp_1 != 0;
        _result.setSelected(_tmpSelected);
        final String _tmpConversationName;
        _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
        _result.setConversationName(_tmpConversationName);
        final String _tmpConversationPhoto;
        _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
        _result.setConversationPhoto(_tmpConversationPhoto);
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfSource);
        _result.setSource(__ab_AbJsonConverter.fromJson(_tmp_2));
        final boolean _tmpEdited;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
        _tmpEdited = _tmp_3 != 0;
        _result.setEdited(_tmpEdited);
        final String _tmp_4;
        _tmp_4 = _cursor.getString(_cursorIndexOfObjects);
        _result.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_4));
        final boolean _tmpPremium;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfPremium);
        _tmpPremium = _tmp_5 != 0;
        _result.setPremium(_tmpPremium);
      } else {
        // An empty cursor gives null rather than an exception, so callers must check before use.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here, unlike the Single-based reads, because this query never runs a second time.
      _statement.release();
    }
  }

  @Override
  public Flowable<List<Message>> observeByThreadAndType(final String threadId, final int type) {
    final String _sql = "SELECT * FROM Message WHERE mthread = ? AND mtype = ? ORDER BY time_server ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (threadId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, threadId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    // Only the Message table is watched. Writes through any method of this class trigger a fresh
    // list, even writes to other threads.
    return RxRoom.createFlowable(__db, new String[]{"Message"}, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
          final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
          final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
          final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
          final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
          final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
          final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
          final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
          final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
          final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
          final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
          final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
          final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
          final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
          // Each emission is a new list; an empty match emits an empty list rather than nothing.
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item;
            _item = new Message();
            final String _tmpGlobalId;
            _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
            _item.setGlobalId(_tmpGlobalId);
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            _item.setContent(_tmpContent);
            final int _tmpType;
            _tmpType = _cursor.getInt(_cursorIndexOfType);
            _item.setType(_tmpType);
            final String _tmpThread;
            _tmpThread = _cursor.getString(_cursorIndexOfThread);
            _item.setThread(_tmpThread);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMeta);
            _item.setMeta(__meta_MetaJsonConverter.fromJson(_tmp));
            final String _tmpReferenceType;
            _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
            _item.setReferenceType(_tmpReferenceType);
            final String _tmpReferenceId;
            _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
            _item.setReferenceId(_tmpReferenceId);
            final String _tmpTargetType;
            _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
            _item.setTargetType(_tmpTargetType);
            final long _tmpTargetId;
            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
            _item.setTargetId(_tmpTargetId);
            final long _tmpSenderId;
            _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
            _item.setSenderId(_tmpSenderId);
            final int _tmpDirection;
            _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
            _item.setDirection(_tmpDirection);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item.setStatus(_tmpStatus);
            final long _tmpTimeCreated;
            _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
            _item.setTimeCreated(_tmpTimeCreated);
            final long _tmpTimeReceived;
            _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
            _item.setTimeReceived(_tmpTimeReceived);
            final long _tmpTimeServer;
            _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
            _item.setTimeServer(_tmpTimeServer);
            final boolean _tmpSelected;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfSelected);
            _tmpSelected = _tmp_1 != 0;
            _item.setSelected(_tmpSelected);
            final String _tmpConversationName;
            _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
            _item.setConversationName(_tmpConversationName);
            final String _tmpConversationPhoto;
            _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
            _item.setConversationPhoto(_tmpConversationPhoto);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSource);
            _item.setSource(__ab_AbJsonConverter.fromJson(_tmp_2));
            final boolean _tmpEdited;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
            _tmpEdited = _tmp_3 != 0;
            _item.setEdited(_tmpEdited);
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfObjects);
            _item.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_4));
            final boolean _tmpPremium;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfPremium);
            _tmpPremium = _tmp_5 != 0;
            _item.setPremium(_tmpPremium);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The query object lives as long as the Flowable's callable, because every invalidation
        // runs it again with the same bindings.
        _statement.release();
      }
    });
  }

  @Override
  public void updateStatusForIds(final String[] ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Message SET status = 4 WHERE global_id IN (");
    // A null array throws here, before the database is touched. An empty array gives "IN()", which
    // SQLite accepts and which matches no row.
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call, with no pooling. An array longer than SQLite's bound-parameter
    // limit fails at this point.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Ids are bound in array order. A null element binds NULL and matches nothing, and a repeated
    // id just matches the same row again.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // The update commits as a unit. After it, each matched row has status 4, with the send-state
    // bits clear.
    __db.beginTransaction();
    try {
      // After this, each matched row has status 4, and 4 & 112 is 0. A direction 0 row marked here
      // is therefore counted by countPending and returned by getUnsentOutgoing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<Message>> observeMessagesForThread(final String thread, final int limit) {
    final String _sql = "SELECT * FROM Message WHERE mthread = ? ORDER BY time_server DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (thread == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, thread);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    return RxRoom.createFlowable(__db, new String[]{"Message"}, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Shares its column mapping with getAllMessages through __readMessages; this callable
          // only opens and closes the cursor.
          return __readMessages(_cursor);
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

  @Override
  public Single<List<Message>> getAllMessages() {
    final String _sql = "SELECT * FROM Message ORDER BY time_server DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          return __readMessages(_cursor);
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

  @Override
  public void insertAll(final List<Message> messages) {
    // One transaction for the whole list; a conflicting row fails and rolls back the batch.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAll(final List<Message> messages) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMessage.handleMultiple(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Borrowed and then released in the finally block, as in deleteByThread; the row count is not
    // returned.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteByGlobalIds(final String[] globalIds) {
    // One placeholder per id, as in updateStatusForIds.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM Message WHERE global_id IN(");
    // A null array throws here, and an empty array matches no row, as in updateStatusForIds.
    final int _inputSize = globalIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // A null element binds NULL and deletes nothing; a duplicate id simply names the same row
    // twice.
    for (String _item : globalIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int countPending(final String thread) {
    final String _sql = "SELECT count(*) FROM Message WHERE mthread = ? AND direction = 0 AND status & 112 = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (thread == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, thread);
    }
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // count(*) without GROUP BY always returns one row, so the 0 branch is only a guard against
      // an empty cursor.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // Released right away because, like getByGlobalId, this query runs once on the calling
      // thread.
      _statement.release();
    }
  }

  @Override
  public int countByThread(final String thread) {
    final String _sql = "SELECT count(*) FROM Message WHERE mthread = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (thread == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, thread);
    }
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // The single count(*) value sits in column 0 of the one row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The names other callers use for the methods above.

  @Override
  public void remove(final Message message) {
    // Same behaviour as delete, including its own transaction and the global_id-only match.
    delete(message);
  }

  @Override
  public Message findMessage(final String globalId) {
    // Synchronous, and null when no row has that id, as in getByGlobalId.
    return getByGlobalId(globalId);
  }

  // Reads every row of a Message cursor, in the column mapping of the queries above.
  private List<Message> __readMessages(final Cursor _cursor) {
    // Column indexes are looked up once per cursor, not once per row. A missing column throws
    // before the loop starts.
    final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
    final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
    final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
    final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
    final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
    final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
    final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
    final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
    final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfTimeCreated = CursorUtil.getColumnIndexOrThrow(_cursor, "time_created");
    final int _cursorIndexOfTimeReceived = CursorUtil.getColumnIndexOrThrow(_cursor, "time_received");
    final int _cursorIndexOfTimeServer = CursorUtil.getColumnIndexOrThrow(_cursor, "time_server");
    final int _cursorIndexOfSelected = CursorUtil.getColumnIndexOrThrow(_cursor, "is_selected");
    final int _cursorIndexOfConversationName = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_name");
    final int _cursorIndexOfConversationPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "conversation_photo");
    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
    final int _cursorIndexOfEdited = CursorUtil.getColumnIndexOrThrow(_cursor, "is_edited");
    final int _cursorIndexOfObjects = CursorUtil.getColumnIndexOrThrow(_cursor, "objects");
    final int _cursorIndexOfPremium = CursorUtil.getColumnIndexOrThrow(_cursor, "is_premium");
    // Pre-sized from the row count; an empty cursor returns an empty list.
    final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final Message _item;
      _item = new Message();
      final String _tmpGlobalId;
      _tmpGlobalId = _cursor.getString(_cursorIndexOfGlobalId);
      _item.setGlobalId(_tmpGlobalId);
      final String _tmpContent;
      _tmpContent = _cursor.getString(_cursorIndexOfContent);
      _item.setContent(_tmpContent);
      final int _tmpType;
      _tmpType = _cursor.getInt(_cursorIndexOfType);
      _item.setType(_tmpType);
      final String _tmpThread;
      _tmpThread = _cursor.getString(_cursorIndexOfThread);
      _item.setThread(_tmpThread);
      final String _tmp;
      _tmp = _cursor.getString(_cursorIndexOfMeta);
      // meta and objects use different methods of the same converter: fromJson here, and
      // parseMessageList for objects below.
      _item.setMeta(__meta_MetaJsonConverter.fromJson(_tmp));
      final String _tmpReferenceType;
      _tmpReferenceType = _cursor.getString(_cursorIndexOfReferenceType);
      _item.setReferenceType(_tmpReferenceType);
      final String _tmpReferenceId;
      _tmpReferenceId = _cursor.getString(_cursorIndexOfReferenceId);
      _item.setReferenceId(_tmpReferenceId);
      final String _tmpTargetType;
      _tmpTargetType = _cursor.getString(_cursorIndexOfTargetType);
      _item.setTargetType(_tmpTargetType);
      final long _tmpTargetId;
      _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
      _item.setTargetId(_tmpTargetId);
      final long _tmpSenderId;
      _tmpSenderId = _cursor.getLong(_cursorIndexOfSenderId);
      _item.setSenderId(_tmpSenderId);
      final int _tmpDirection;
      _tmpDirection = _cursor.getInt(_cursorIndexOfDirection);
      _item.setDirection(_tmpDirection);
      final int _tmpStatus;
      _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
      _item.setStatus(_tmpStatus);
      final long _tmpTimeCreated;
      _tmpTimeCreated = _cursor.getLong(_cursorIndexOfTimeCreated);
      _item.setTimeCreated(_tmpTimeCreated);
      final long _tmpTimeReceived;
      _tmpTimeReceived = _cursor.getLong(_cursorIndexOfTimeReceived);
      _item.setTimeReceived(_tmpTimeReceived);
      final long _tmpTimeServer;
      _tmpTimeServer = _cursor.getLong(_cursorIndexOfTimeServer);
      _item.setTimeServer(_tmpTimeServer);
      final boolean _tmpSelected;
      final int _tmp_1;
      _tmp_1 = _cursor.getInt(_cursorIndexOfSelected);
      // Non-zero is true, matching the 1 or 0 that the binders write.
      _tmpSelected = _tmp_1 != 0;
      _item.setSelected(_tmpSelected);
      final String _tmpConversationName;
      _tmpConversationName = _cursor.getString(_cursorIndexOfConversationName);
      _item.setConversationName(_tmpConversationName);
      final String _tmpConversationPhoto;
      _tmpConversationPhoto = _cursor.getString(_cursorIndexOfConversationPhoto);
      _item.setConversationPhoto(_tmpConversationPhoto);
      final String _tmp_2;
      _tmp_2 = _cursor.getString(_cursorIndexOfSource);
      _item.setSource(__ab_AbJsonConverter.fromJson(_tmp_2));
      final boolean _tmpEdited;
      final int _tmp_3;
      _tmp_3 = _cursor.getInt(_cursorIndexOfEdited);
      _tmpEdited = _tmp_3 != 0;
      _item.setEdited(_tmpEdited);
      final String _tmp_4;
      _tmp_4 = _cursor.getString(_cursorIndexOfObjects);
      // The counterpart of toJsonList in the binders; the two must change together.
      _item.setObjects(__meta_MetaJsonConverter.parseMessageList(_tmp_4));
      final boolean _tmpPremium;
      final int _tmp_5;
      _tmp_5 = _cursor.getInt(_cursorIndexOfPremium);
      _tmpPremium = _tmp_5 != 0;
      _item.setPremium(_tmpPremium);
      _result.add(_item);
    }
    return _result;
  }
}
