/*
 * Maps Conversation objects to and from the Conversation table through Room. Whole-row writes go
 * through three insert adapters, a delete adapter and an update adapter, while ten shared
 * statements make narrower edits, nine keyed by thread and one that empties the table. Reads
 * rebuild each Conversation column by column from a cursor and turn the text columns written by
 * toJson back into objects with fromJson. Two Flowable queries LEFT JOIN each conversation to the
 * Message whose global_id equals its last_message_global_id and re-run when Room reports a change
 * to either table; the Maybe query runs once per subscription.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.brivarex.chat.entities.Conversation;
import com.brivarex.chat.entities.ConversationMessageTarget;
import com.brivarex.chat.entities.ConversationSettings;
import com.brivarex.chat.entities.Message;
import com.brivarex.chat.entities.SimplePinMessage;
import com.brivarex.chat.helpers.AbJsonConverter;
import com.brivarex.chat.helpers.EntityJsonConverter;
import com.brivarex.chat.helpers.EntityJsonConverter2;
import com.brivarex.chat.helpers.MetaJsonConverter;

import io.reactivex.Flowable;
import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads and writes the Conversation table, and joins Message for the list queries. Every write
 * runs between __db.beginTransaction() and __db.endTransaction(), and __db.setTransactionSuccessful() is reached only when the write returns
 * normally; __db.endTransaction() runs in finally whether or not the write throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDaoImpl implements MessageDao {
    // Converts ConversationSettings to text for the settings column and back. It supplies
    // parameter 12 of every whole-row write and parameter 1 of updateSettings, and every read that
    // builds a Conversation uses it. Whatever toJson returns is bound as is, and a null result is
    // stored as SQL NULL rather than skipped.
    private final EntityJsonConverter __settingsConverter = new EntityJsonConverter();

    // Does the same for SimplePinMessage and the simple_pin_msg column: parameter 16 of whole-row
    // writes, parameter 1 of updateSimplePinMessage, and fromJson on every read. Rows written
    // earlier are read back through this same converter, so its write and read sides must agree on
    // the text format.
    private final EntityJsonConverter2 __pinnedMessageConverter = new EntityJsonConverter2();

    // Used only when reading the joined Message columns: fromJson turns meta into the message's
    // meta, and parseMessageList turns objects into its object list. No method in this class
    // writes either column.
    private final MetaJsonConverter __messageMetaConverter = new MetaJsonConverter();

    // Reads the Message source column in the two joined queries; like the meta converter, it is
    // never used for writes here.
    private final AbJsonConverter __sourceConverter = new AbJsonConverter();

    // Every adapter, shared statement, transaction and query goes through this one database. The
    // two Flowables register with its change tracking, so writes made through it trigger their
    // re-runs.
    private final RoomDatabase __db;

    // The three insert adapters bind identically and differ only in the conflict clause: ABORT
    // backs insert(), IGNORE backs insertOrIgnore(), and REPLACE backs insertAll().
    private final EntityInsertionAdapter<Conversation> __insertAdapterOfConversation;

    private final EntityInsertionAdapter<Conversation> __insertAdapterOfConversation_1;

    private final EntityInsertionAdapter<Conversation> __insertAdapterOfConversation_2;

    // Binds only thread into its DELETE, so every other field of the passed Conversation is
    // ignored. An object whose other fields differ from the stored row still deletes that row.
    private final EntityDeletionOrUpdateAdapter<Conversation> __deletionAdapterOfConversation;

    // Writes all eighteen columns of the row whose thread equals the object's thread. It never
    // inserts, so an object with no stored row changes nothing.
    private final EntityDeletionOrUpdateAdapter<Conversation> __updateAdapterOfConversation;

    // Each of these holders keeps one compiled statement that acquire() hands out and release()
    // returns. If it is already out when acquire() is called again, Room compiles a separate
    // statement for that call, so concurrent callers do not share bindings. Every method rebinds
    // all of its parameters before executing, so no value from an earlier call carries over.
    private final SharedSQLiteStatement __preparedStmtOfUpdatePinnedMessage;

    private final SharedSQLiteStatement __preparedStmtOfUpdateSettings;

    private final SharedSQLiteStatement __preparedStmtOfUpdateDraftMessage;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByThread;

    private final SharedSQLiteStatement __preparedStmtOfClearUnreadCount;

    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    private final SharedSQLiteStatement __preparedStmtOfUpdateTargetInfo;

    private final SharedSQLiteStatement __preparedStmtOfUpdateAccessLevel;

    private final SharedSQLiteStatement __preparedStmtOfUpdateTitle;

    private final SharedSQLiteStatement __preparedStmtOfUpdateLastMessageGlobalId;

    // Builds every adapter and statement holder once, against the same __db; each supplies its SQL
    // through createQuery().
    public ConversationDaoImpl(RoomDatabase __db) {
        // Creating the adapters and holders does no database work. Each compiles its SQL from
        // createQuery() the first time a write acquires a statement, so a mistake in that SQL only
        // shows up on first use.
        this.__db = __db;
        this.__insertAdapterOfConversation = new EntityInsertionAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR ABORT, a constraint conflict fails the statement, and the
                // exception leaves insert() before __db.setTransactionSuccessful() is reached. The column order in this
                // list defines parameter indexes 1 to 18, and the bind method below must follow it
                // exactly. The same list is repeated in the other two inserts and the update.
                return "INSERT OR ABORT INTO `Conversation`(`isMute`,`thread`,`type`,`target_id`,`owner_id`,`target_name`,`target_photo`,`last_update`,`unread_count`,`last_message_global_id`,`access_level`,`settings`,`is_favorite`,`username`,`description`,`simple_pin_msg`,`draft_message`,`is_public`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                // isEnabled() is stored in the isMute column, 1 for true and 0 for false. Every
                // read maps that column back through setLocal, with any nonzero value meaning
                // true, so a stored 2 would read as true.
                stmt.bindLong(1, value.isEnabled()?1:0);
                // Nullable object fields are checked first because bindString rejects null. A null
                // thread, type or other string is written as SQL NULL instead.
                if (value.getThread() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getThread());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                // targetId is a boxed Long and may be null, which becomes NULL. ownerId just below
                // is a primitive long, so it is always written as a number and has no null path.
                if (value.getTargetId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTargetId());
                }
                stmt.bindLong(5, value.getOwnerId());
                if (value.getTargetName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTargetName());
                }
                if (value.getTargetPhoto() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getTargetPhoto());
                }
                // last_update and unread_count are primitives and are bound directly. last_update
                // is also the sort key of observeConversationTargets, newest first.
                stmt.bindLong(8, value.getLastUpdate());
                stmt.bindLong(9, value.getUnreadCount());
                if (value.getLastMessageGlobalId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLastMessageGlobalId());
                }
                if (value.getAccessLevel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getAccessLevel());
                }
                // The settings object is converted before binding. A null from toJson becomes
                // NULL, so a later read hands fromJson a null string.
                final String _tmp = __settingsConverter.toJson(value.getSettings());
                if (_tmp == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp);
                }
                // is_favorite follows the same 1-or-0 rule: a Conversation with isFavorite() true
                // stores 1, and on read 1 != 0 gives true.
                stmt.bindLong(13, value.isFavorite()?1:0);
                if (value.getUsername() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getUsername());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getDescription());
                }
                final String _tmp_1 = __pinnedMessageConverter.toJson(value.getSimplePinMsg());
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getDraftMessage());
                }
                // isPublic() fills the last of the eighteen parameters, and its index must stay 18
                // to match the final placeholder in the column list.
                stmt.bindLong(18, value.isPublic()?1:0);
            }
        };
        // Backs insertOrIgnore(). With INSERT OR IGNORE, a row that would break a constraint is
        // skipped without an error and the stored row stays as it was. For example, if the stored
        // row with the same thread conflicts, its target_name and unread_count keep their old
        // values.
        this.__insertAdapterOfConversation_1 = new EntityInsertionAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `Conversation`(`isMute`,`thread`,`type`,`target_id`,`owner_id`,`target_name`,`target_photo`,`last_update`,`unread_count`,`last_message_global_id`,`access_level`,`settings`,`is_favorite`,`username`,`description`,`simple_pin_msg`,`draft_message`,`is_public`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                stmt.bindLong(1, value.isEnabled()?1:0);
                if (value.getThread() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getThread());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getTargetId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTargetId());
                }
                stmt.bindLong(5, value.getOwnerId());
                if (value.getTargetName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTargetName());
                }
                if (value.getTargetPhoto() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getTargetPhoto());
                }
                stmt.bindLong(8, value.getLastUpdate());
                stmt.bindLong(9, value.getUnreadCount());
                if (value.getLastMessageGlobalId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLastMessageGlobalId());
                }
                if (value.getAccessLevel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getAccessLevel());
                }
                final String _tmp = __settingsConverter.toJson(value.getSettings());
                if (_tmp == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp);
                }
                stmt.bindLong(13, value.isFavorite()?1:0);
                if (value.getUsername() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getUsername());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getDescription());
                }
                final String _tmp_1 = __pinnedMessageConverter.toJson(value.getSimplePinMsg());
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getDraftMessage());
                }
                stmt.bindLong(18, value.isPublic()?1:0);
            }
        };
        // Shared by insertAll() and upsert(). INSERT OR REPLACE removes any stored row that
        // conflicts and inserts the new one, so nothing from the old row survives. A stored
        // unread_count of 5 replaced by an object whose getUnreadCount() is 0 ends as 0, and a
        // null draft clears the stored draft_message.
        this.__insertAdapterOfConversation_2 = new EntityInsertionAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Conversation`(`isMute`,`thread`,`type`,`target_id`,`owner_id`,`target_name`,`target_photo`,`last_update`,`unread_count`,`last_message_global_id`,`access_level`,`settings`,`is_favorite`,`username`,`description`,`simple_pin_msg`,`draft_message`,`is_public`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                stmt.bindLong(1, value.isEnabled()?1:0);
                if (value.getThread() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getThread());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getTargetId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTargetId());
                }
                stmt.bindLong(5, value.getOwnerId());
                if (value.getTargetName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTargetName());
                }
                if (value.getTargetPhoto() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getTargetPhoto());
                }
                stmt.bindLong(8, value.getLastUpdate());
                stmt.bindLong(9, value.getUnreadCount());
                if (value.getLastMessageGlobalId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLastMessageGlobalId());
                }
                if (value.getAccessLevel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getAccessLevel());
                }
                final String _tmp = __settingsConverter.toJson(value.getSettings());
                if (_tmp == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp);
                }
                stmt.bindLong(13, value.isFavorite()?1:0);
                if (value.getUsername() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getUsername());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getDescription());
                }
                final String _tmp_1 = __pinnedMessageConverter.toJson(value.getSimplePinMsg());
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getDraftMessage());
                }
                stmt.bindLong(18, value.isPublic()?1:0);
            }
        };
        this.__deletionAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                // Matches by thread alone. A null thread is bound as NULL, and in SQL thread =
                // NULL is never true, so that call deletes nothing at all, not the rows whose
                // thread is NULL.
                return "DELETE FROM `Conversation` WHERE `thread` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                if (value.getThread() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getThread());
                }
            }
        };
        this.__updateAdapterOfConversation = new EntityDeletionOrUpdateAdapter<Conversation>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT stops this statement with an exception if the new values break a
                // constraint, and that exception leaves update() before
                // __db.setTransactionSuccessful(). thread appears both in SET as parameter 2 and
                // in WHERE as parameter 19.
                return "UPDATE OR ABORT `Conversation` SET `isMute` = ?,`thread` = ?,`type` = ?,`target_id` = ?,`owner_id` = ?,`target_name` = ?,`target_photo` = ?,`last_update` = ?,`unread_count` = ?,`last_message_global_id` = ?,`access_level` = ?,`settings` = ?,`is_favorite` = ?,`username` = ?,`description` = ?,`simple_pin_msg` = ?,`draft_message` = ?,`is_public` = ? WHERE `thread` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Conversation value) {
                stmt.bindLong(1, value.isEnabled()?1:0);
                if (value.getThread() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getThread());
                }
                if (value.getType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getType());
                }
                if (value.getTargetId() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getTargetId());
                }
                stmt.bindLong(5, value.getOwnerId());
                if (value.getTargetName() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getTargetName());
                }
                if (value.getTargetPhoto() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getTargetPhoto());
                }
                stmt.bindLong(8, value.getLastUpdate());
                stmt.bindLong(9, value.getUnreadCount());
                if (value.getLastMessageGlobalId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getLastMessageGlobalId());
                }
                if (value.getAccessLevel() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getAccessLevel());
                }
                final String _tmp = __settingsConverter.toJson(value.getSettings());
                if (_tmp == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp);
                }
                stmt.bindLong(13, value.isFavorite()?1:0);
                if (value.getUsername() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getUsername());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getDescription());
                }
                final String _tmp_1 = __pinnedMessageConverter.toJson(value.getSimplePinMsg());
                if (_tmp_1 == null) {
                    stmt.bindNull(16);
                } else {
                    stmt.bindString(16, _tmp_1);
                }
                if (value.getDraftMessage() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getDraftMessage());
                }
                stmt.bindLong(18, value.isPublic()?1:0);
                // Parameter 19 takes the same getThread() as parameter 2, so the row is found by
                // its own thread and keeps it. A null thread matches no row, as in the delete.
                if (value.getThread() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getThread());
                }
            }
        };
        // The statements from here on each touch one or two columns, or delete rows, and leave the
        // rest of a row as stored, unlike update(), which rewrites all eighteen columns.
        this.__preparedStmtOfUpdatePinnedMessage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Conversation SET simple_pin_msg = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfUpdateSettings = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Conversation SET settings = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfUpdateDraftMessage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Conversation SET draft_message = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfDeleteByThread = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Conversation WHERE thread = ?";
            }
        };
        this.__preparedStmtOfClearUnreadCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The new count is the literal 0 in the SQL, so thread is the only bound value.
                // The lower-case table name still reaches the Conversation table, because SQLite
                // matches table names without regard to case.
                return "UPDATE conversation SET unread_count = 0 WHERE thread = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The only statement here with no WHERE clause and no parameters: it removes every
                // Conversation row and leaves Message rows in place.
                return "DELETE FROM Conversation";
            }
        };
        this.__preparedStmtOfUpdateTargetInfo = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes target_name and target_photo together, so a null photo clears the stored
                // one even when only the name is meant to change. updateTitle's statement below
                // writes target_name alone.
                return "UPDATE Conversation SET target_name = ?, target_photo = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfUpdateAccessLevel = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Conversation SET access_level = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfUpdateTitle = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Writes the same target_name column as the name half of the target-info statement
                // and leaves target_photo as stored.
                return "UPDATE Conversation SET target_name = ? WHERE thread = ?";
            }
        };
        this.__preparedStmtOfUpdateLastMessageGlobalId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // last_message_global_id is the column that the joined queries match against
                // global_id, so changing it changes which message each list entry carries.
                return "UPDATE Conversation SET last_message_global_id = ? WHERE thread = ?";
            }
        };
    }

    // Synchronous: the write runs on the calling thread, and Room refuses it on the main thread
    // unless the database allows main-thread queries. If the caller already has a transaction
    // open, this one nests inside it, and a throw here makes the whole outer transaction roll back
    // when the outermost one ends.
    @Override
    public void insert(final Conversation conversation) {
        this.__db.beginTransaction();
        try {
            // __db.setTransactionSuccessful() follows the adapter call inside the try, so a throwing insert skips it,
            // while __db.endTransaction() in finally always runs.
            __insertAdapterOfConversation.insert(conversation);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // The adapter's insert returns nothing here, so the caller cannot tell whether the row was
    // written or skipped as a conflict.
    @Override
    public void insertOrIgnore(final Conversation conversation) {
        this.__db.beginTransaction();
        try {
            // A skipped conflicting row does not throw, so __db.setTransactionSuccessful() is still reached.
            __insertAdapterOfConversation_1.insert(conversation);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // An empty list binds and executes nothing, and the transaction still commits. Each element is
    // bound in turn into one reused statement, so when two elements share a key, the later one
    // replaces the earlier and only the later one stays stored.
    @Override
    public void insertAll(final List<Conversation> conversations) {
        this.__db.beginTransaction();
        try {
            // The whole list is written between one __db.beginTransaction() and one __db.endTransaction(). If one row throws,
            // __db.setTransactionSuccessful() is skipped for the entire batch.
            __insertAdapterOfConversation_2.insert(conversations);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // handle() returns the number of deleted rows, which is discarded here. Deleting a
    // Conversation whose thread is not stored is therefore a silent no-op.
    @Override
    public void delete(final Conversation conversation) {
        this.__db.beginTransaction();
        try {
            // Same ordering as insert(): __db.setTransactionSuccessful() only on a normal return, and __db.endTransaction() always.
            __deletionAdapterOfConversation.handle(conversation);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // Nothing is inserted here, so a missing row stays missing; only insert(), insertOrIgnore(),
    // insertAll() and upsert() create rows.
    @Override
    public void update(final Conversation conversation) {
        this.__db.beginTransaction();
        try {
            // An update that matches no row returns normally, so __db.setTransactionSuccessful() is still reached.
            __updateAdapterOfConversation.handle(conversation);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateSimplePinMessage(final String thread, final SimplePinMessage pinMsg) {
        // Parameters are bound before __db.beginTransaction(). The statement goes back to its holder in finally,
        // after __db.endTransaction(), so it is returned even when execution throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePinnedMessage.acquire();
        // Whenever toJson returns null, NULL is stored, which clears the pin column for that
        // thread.
        final String _tmp = __pinnedMessageConverter.toJson(pinMsg);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, _tmp);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            // executeUpdateDelete() returns the number of changed rows, which is dropped, so an
            // unknown thread goes unnoticed by the caller.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdatePinnedMessage.release(_stmt);
        }
    }

    // Replaces only the settings text for one thread, and the rest of the row, including
    // unread_count and draft_message, stays as stored. By contrast, update() with an object read
    // earlier would also write back every other column as it was when that object was read.
    @Override
    public void updateSettings(final String thread, final ConversationSettings settings) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSettings.acquire();
        final String _tmp = __settingsConverter.toJson(settings);
        if (_tmp == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, _tmp);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateSettings.release(_stmt);
        }
    }

    // A null draft is bound as NULL, which clears the stored draft_message for that thread.
    @Override
    public void updateDraftMessage(final String thread, final String draft) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateDraftMessage.acquire();
        if (draft == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, draft);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateDraftMessage.release(_stmt);
        }
    }

    @Override
    public void deleteByThread(final String thread) {
        // Removes by thread without needing a Conversation object. The statement is returned to
        // its holder in finally after __db.endTransaction().
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByThread.acquire();
        // A null thread matches no row, because thread = NULL is never true in SQL.
        if (thread == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfDeleteByThread.release(_stmt);
        }
    }

    // Leaves every other column and every other thread unchanged. The value written is a constant,
    // so calling it twice gives the same result as calling it once.
    @Override
    public void clearUnread(final String thread) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearUnreadCount.acquire();
        if (thread == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfClearUnreadCount.release(_stmt);
        }
    }

    // Parameter order follows this SQL, not the column order of the whole-row writes: name is 1,
    // photo is 2, and the thread key comes last at 3.
    @Override
    public void updateTarget(final String thread, final String name, final String photo) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTargetInfo.acquire();
        if (name == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, name);
        }
        if (photo == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, photo);
        }
        if (thread == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateTargetInfo.release(_stmt);
        }
    }

    // access_level feeds the second branch of observeActiveConversationTargets, so changing it can
    // add a conversation to that list or drop it, and Room re-runs the Flowable after the write
    // commits.
    @Override
    public void updateAccessLevel(final String thread, final String accessLevel) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAccessLevel.acquire();
        if (accessLevel == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, accessLevel);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateAccessLevel.release(_stmt);
        }
    }

    // Returns a new Conversation built from the first matching row, or null when no row matches. A
    // null thread matches nothing, so it also yields null, and if several rows matched, only the
    // first would be read.
    @Override
    public Conversation getConversation(final String thread) {
        final String _sql = "SELECT * FROM Conversation WHERE thread = ?";
        // The query object comes from Room's shared pool, sized for one argument, and goes back to
        // it through release() in finally after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (thread == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, thread);
        }
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Columns are found by name once, before any row is read. If a column named here is
            // missing from SELECT *, getColumnIndexOrThrow throws, so renaming a column means
            // editing every lookup in this class as well as the four write adapters.
            final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isMute");
            final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "thread");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
            final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
            final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_name");
            final int _cursorIndexOfTargetPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "target_photo");
            final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
            final int _cursorIndexOfLastMessageGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_global_id");
            final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
            final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
            final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
            final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfSimplePinMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "simple_pin_msg");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
            final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "is_public");
            final Conversation _result;
            if (_cursor.moveToFirst()) {
                _result = new Conversation();
                final boolean _tmpIsEnabled;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                _tmpIsEnabled = _tmp != 0;
                _result.setLocal(_tmpIsEnabled);
                final String _tmpThread;
                _tmpThread = _cursor.getString(_cursorIndexOfThread);
                _result.setThread(_tmpThread);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                _result.setType(_tmpType);
                final Long _tmpTargetId;
                // target_id is checked for NULL first so that a stored NULL comes back as a null
                // Long. owner_id below has no such check and goes into a primitive long.
                if (_cursor.isNull(_cursorIndexOfTargetId)) {
                    _tmpTargetId = null;
                } else {
                    _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
                }
                _result.setTargetId(_tmpTargetId);
                final long _tmpOwnerId;
                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                _result.setOwnerId(_tmpOwnerId);
                final String _tmpTargetName;
                _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
                _result.setTargetName(_tmpTargetName);
                final String _tmpTargetPhoto;
                _tmpTargetPhoto = _cursor.getString(_cursorIndexOfTargetPhoto);
                _result.setTargetPhoto(_tmpTargetPhoto);
                final long _tmpLastUpdate;
                _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                _result.setLastUpdate(_tmpLastUpdate);
                final int _tmpUnreadCount;
                _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                _result.setUnreadCount(_tmpUnreadCount);
                final String _tmpLastMessageGlobalId;
                _tmpLastMessageGlobalId = _cursor.getString(_cursorIndexOfLastMessageGlobalId);
                _result.setLastMessageGlobalId(_tmpLastMessageGlobalId);
                final String _tmpAccessLevel;
                _tmpAccessLevel = _cursor.getString(_cursorIndexOfAccessLevel);
                _result.setAccessLevel(_tmpAccessLevel);
                final ConversationSettings _tmpSettings;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfSettings);
                // fromJson receives whatever text is stored, including null when toJson produced
                // null at write time.
                _tmpSettings = __settingsConverter.fromJson(_tmp_1);
                _result.setSettings(_tmpSettings);
                final boolean _tmpIsFavorite;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFavorite);
                _tmpIsFavorite = _tmp_2 != 0;
                _result.setFavorite(_tmpIsFavorite);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _result.setUsername(_tmpUsername);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                _result.setDescription(_tmpDescription);
                final SimplePinMessage _tmpSimplePinMsg;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfSimplePinMsg);
                _tmpSimplePinMsg = __pinnedMessageConverter.fromJson(_tmp_3);
                _result.setSimplePinMsg(_tmpSimplePinMsg);
                final String _tmpDraftMessage;
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                _result.setDraftMessage(_tmpDraftMessage);
                final boolean _tmpIsPublic;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
                _tmpIsPublic = _tmp_4 != 0;
                _result.setPublic(_tmpIsPublic);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor and the pooled query are freed in finally, so they are returned even when
            // a converter throws while the row is being built.
            _cursor.close();
            _statement.release();
        }
    }

    // Unlike the Flowables, this does not watch the table: each subscription runs the query once
    // and then completes. Maybe.fromCallable treats the null returned for a missing thread as an
    // empty Maybe, so a subscriber sees completion without a value rather than an error.
    @Override
    public Maybe<Conversation> observeConversation(final String thread) {
        final String _sql = "SELECT * FROM Conversation WHERE thread = ?";
        // The thread is bound here, when the Maybe is built, not at subscription time, so every
        // subscription queries for this same thread.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        if (thread == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, thread);
        }
        return Maybe.fromCallable(new Callable<Conversation>() {
            @Override
            protected void finalize() {
                // The pooled query is handed back only when this Callable is garbage collected,
                // because any number of subscriptions may still run call() against it before then.
                _statement.release();
            }

            @Override
            public Conversation call() throws Exception {
                // Each call opens and closes its own cursor over the shared, already bound query.
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // The mapping below matches getConversation column for column; a change to how
                    // one column is read must also be made there, in getConversationsByOwner and
                    // in the two joined queries.
                    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isMute");
                    final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "thread");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
                    final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_name");
                    final int _cursorIndexOfTargetPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "target_photo");
                    final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
                    final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
                    final int _cursorIndexOfLastMessageGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_global_id");
                    final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
                    final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
                    final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfSimplePinMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "simple_pin_msg");
                    final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
                    final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "is_public");
                    final Conversation _result;
                    if (_cursor.moveToFirst()) {
                        _result = new Conversation();
                        final boolean _tmpIsEnabled;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                        _tmpIsEnabled = _tmp != 0;
                        _result.setLocal(_tmpIsEnabled);
                        final String _tmpThread;
                        _tmpThread = _cursor.getString(_cursorIndexOfThread);
                        _result.setThread(_tmpThread);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        _result.setType(_tmpType);
                        final Long _tmpTargetId;
                        if (_cursor.isNull(_cursorIndexOfTargetId)) {
                            _tmpTargetId = null;
                        } else {
                            _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
                        }
                        _result.setTargetId(_tmpTargetId);
                        final long _tmpOwnerId;
                        _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                        _result.setOwnerId(_tmpOwnerId);
                        final String _tmpTargetName;
                        _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
                        _result.setTargetName(_tmpTargetName);
                        final String _tmpTargetPhoto;
                        _tmpTargetPhoto = _cursor.getString(_cursorIndexOfTargetPhoto);
                        _result.setTargetPhoto(_tmpTargetPhoto);
                        final long _tmpLastUpdate;
                        _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                        _result.setLastUpdate(_tmpLastUpdate);
                        final int _tmpUnreadCount;
                        _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                        _result.setUnreadCount(_tmpUnreadCount);
                        final String _tmpLastMessageGlobalId;
                        _tmpLastMessageGlobalId = _cursor.getString(_cursorIndexOfLastMessageGlobalId);
                        _result.setLastMessageGlobalId(_tmpLastMessageGlobalId);
                        final String _tmpAccessLevel;
                        _tmpAccessLevel = _cursor.getString(_cursorIndexOfAccessLevel);
                        _result.setAccessLevel(_tmpAccessLevel);
                        final ConversationSettings _tmpSettings;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfSettings);
                        _tmpSettings = __settingsConverter.fromJson(_tmp_1);
                        _result.setSettings(_tmpSettings);
                        final boolean _tmpIsFavorite;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsFavorite);
                        _tmpIsFavorite = _tmp_2 != 0;
                        _result.setFavorite(_tmpIsFavorite);
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        _result.setUsername(_tmpUsername);
                        final String _tmpDescription;
                        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        _result.setDescription(_tmpDescription);
                        final SimplePinMessage _tmpSimplePinMsg;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfSimplePinMsg);
                        _tmpSimplePinMsg = __pinnedMessageConverter.fromJson(_tmp_3);
                        _result.setSimplePinMsg(_tmpSimplePinMsg);
                        final String _tmpDraftMessage;
                        _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                        _result.setDraftMessage(_tmpDraftMessage);
                        final boolean _tmpIsPublic;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
                        _tmpIsPublic = _tmp_4 != 0;
                        _result.setPublic(_tmpIsPublic);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    // Returns every row whose owner_id equals ownerId, in no order fixed by the SQL. No match
    // gives an empty list, never null.
    @Override
    public List<Conversation> getConversationsByOwner(final long ownerId) {
        final String _sql = "SELECT * FROM Conversation WHERE owner_id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        // ownerId is a primitive long, so there is no null case to bind, unlike the thread
        // parameters elsewhere.
        _statement.bindLong(1, ownerId);
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isMute");
            final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "thread");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
            final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
            final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_name");
            final int _cursorIndexOfTargetPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "target_photo");
            final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
            final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
            final int _cursorIndexOfLastMessageGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_global_id");
            final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
            final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
            final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
            final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfSimplePinMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "simple_pin_msg");
            final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
            final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "is_public");
            // Sized from the cursor's row count, so the list does not grow while filling; for 3
            // matching rows it starts with capacity 3.
            final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
            // The cursor starts before the first row, so the first moveToNext() lands on row one
            // and the call after the last row returns false and ends the loop. An empty result
            // skips the loop entirely.
            while (_cursor.moveToNext()) {
                final Conversation _item;
                _item = new Conversation();
                final boolean _tmpIsEnabled;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsEnabled);
                _tmpIsEnabled = _tmp != 0;
                _item.setLocal(_tmpIsEnabled);
                final String _tmpThread;
                _tmpThread = _cursor.getString(_cursorIndexOfThread);
                _item.setThread(_tmpThread);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                _item.setType(_tmpType);
                final Long _tmpTargetId;
                if (_cursor.isNull(_cursorIndexOfTargetId)) {
                    _tmpTargetId = null;
                } else {
                    _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
                }
                _item.setTargetId(_tmpTargetId);
                final long _tmpOwnerId;
                _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                _item.setOwnerId(_tmpOwnerId);
                final String _tmpTargetName;
                _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
                _item.setTargetName(_tmpTargetName);
                final String _tmpTargetPhoto;
                _tmpTargetPhoto = _cursor.getString(_cursorIndexOfTargetPhoto);
                _item.setTargetPhoto(_tmpTargetPhoto);
                final long _tmpLastUpdate;
                _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                _item.setLastUpdate(_tmpLastUpdate);
                final int _tmpUnreadCount;
                _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                _item.setUnreadCount(_tmpUnreadCount);
                final String _tmpLastMessageGlobalId;
                _tmpLastMessageGlobalId = _cursor.getString(_cursorIndexOfLastMessageGlobalId);
                _item.setLastMessageGlobalId(_tmpLastMessageGlobalId);
                final String _tmpAccessLevel;
                _tmpAccessLevel = _cursor.getString(_cursorIndexOfAccessLevel);
                _item.setAccessLevel(_tmpAccessLevel);
                final ConversationSettings _tmpSettings;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfSettings);
                _tmpSettings = __settingsConverter.fromJson(_tmp_1);
                _item.setSettings(_tmpSettings);
                final boolean _tmpIsFavorite;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsFavorite);
                _tmpIsFavorite = _tmp_2 != 0;
                _item.setFavorite(_tmpIsFavorite);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _item.setUsername(_tmpUsername);
                final String _tmpDescription;
                _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                _item.setDescription(_tmpDescription);
                final SimplePinMessage _tmpSimplePinMsg;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfSimplePinMsg);
                _tmpSimplePinMsg = __pinnedMessageConverter.fromJson(_tmp_3);
                _item.setSimplePinMsg(_tmpSimplePinMsg);
                final String _tmpDraftMessage;
                _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                _item.setDraftMessage(_tmpDraftMessage);
                final boolean _tmpIsPublic;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsPublic);
                _tmpIsPublic = _tmp_4 != 0;
                _item.setPublic(_tmpIsPublic);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Lists each conversation with its last message, newest last_update first: rows with
    // last_update 300, 100 and 200 come out as 300, 200, 100. The LEFT JOIN keeps a conversation
    // even when no Message has a global_id equal to its last_message_global_id, including when
    // that column is NULL, and such an entry carries a null Message.
    @Override
    public Flowable<List<ConversationMessageTarget>> observeConversationTargets() {
        final String _sql = "SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id ORDER BY last_update DESC";
        // No arguments are bound, and the same query object serves every re-run until finalize()
        // releases it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room re-runs call() and emits a fresh list after each write it reports for Conversation
        // or Message, so a new message or a changed last_message_global_id both refresh the list.
        return RxRoom.createFlowable(__db, new String[] {"Conversation","Message"}, new Callable<List<ConversationMessageTarget>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<ConversationMessageTarget> call() throws Exception {
                // Each emission gets a fresh cursor over the same query, closed in finally before
                // the list is handed to Room.
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isMute");
                    final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "thread");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
                    final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_name");
                    final int _cursorIndexOfTargetPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "target_photo");
                    final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
                    final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
                    final int _cursorIndexOfLastMessageGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_global_id");
                    final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
                    final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
                    final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfSimplePinMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "simple_pin_msg");
                    final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
                    final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "is_public");
                    // Message columns follow the conversation columns in the same row. The
                    // message's type, thread and target id are looked up as mtype, mthread and
                    // mtarget_id, names distinct from Conversation's type, thread and target_id,
                    // so each lookup resolves to one column of the join.
                    final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
                    final int _cursorIndexOfThread_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
                    final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
                    final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
                    final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
                    final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
                    final int _cursorIndexOfTargetId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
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
                    final List<ConversationMessageTarget> _result = new ArrayList<ConversationMessageTarget>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Conversation _tmp;
                        // every conversation column null: no conversation on this row
                        final boolean _cursorIndexIsNull = _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfThread) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfTargetName) && _cursor.isNull(_cursorIndexOfTargetPhoto) && _cursor.isNull(_cursorIndexOfLastUpdate) && _cursor.isNull(_cursorIndexOfUnreadCount) && _cursor.isNull(_cursorIndexOfLastMessageGlobalId) && _cursor.isNull(_cursorIndexOfAccessLevel) && _cursor.isNull(_cursorIndexOfSettings) && _cursor.isNull(_cursorIndexOfIsFavorite) && _cursor.isNull(_cursorIndexOfUsername) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSimplePinMsg) && _cursor.isNull(_cursorIndexOfDraftMessage) && _cursor.isNull(_cursorIndexOfIsPublic);
                        if (_cursorIndexIsNull) {
                            _tmp = null;
                        } else {
                            _tmp = new Conversation();
                            final boolean _tmpIsEnabled;
                            final int _tmp_1;
                            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnabled);
                            _tmpIsEnabled = _tmp_1 != 0;
                            _tmp.setLocal(_tmpIsEnabled);
                            final String _tmpThread;
                            _tmpThread = _cursor.getString(_cursorIndexOfThread);
                            _tmp.setThread(_tmpThread);
                            final String _tmpType;
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                            _tmp.setType(_tmpType);
                            final Long _tmpTargetId;
                            if (_cursor.isNull(_cursorIndexOfTargetId)) {
                                _tmpTargetId = null;
                            } else {
                                _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
                            }
                            _tmp.setTargetId(_tmpTargetId);
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmp.setOwnerId(_tmpOwnerId);
                            final String _tmpTargetName;
                            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
                            _tmp.setTargetName(_tmpTargetName);
                            final String _tmpTargetPhoto;
                            _tmpTargetPhoto = _cursor.getString(_cursorIndexOfTargetPhoto);
                            _tmp.setTargetPhoto(_tmpTargetPhoto);
                            final long _tmpLastUpdate;
                            _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                            _tmp.setLastUpdate(_tmpLastUpdate);
                            final int _tmpUnreadCount;
                            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                            _tmp.setUnreadCount(_tmpUnreadCount);
                            final String _tmpLastMessageGlobalId;
                            _tmpLastMessageGlobalId = _cursor.getString(_cursorIndexOfLastMessageGlobalId);
                            _tmp.setLastMessageGlobalId(_tmpLastMessageGlobalId);
                            final String _tmpAccessLevel;
                            _tmpAccessLevel = _cursor.getString(_cursorIndexOfAccessLevel);
                            _tmp.setAccessLevel(_tmpAccessLevel);
                            final ConversationSettings _tmpSettings;
                            final String _tmp_2;
                            _tmp_2 = _cursor.getString(_cursorIndexOfSettings);
                            _tmpSettings = __settingsConverter.fromJson(_tmp_2);
                            _tmp.setSettings(_tmpSettings);
                            final boolean _tmpIsFavorite;
                            final int _tmp_3;
                            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite);
                            _tmpIsFavorite = _tmp_3 != 0;
                            _tmp.setFavorite(_tmpIsFavorite);
                            final String _tmpUsername;
                            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                            _tmp.setUsername(_tmpUsername);
                            final String _tmpDescription;
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                            _tmp.setDescription(_tmpDescription);
                            final SimplePinMessage _tmpSimplePinMsg;
                            final String _tmp_4;
                            _tmp_4 = _cursor.getString(_cursorIndexOfSimplePinMsg);
                            _tmpSimplePinMsg = __pinnedMessageConverter.fromJson(_tmp_4);
                            _tmp.setSimplePinMsg(_tmpSimplePinMsg);
                            final String _tmpDraftMessage;
                            _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                            _tmp.setDraftMessage(_tmpDraftMessage);
                            final boolean _tmpIsPublic;
                            final int _tmp_5;
                            _tmp_5 = _cursor.getInt(_cursorIndexOfIsPublic);
                            _tmpIsPublic = _tmp_5 != 0;
                            _tmp.setPublic(_tmpIsPublic);
                        }
                        final Message _tmp_6;
                        // every message column null: the LEFT JOIN found no last message
                        final boolean _cursorIndexIsNull_1 = _cursor.isNull(_cursorIndexOfGlobalId) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfThread_1) && _cursor.isNull(_cursorIndexOfMeta) && _cursor.isNull(_cursorIndexOfReferenceType) && _cursor.isNull(_cursorIndexOfReferenceId) && _cursor.isNull(_cursorIndexOfTargetType) && _cursor.isNull(_cursorIndexOfTargetId_1) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfDirection) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfTimeReceived) && _cursor.isNull(_cursorIndexOfTimeServer) && _cursor.isNull(_cursorIndexOfSelected) && _cursor.isNull(_cursorIndexOfConversationName) && _cursor.isNull(_cursorIndexOfConversationPhoto) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEdited) && _cursor.isNull(_cursorIndexOfObjects) && _cursor.isNull(_cursorIndexOfPremium);
                        // The Message stays null only when every one of its 22 columns is NULL; a
                        // single message column holding a value is enough to build a Message.
                        if (_cursorIndexIsNull_1) {
                            _tmp_6 = null;
                        } else {
                            _tmp_6 = new Message();
                            _tmp_6.setGlobalId(_cursor.getString(_cursorIndexOfGlobalId));
                            _tmp_6.setContent(_cursor.getString(_cursorIndexOfContent));
                            // Message fields are set straight from the cursor with no null checks:
                            // type, direction and status as ints, and target id, sender id and the
                            // three times as longs.
                            _tmp_6.setType(_cursor.getInt(_cursorIndexOfType_1));
                            _tmp_6.setThread(_cursor.getString(_cursorIndexOfThread_1));
                            final String _tmp_7;
                            _tmp_7 = _cursor.getString(_cursorIndexOfMeta);
                            _tmp_6.setMeta(__messageMetaConverter.fromJson(_tmp_7));
                            _tmp_6.setReferenceType(_cursor.getString(_cursorIndexOfReferenceType));
                            _tmp_6.setReferenceId(_cursor.getString(_cursorIndexOfReferenceId));
                            _tmp_6.setTargetType(_cursor.getString(_cursorIndexOfTargetType));
                            _tmp_6.setTargetId(_cursor.getLong(_cursorIndexOfTargetId_1));
                            _tmp_6.setSenderId(_cursor.getLong(_cursorIndexOfSenderId));
                            _tmp_6.setDirection(_cursor.getInt(_cursorIndexOfDirection));
                            _tmp_6.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                            _tmp_6.setTimeCreated(_cursor.getLong(_cursorIndexOfTimeCreated));
                            _tmp_6.setTimeReceived(_cursor.getLong(_cursorIndexOfTimeReceived));
                            _tmp_6.setTimeServer(_cursor.getLong(_cursorIndexOfTimeServer));
                            final boolean _tmpSelected;
                            final int _tmp_8;
                            _tmp_8 = _cursor.getInt(_cursorIndexOfSelected);
                            _tmpSelected = _tmp_8 != 0;
                            _tmp_6.setSelected(_tmpSelected);
                            _tmp_6.setConversationName(_cursor.getString(_cursorIndexOfConversationName));
                            _tmp_6.setConversationPhoto(_cursor.getString(_cursorIndexOfConversationPhoto));
                            final String _tmp_9;
                            _tmp_9 = _cursor.getString(_cursorIndexOfSource);
                            // source goes through __sourceConverter, while meta above and objects
                            // below both go through __messageMetaConverter, objects via
                            // parseMessageList rather than fromJson.
                            _tmp_6.setSource(__sourceConverter.fromJson(_tmp_9));
                            final boolean _tmpEdited;
                            final int _tmp_10;
                            _tmp_10 = _cursor.getInt(_cursorIndexOfEdited);
                            _tmpEdited = _tmp_10 != 0;
                            _tmp_6.setEdited(_tmpEdited);
                            final String _tmp_11;
                            _tmp_11 = _cursor.getString(_cursorIndexOfObjects);
                            _tmp_6.setObjects(__messageMetaConverter.parseMessageList(_tmp_11));
                            final boolean _tmpIsPremium;
                            final int _tmp_12;
                            _tmp_12 = _cursor.getInt(_cursorIndexOfPremium);
                            _tmpIsPremium = _tmp_12 != 0;
                            _tmp_6.setPremium(_tmpIsPremium);
                        }
                        // Each cursor row yields exactly one pair, in cursor order, and either
                        // half may be null as decided by the two all-NULL checks above.
                        _result.add(new ConversationMessageTarget(_tmp, _tmp_6));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    // Builds the list from two SELECTs joined by UNION: conversations whose type is not 'channel',
    // plus conversations whose access_level is not 'member'. A channel is therefore kept only when
    // its access_level is something other than 'member'. Under SQL comparison rules a NULL type
    // fails the first test and a NULL access_level fails the second, so a row with both NULL is
    // left out.
    @Override
    public Flowable<List<ConversationMessageTarget>> observeActiveConversationTargets() {
        // UNION, not UNION ALL, drops duplicate result rows, so a conversation that passes both
        // tests appears once.
        final String _sql = "SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id WHERE type != 'channel' UNION SELECT * FROM Conversation LEFT JOIN Message ON global_id = last_message_global_id WHERE access_level != 'member'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Watches the same two tables as observeConversationTargets, so edits to type or
        // access_level, as well as message writes, re-run the query.
        return RxRoom.createFlowable(__db, new String[] {"Conversation","Message"}, new Callable<List<ConversationMessageTarget>>() {
            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<ConversationMessageTarget> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isMute");
                    final int _cursorIndexOfThread = CursorUtil.getColumnIndexOrThrow(_cursor, "thread");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "target_id");
                    final int _cursorIndexOfOwnerId = CursorUtil.getColumnIndexOrThrow(_cursor, "owner_id");
                    final int _cursorIndexOfTargetName = CursorUtil.getColumnIndexOrThrow(_cursor, "target_name");
                    final int _cursorIndexOfTargetPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "target_photo");
                    final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
                    final int _cursorIndexOfUnreadCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unread_count");
                    final int _cursorIndexOfLastMessageGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "last_message_global_id");
                    final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "access_level");
                    final int _cursorIndexOfSettings = CursorUtil.getColumnIndexOrThrow(_cursor, "settings");
                    final int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "is_favorite");
                    final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfSimplePinMsg = CursorUtil.getColumnIndexOrThrow(_cursor, "simple_pin_msg");
                    final int _cursorIndexOfDraftMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_message");
                    final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "is_public");
                    final int _cursorIndexOfGlobalId = CursorUtil.getColumnIndexOrThrow(_cursor, "global_id");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfType_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mtype");
                    final int _cursorIndexOfThread_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mthread");
                    final int _cursorIndexOfMeta = CursorUtil.getColumnIndexOrThrow(_cursor, "meta");
                    final int _cursorIndexOfReferenceType = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_type");
                    final int _cursorIndexOfReferenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "reference_id");
                    final int _cursorIndexOfTargetType = CursorUtil.getColumnIndexOrThrow(_cursor, "target_type");
                    final int _cursorIndexOfTargetId_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mtarget_id");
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
                    // The SQL has no ORDER BY, so unlike observeConversationTargets this list
                    // follows no order that the query guarantees; a caller that needs last_update
                    // order has to sort it.
                    final List<ConversationMessageTarget> _result = new ArrayList<ConversationMessageTarget>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Conversation _tmp;
                        // every conversation column null: no conversation on this row
                        final boolean _cursorIndexIsNull = _cursor.isNull(_cursorIndexOfIsEnabled) && _cursor.isNull(_cursorIndexOfThread) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfOwnerId) && _cursor.isNull(_cursorIndexOfTargetName) && _cursor.isNull(_cursorIndexOfTargetPhoto) && _cursor.isNull(_cursorIndexOfLastUpdate) && _cursor.isNull(_cursorIndexOfUnreadCount) && _cursor.isNull(_cursorIndexOfLastMessageGlobalId) && _cursor.isNull(_cursorIndexOfAccessLevel) && _cursor.isNull(_cursorIndexOfSettings) && _cursor.isNull(_cursorIndexOfIsFavorite) && _cursor.isNull(_cursorIndexOfUsername) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfSimplePinMsg) && _cursor.isNull(_cursorIndexOfDraftMessage) && _cursor.isNull(_cursorIndexOfIsPublic);
                        if (_cursorIndexIsNull) {
                            _tmp = null;
                        } else {
                            _tmp = new Conversation();
                            final boolean _tmpIsEnabled;
                            final int _tmp_1;
                            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEnabled);
                            _tmpIsEnabled = _tmp_1 != 0;
                            _tmp.setLocal(_tmpIsEnabled);
                            final String _tmpThread;
                            _tmpThread = _cursor.getString(_cursorIndexOfThread);
                            _tmp.setThread(_tmpThread);
                            final String _tmpType;
                            _tmpType = _cursor.getString(_cursorIndexOfType);
                            _tmp.setType(_tmpType);
                            final Long _tmpTargetId;
                            if (_cursor.isNull(_cursorIndexOfTargetId)) {
                                _tmpTargetId = null;
                            } else {
                                _tmpTargetId = _cursor.getLong(_cursorIndexOfTargetId);
                            }
                            _tmp.setTargetId(_tmpTargetId);
                            final long _tmpOwnerId;
                            _tmpOwnerId = _cursor.getLong(_cursorIndexOfOwnerId);
                            _tmp.setOwnerId(_tmpOwnerId);
                            final String _tmpTargetName;
                            _tmpTargetName = _cursor.getString(_cursorIndexOfTargetName);
                            _tmp.setTargetName(_tmpTargetName);
                            final String _tmpTargetPhoto;
                            _tmpTargetPhoto = _cursor.getString(_cursorIndexOfTargetPhoto);
                            _tmp.setTargetPhoto(_tmpTargetPhoto);
                            final long _tmpLastUpdate;
                            _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
                            _tmp.setLastUpdate(_tmpLastUpdate);
                            final int _tmpUnreadCount;
                            _tmpUnreadCount = _cursor.getInt(_cursorIndexOfUnreadCount);
                            _tmp.setUnreadCount(_tmpUnreadCount);
                            final String _tmpLastMessageGlobalId;
                            _tmpLastMessageGlobalId = _cursor.getString(_cursorIndexOfLastMessageGlobalId);
                            _tmp.setLastMessageGlobalId(_tmpLastMessageGlobalId);
                            final String _tmpAccessLevel;
                            _tmpAccessLevel = _cursor.getString(_cursorIndexOfAccessLevel);
                            _tmp.setAccessLevel(_tmpAccessLevel);
                            final ConversationSettings _tmpSettings;
                            final String _tmp_2;
                            _tmp_2 = _cursor.getString(_cursorIndexOfSettings);
                            _tmpSettings = __settingsConverter.fromJson(_tmp_2);
                            _tmp.setSettings(_tmpSettings);
                            final boolean _tmpIsFavorite;
                            final int _tmp_3;
                            _tmp_3 = _cursor.getInt(_cursorIndexOfIsFavorite);
                            _tmpIsFavorite = _tmp_3 != 0;
                            _tmp.setFavorite(_tmpIsFavorite);
                            final String _tmpUsername;
                            _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                            _tmp.setUsername(_tmpUsername);
                            final String _tmpDescription;
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                            _tmp.setDescription(_tmpDescription);
                            final SimplePinMessage _tmpSimplePinMsg;
                            final String _tmp_4;
                            _tmp_4 = _cursor.getString(_cursorIndexOfSimplePinMsg);
                            _tmpSimplePinMsg = __pinnedMessageConverter.fromJson(_tmp_4);
                            _tmp.setSimplePinMsg(_tmpSimplePinMsg);
                            final String _tmpDraftMessage;
                            _tmpDraftMessage = _cursor.getString(_cursorIndexOfDraftMessage);
                            _tmp.setDraftMessage(_tmpDraftMessage);
                            final boolean _tmpIsPublic;
                            final int _tmp_5;
                            _tmp_5 = _cursor.getInt(_cursorIndexOfIsPublic);
                            _tmpIsPublic = _tmp_5 != 0;
                            _tmp.setPublic(_tmpIsPublic);
                        }
                        final Message _tmp_6;
                        // every message column null: the LEFT JOIN found no last message
                        final boolean _cursorIndexIsNull_1 = _cursor.isNull(_cursorIndexOfGlobalId) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfType_1) && _cursor.isNull(_cursorIndexOfThread_1) && _cursor.isNull(_cursorIndexOfMeta) && _cursor.isNull(_cursorIndexOfReferenceType) && _cursor.isNull(_cursorIndexOfReferenceId) && _cursor.isNull(_cursorIndexOfTargetType) && _cursor.isNull(_cursorIndexOfTargetId_1) && _cursor.isNull(_cursorIndexOfSenderId) && _cursor.isNull(_cursorIndexOfDirection) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfTimeCreated) && _cursor.isNull(_cursorIndexOfTimeReceived) && _cursor.isNull(_cursorIndexOfTimeServer) && _cursor.isNull(_cursorIndexOfSelected) && _cursor.isNull(_cursorIndexOfConversationName) && _cursor.isNull(_cursorIndexOfConversationPhoto) && _cursor.isNull(_cursorIndexOfSource) && _cursor.isNull(_cursorIndexOfEdited) && _cursor.isNull(_cursorIndexOfObjects) && _cursor.isNull(_cursorIndexOfPremium);
                        if (_cursorIndexIsNull_1) {
                            _tmp_6 = null;
                        } else {
                            _tmp_6 = new Message();
                            _tmp_6.setGlobalId(_cursor.getString(_cursorIndexOfGlobalId));
                            _tmp_6.setContent(_cursor.getString(_cursorIndexOfContent));
                            _tmp_6.setType(_cursor.getInt(_cursorIndexOfType_1));
                            _tmp_6.setThread(_cursor.getString(_cursorIndexOfThread_1));
                            final String _tmp_7;
                            _tmp_7 = _cursor.getString(_cursorIndexOfMeta);
                            _tmp_6.setMeta(__messageMetaConverter.fromJson(_tmp_7));
                            _tmp_6.setReferenceType(_cursor.getString(_cursorIndexOfReferenceType));
                            _tmp_6.setReferenceId(_cursor.getString(_cursorIndexOfReferenceId));
                            _tmp_6.setTargetType(_cursor.getString(_cursorIndexOfTargetType));
                            _tmp_6.setTargetId(_cursor.getLong(_cursorIndexOfTargetId_1));
                            _tmp_6.setSenderId(_cursor.getLong(_cursorIndexOfSenderId));
                            _tmp_6.setDirection(_cursor.getInt(_cursorIndexOfDirection));
                            _tmp_6.setStatus(_cursor.getInt(_cursorIndexOfStatus));
                            _tmp_6.setTimeCreated(_cursor.getLong(_cursorIndexOfTimeCreated));
                            _tmp_6.setTimeReceived(_cursor.getLong(_cursorIndexOfTimeReceived));
                            _tmp_6.setTimeServer(_cursor.getLong(_cursorIndexOfTimeServer));
                            final boolean _tmpSelected;
                            final int _tmp_8;
                            _tmp_8 = _cursor.getInt(_cursorIndexOfSelected);
                            _tmpSelected = _tmp_8 != 0;
                            _tmp_6.setSelected(_tmpSelected);
                            _tmp_6.setConversationName(_cursor.getString(_cursorIndexOfConversationName));
                            _tmp_6.setConversationPhoto(_cursor.getString(_cursorIndexOfConversationPhoto));
                            final String _tmp_9;
                            _tmp_9 = _cursor.getString(_cursorIndexOfSource);
                            _tmp_6.setSource(__sourceConverter.fromJson(_tmp_9));
                            final boolean _tmpEdited;
                            final int _tmp_10;
                            _tmp_10 = _cursor.getInt(_cursorIndexOfEdited);
                            _tmpEdited = _tmp_10 != 0;
                            _tmp_6.setEdited(_tmpEdited);
                            final String _tmp_11;
                            _tmp_11 = _cursor.getString(_cursorIndexOfObjects);
                            _tmp_6.setObjects(__messageMetaConverter.parseMessageList(_tmp_11));
                            final boolean _tmpIsPremium;
                            final int _tmp_12;
                            _tmp_12 = _cursor.getInt(_cursorIndexOfPremium);
                            _tmpIsPremium = _tmp_12 != 0;
                            _tmp_6.setPremium(_tmpIsPremium);
                        }
                        _result.add(new ConversationMessageTarget(_tmp, _tmp_6));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    // Uses the same REPLACE adapter as insertAll(), for a single object inside its own
    // transaction.
    @Override
    public void upsert(final Conversation conversation) {
        this.__db.beginTransaction();
        try {
            // The REPLACE adapter: a stored row with the same thread is replaced as a whole.
            __insertAdapterOfConversation_2.insert(conversation);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    // title lands in target_name. The target_photo that updateTarget would also write is left
    // alone, and a null title clears the name.
    @Override
    public void updateTitle(final String thread, final String title) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateTitle.acquire();
        if (title == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, title);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateTitle.release(_stmt);
        }
    }

    // Points the conversation at another message for the joined lists. A lastMessageGlobalId with
    // no matching Message row makes the joined Message null, and so does NULL.
    @Override
    public void updateLastMessageGlobalId(final String thread, final String lastMessageGlobalId) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastMessageGlobalId.acquire();
        if (lastMessageGlobalId == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, lastMessageGlobalId);
        }
        if (thread == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, thread);
        }
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfUpdateLastMessageGlobalId.release(_stmt);
        }
    }

    // After this commits, Room re-runs both Flowables, which then emit empty lists, and
    // getConversation returns null for any thread.
    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    // The names other callers use for the methods above.

    @Override
    public Conversation getConversationByThread(final String thread) {
        // getConversationByThread returns exactly what getConversation returns for the same
        // thread, including null when no row matches.
        return getConversation(thread);
    }

    // onlyPrivate emits the same lists as observeActiveConversationTargets, the UNION of
    // non-channel and non-member rows, and adds no filtering of its own.
    @Override
    public Flowable<List<ConversationMessageTarget>> onlyPrivate() {
        return observeActiveConversationTargets();
    }
}
