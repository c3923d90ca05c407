/*
 * Maps rows of the `User` table to and from `User2` objects on top of a Room `RoomDatabase`, as
 * the implementation of `ConversationDao`. The constructor builds one adapter per write style, and
 * each adapter pairs an SQL statement with a bind routine that writes the same twenty columns in a
 * fixed order. The write methods wrap those adapters, or the shared three-column update statement,
 * in a transaction on the single database handle. The read methods acquire a pooled
 * `RoomSQLiteQuery`, bind its arguments, resolve column indexes by name and copy each row field by
 * field into a new `User2`. Blocking lookups release the query at once, while the `Flowable` and
 * `Single` variants hold it until their callable is collected.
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

import com.brivarex.chat.entities.User2;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Every field is final and assigned once in the constructor; apart from the statements pooled
 * inside the adapters and the shared update statement, the class keeps no state between calls.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class UserDaoImpl implements ConversationDao {

    // The one handle that every adapter, shared statement and query in the class is built against.
    // Transactions begun through it wrap all the writes, so a call's changes commit together or
    // not at all.
    private final RoomDatabase __db;

    // Used by both `insert` overloads. Its statement resolves key conflicts with IGNORE, so a
    // conflicting row is skipped and the stored row stays as it was.
    private final EntityInsertionAdapter<User2> __insertionAdapterOfUser2;
    // Used only by `insertOrFail`. Its statement resolves conflicts with FAIL, which raises an
    // error instead of skipping the row.
    private final EntityInsertionAdapter<User2> noPrimaryKeyInsertAdapter;
    // Used only by `insertOrReplace`. Its statement resolves conflicts with REPLACE, so the
    // incoming object wins over the stored row.
    private final EntityInsertionAdapter<User2> myPrimaryKeyInsertAdapter;
    // Used by both `delete` overloads. It matches rows by `id` alone, so every other field of the
    // passed `User2` is ignored.
    private final EntityDeletionOrUpdateAdapter<User2> __deletionAdapterOfUser2;
    // Used by both `update` overloads. It rewrites all twenty columns of the row whose `id` equals
    // the object's id.
    private final EntityDeletionOrUpdateAdapter<User2> __updateAdapterOfUser2;
    // A single reusable statement that sets only first name, last name and photo. `updateProfile`
    // acquires it and releases it on each call.
    private final SharedSQLiteStatement noNamedUpdateStatement;


    // Only creates the adapter and statement objects against the given database. No SQL runs here;
    // each statement is compiled when it is first acquired.
    public UserDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUser2 = new EntityInsertionAdapter<User2>(__db) {
            @Override
            public String createQuery() {
                // The twenty placeholders match bind indexes 1 to 20 in the order of the column
                // list, so adding a column means changing the list, the placeholder count and the
                // bind body together. With OR IGNORE, inserting id 7 when a row 7 already exists
                // leaves the old row untouched and raises no error.
                return "INSERT OR IGNORE INTO `User`(`id`,`phone`,`photo`,`email`,`active`,`userLevel`,`token`,`firstName`,`lastName`,`birthday`,`bio`,`username`,`gender`,`refLink`,`privacy_mode`,`isFirst`,`isActive`,`isMine`,`isBlocked`,`profileType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Called by the adapter once per object, before each execution of the insert. Every
            // index written here must match the position of its column in the SQL above.
            @Override
            public void bind(SupportSQLiteStatement statement, User2 value) {
                // Index 1 is the `id` column, the first name in the column list.
                statement.bindLong(1, value.getUserId());
                // Each nullable string gets an explicit null branch, so a missing value is stored
                // as SQL NULL and is never handed to `bindString`.
                if (value.getPhone() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPhone());
                }
                if (value.getPhoto() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPhoto());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEmail());
                }
                // The numeric fields `active` and `userLevel` go straight to `bindLong` with no
                // null branch.
                statement.bindLong(5, value.getActive());
                statement.bindLong(6, value.getUserLevel());
                if (value.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getToken());
                }
                if (value.getFirstName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLastName());
                }
                // Birthday is bound as a long at index 10.
                statement.bindLong(10, value.getBirthday());
                if (value.getBio() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getBio());
                }
                if (value.getUsername() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getUsername());
                }
                statement.bindLong(13, value.getGender());
                if (value.getRefLink() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getRefLink());
                }
                statement.bindLong(15, value.getPrivacyMode());
                // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for
                // false; `isFirst` = true writes 1 to column 16.
                final int _tmp;
                _tmp = value.isFirst() ? 1 : 0;
                statement.bindLong(16, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isActive() ? 1 : 0;
                statement.bindLong(17, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isMine() ? 1 : 0;
                statement.bindLong(18, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isBlocked() ? 1 : 0;
                statement.bindLong(19, _tmp_3);
                // `profileType` fills the twentieth and last placeholder.
                statement.bindLong(20, value.getProfileType());
            }
        };
        this.noPrimaryKeyInsertAdapter = new EntityInsertionAdapter<User2>(__db) {
            @Override
            public String createQuery() {
                // The same column list as the IGNORE adapter, but with FAIL a conflicting row
                // makes the statement throw. `insertOrFail` then leaves its transaction unmarked,
                // so the whole batch is rolled back.
                return "INSERT OR FAIL INTO `User`(`id`,`phone`,`photo`,`email`,`active`,`userLevel`,`token`,`firstName`,`lastName`,`birthday`,`bio`,`username`,`gender`,`refLink`,`privacy_mode`,`isFirst`,`isActive`,`isMine`,`isBlocked`,`profileType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // This bind body is the same as the IGNORE adapter's; only the conflict clause of the
            // SQL differs. All four full-row bind bodies must be changed in step whenever a column
            // is added or reordered.
            @Override
            public void bind(SupportSQLiteStatement statement, User2 value) {
                statement.bindLong(1, value.getUserId());
                if (value.getPhone() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPhone());
                }
                if (value.getPhoto() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPhoto());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEmail());
                }
                // Positions 5 and 6 again carry `active` and `userLevel`, the same as in the other
                // insert adapters.
                statement.bindLong(5, value.getActive());
                statement.bindLong(6, value.getUserLevel());
                if (value.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getToken());
                }
                if (value.getFirstName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLastName());
                }
                statement.bindLong(10, value.getBirthday());
                if (value.getBio() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getBio());
                }
                if (value.getUsername() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getUsername());
                }
                statement.bindLong(13, value.getGender());
                if (value.getRefLink() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getRefLink());
                }
                // Privacy mode at 15 precedes the four boolean flags at 16 to 19, in the same
                // order as the column list.
                statement.bindLong(15, value.getPrivacyMode());
                final int _tmp;
                _tmp = value.isFirst() ? 1 : 0;
                statement.bindLong(16, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isActive() ? 1 : 0;
                statement.bindLong(17, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isMine() ? 1 : 0;
                statement.bindLong(18, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isBlocked() ? 1 : 0;
                statement.bindLong(19, _tmp_3);
                statement.bindLong(20, value.getProfileType());
            }
        };
        this.myPrimaryKeyInsertAdapter = new EntityInsertionAdapter<User2>(__db) {
            @Override
            public String createQuery() {
                // With REPLACE, a stored row that conflicts on a key is deleted and the new row is
                // inserted in its place. Inserting the list [id 7 "A", id 7 "B"] leaves only "B"
                // stored, because the second insert replaces the first.
                return "INSERT OR REPLACE INTO `User`(`id`,`phone`,`photo`,`email`,`active`,`userLevel`,`token`,`firstName`,`lastName`,`birthday`,`bio`,`username`,`gender`,`refLink`,`privacy_mode`,`isFirst`,`isActive`,`isMine`,`isBlocked`,`profileType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Binds the full row exactly as the other insert adapters do, so every column is
            // overwritten on replace rather than merged with the old row.
            @Override
            public void bind(SupportSQLiteStatement statement, User2 value) {
                statement.bindLong(1, value.getUserId());
                if (value.getPhone() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPhone());
                }
                if (value.getPhoto() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPhoto());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEmail());
                }
                // Positions 5 and 6 hold `active` and `userLevel`, the same as in the other insert
                // adapters.
                statement.bindLong(5, value.getActive());
                statement.bindLong(6, value.getUserLevel());
                if (value.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getToken());
                }
                if (value.getFirstName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLastName());
                }
                statement.bindLong(10, value.getBirthday());
                if (value.getBio() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getBio());
                }
                if (value.getUsername() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getUsername());
                }
                statement.bindLong(13, value.getGender());
                if (value.getRefLink() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getRefLink());
                }
                // Privacy mode at 15 comes just before the flags, matching the column order in the
                // REPLACE statement.
                statement.bindLong(15, value.getPrivacyMode());
                final int _tmp;
                _tmp = value.isFirst() ? 1 : 0;
                statement.bindLong(16, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isActive() ? 1 : 0;
                statement.bindLong(17, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isMine() ? 1 : 0;
                statement.bindLong(18, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isBlocked() ? 1 : 0;
                statement.bindLong(19, _tmp_3);
                // The last placeholder again takes `profileType`.
                statement.bindLong(20, value.getProfileType());
            }
        };
        this.__deletionAdapterOfUser2 = new EntityDeletionOrUpdateAdapter<User2>(__db) {
            @Override
            public String createQuery() {
                // Deletes by `id` only, so deleting an object whose other fields are stale still
                // removes the stored row.
                return "DELETE FROM `User` WHERE `id` = ?";
            }

            // Binds just the id. A `User2` whose id matches no row deletes nothing and raises no
            // error.
            @Override
            public void bind(SupportSQLiteStatement statement, User2 value) {
                statement.bindLong(1, value.getUserId());
            }
        };
        this.__updateAdapterOfUser2 = new EntityDeletionOrUpdateAdapter<User2>(__db) {
            @Override
            public String createQuery() {
                // Twenty-one placeholders: twenty for the SET list and one for the WHERE clause.
                // With OR ABORT a constraint violation makes the statement throw, and the
                // surrounding transaction is then rolled back.
                return "UPDATE OR ABORT `User` SET `id` = ?,`phone` = ?,`photo` = ?,`email` = ?,`active` = ?,`userLevel` = ?,`token` = ?,`firstName` = ?,`lastName` = ?,`birthday` = ?,`bio` = ?,`username` = ?,`gender` = ?,`refLink` = ?,`privacy_mode` = ?,`isFirst` = ?,`isActive` = ?,`isMine` = ?,`isBlocked` = ?,`profileType` = ? WHERE `id` = ?";
            }

            // Fills the SET list in the same order as the insert adapters and then adds the WHERE
            // id as the twenty-first argument.
            @Override
            public void bind(SupportSQLiteStatement statement, User2 value) {
                // SET `id` takes the same value as the WHERE id bound at 21, so an update never
                // moves a row to a different id.
                statement.bindLong(1, value.getUserId());
                if (value.getPhone() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getPhone());
                }
                if (value.getPhoto() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getPhoto());
                }
                if (value.getEmail() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getEmail());
                }
                // Numeric fields are copied as they are; any value the object holds overwrites the
                // stored one.
                statement.bindLong(5, value.getActive());
                statement.bindLong(6, value.getUserLevel());
                if (value.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, value.getToken());
                }
                if (value.getFirstName() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getLastName());
                }
                statement.bindLong(10, value.getBirthday());
                if (value.getBio() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getBio());
                }
                if (value.getUsername() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getUsername());
                }
                statement.bindLong(13, value.getGender());
                if (value.getRefLink() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getRefLink());
                }
                // The four flags are again converted to 1 or 0 before binding, so the update
                // writes the same encoding as the inserts.
                statement.bindLong(15, value.getPrivacyMode());
                final int _tmp;
                _tmp = value.isFirst() ? 1 : 0;
                statement.bindLong(16, _tmp);
                final int _tmp_1;
                _tmp_1 = value.isActive() ? 1 : 0;
                statement.bindLong(17, _tmp_1);
                final int _tmp_2;
                _tmp_2 = value.isMine() ? 1 : 0;
                statement.bindLong(18, _tmp_2);
                final int _tmp_3;
                _tmp_3 = value.isBlocked() ? 1 : 0;
                statement.bindLong(19, _tmp_3);
                statement.bindLong(20, value.getProfileType());
                // The WHERE argument comes from the same getter as SET `id`. Changing the id on a
                // `User2` before calling `update` therefore targets the row with the new id, not
                // the old one.
                statement.bindLong(21, value.getUserId());
            }
        };
        // Compiled once and reused through acquire and release, which avoids recompiling the
        // statement on every profile edit.
        this.noNamedUpdateStatement = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only these three columns change; phone, token, the flags and the rest of the row
                // keep their stored values.
                final String _query = "UPDATE User SET firstName = ?, lastName = ?, photo = ? WHERE id = ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(final User2 user) {
        // Standard Room pattern: begin, run, mark success, then end in `finally`. `endTransaction`
        // commits only when `setTransactionSuccessful` was reached, so an exception from the
        // insert skips the mark, rolls back and still propagates to the caller.
        this.__db.beginTransaction();
        try {
            // A conflicting id is skipped silently under IGNORE, so the call returns normally even
            // when nothing was written.
            __insertionAdapterOfUser2.insert(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }


    @Override
    public void insert(final List<User2> u) {
        this.__db.beginTransaction();
        try {
            __insertionAdapterOfUser2.insert(u);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }



    @Override
    public void insertOrFail(List<User2> users) {
        // Inserts the whole list under FAIL inside one transaction. For [a, b, c] where b
        // conflicts, the error at b is thrown before the success mark, so the rollback also
        // removes a and nothing is kept.
        this.__db.beginTransaction();
        try {
            // The exception from the conflicting row leaves this method; callers must handle it.
            noPrimaryKeyInsertAdapter.insert(users);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertOrReplace(List<User2> users) {
        // Every row in the list is written and any stored row with a clashing key is replaced, all
        // within a single commit.
        this.__db.beginTransaction();
        try {
            // Duplicates inside the list resolve in list order, so the last object with a given id
            // is the one that stays.
            myPrimaryKeyInsertAdapter.insert(users);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(final User2 user) {
        // Same transaction pattern as the inserts, which keeps a failed delete from leaving
        // partial changes.
        this.__db.beginTransaction();
        try {
            // `handle` returns the number of rows it affected, but the count is dropped here, so
            // callers cannot tell whether a row existed.
            this.__deletionAdapterOfUser2.handle(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(final List<User2> u) {
        // All deletions run inside one transaction, so either every matching row is removed or
        // none is.
        this.__db.beginTransaction();
        try {
            // `handleMultiple` runs the delete once per element; ids that match nothing simply add
            // zero to the discarded total.
            this.__deletionAdapterOfUser2.handleMultiple(u);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(final User2 user) {
        // An update whose id matches no row changes nothing and raises no error; it does not fall
        // back to inserting.
        this.__db.beginTransaction();
        try {
            // All twenty columns are overwritten from the object, so fields the caller never
            // loaded overwrite the stored values.
            __updateAdapterOfUser2.handle(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void update(final List<User2> u) {
        // One transaction for the whole list. If any element triggers an ABORT error, every
        // earlier update in the list is rolled back with it.
        this.__db.beginTransaction();
        try {
            // Each element is updated by its own id; the total count of changed rows is discarded.
            this.__updateAdapterOfUser2.handleMultiple(u);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateProfile(final long id, final String firstname, final String lastName, final String photo) {
        // Takes the shared statement, or a fresh one if another thread holds it, and binds it
        // before the transaction begins. The `finally` below hands it back.
        final SupportSQLiteStatement _stmt = this.noNamedUpdateStatement.acquire();
        // A null argument writes SQL NULL; it does not keep the stored value. `updateProfile(3,
        // "Ana", null, null)` sets first name to "Ana" and clears last name and photo of user 3.
        if (firstname == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, firstname);
        }
        if (lastName == null) {
            _stmt.bindNull(2);
        } else {
            _stmt.bindString(2, lastName);
        }
        if (photo == null) {
            _stmt.bindNull(3);
        } else {
            _stmt.bindString(3, photo);
        }
        // The id goes to index 4, the WHERE placeholder after the three SET values.
        _stmt.bindLong(4, id);
        this.__db.beginTransaction();
        try {
            // Returns the number of changed rows, which is ignored. An unknown id leaves the table
            // as it was and raises no error.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            // Released after `endTransaction` inside the same `finally`, so the statement goes
            // back to the shared slot even when the update throws. Without the release, each later
            // call would have to compile a new statement.
            this.noNamedUpdateStatement.release(_stmt);
        }
    }

    @Override
    public Flowable<List<User2>> getOtherUsers() {
        // Matches only rows whose `isMine` equals 0, which is how the adapters store a false flag.
        final String _sql = "SELECT * FROM User WHERE isMine = 0";
        // No arguments to bind. The query object stays acquired for as long as the returned
        // `Flowable` can run it again.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 0);
        // Emits the list on subscription and re-runs the callable whenever Room reports a write to
        // one of the listed tables. Only "User" is listed because the SQL reads nothing else; a
        // query that joined other tables would need them here too.
        return RxRoom.createFlowable(__db, new String[]{"User"}, new Callable<List<User2>>() {
            @Override
            public List<User2> call() throws Exception {
                // Runs on every emission with the same query object, so the SQL and its arguments
                // never change over the stream's life.
                final Cursor _cursor = DBUtil.query(__db, query, false);
                try {
                    // Indexes are looked up by name once per run. A column missing from the result
                    // makes `getColumnIndexOrThrow` throw, so a schema change fails here instead
                    // of reading the wrong data.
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
                    final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
                    final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
                    final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
                    final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
                    final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
                    // The list is sized to the cursor's row count up front. An empty table yields
                    // an empty list, never null.
                    final List<User2> _result = new ArrayList<User2>(_cursor.getCount());
                    // The cursor starts before the first row, so `moveToNext` visits every row and
                    // the loop body runs zero times on an empty result.
                    while (_cursor.moveToNext()) {
                        final User2 _item;
                        _item = new User2();
                        final long _tmpUserId;
                        _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpPhone;
                        // `getString` returns null for a NULL column, so strings stored as NULL by
                        // the bind routines come back as null fields.
                        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        _item.setPhone(_tmpPhone);
                        final String _tmpPhoto;
                        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                        _item.setPhoto(_tmpPhoto);
                        final String _tmpEmail;
                        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        _item.setEmail(_tmpEmail);
                        final int _tmpActive;
                        // The integer `active` column goes to the int overload of `setActive`; the
                        // boolean `isActive` column below goes to the boolean overload.
                        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                        _item.setActive(_tmpActive);
                        final int _tmpUserLevel;
                        _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                        _item.setUserLevel(_tmpUserLevel);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _item.setToken(_tmpToken);
                        final String _tmpFirstName;
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.setLastName(_tmpLastName);
                        final int _tmpBirthday;
                        _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                        _item.setBirthday(_tmpBirthday);
                        final String _tmpBio;
                        _tmpBio = _cursor.getString(_cursorIndexOfBio);
                        _item.setBio(_tmpBio);
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        _item.setUsername(_tmpUsername);
                        final int _tmpGender;
                        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpRefLink;
                        _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                        _item.setRefLink(_tmpRefLink);
                        final int _tmpPrivacyMode;
                        _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                        _item.setPrivacyMode(_tmpPrivacyMode);
                        final boolean _tmpFirst;
                        final int _tmp;
                        // Any nonzero value counts as true: a stored 1 gives true, 0 gives false,
                        // and a 2 written by some other path would also read as true.
                        _tmp = _cursor.getInt(_cursorIndexOfFirst);
                        _tmpFirst = _tmp != 0;
                        _item.setFirst(_tmpFirst);
                        final boolean _tmpActive1;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                        _tmpActive1 = _tmp_1 != 0;
                        _item.setActive(_tmpActive1);
                        final boolean _tmpMine;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                        _tmpMine = _tmp_2 != 0;
                        _item.setMine(_tmpMine);
                        final boolean _tmpBlocked;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                        _tmpBlocked = _tmp_3 != 0;
                        _item.setBlocked(_tmpBlocked);
                        final int _tmpProfileType;
                        _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                        _item.setProfileType(_tmpProfileType);
                        // Each row becomes a fresh `User2`, so the emitted list shares no objects
                        // with earlier emissions.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here; the query itself is kept for the next re-run
                    // of this callable.
                    _cursor.close();
                }
            }

            // The pooled query is released only once the callable itself is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Flowable<List<User2>> getMyUsers() {
        // Matches `isMine` exactly 1. The row mapping treats any nonzero value as true, but the
        // SQL filter only accepts 1, so a stored 2 would be left out of this list.
        final String _sql = "SELECT * FROM User WHERE isMine = 1";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 0);
        // Re-emits on every write to `User`, even a write that does not touch the user's own rows,
        // because Room tracks changes per table, not per row.
        return RxRoom.createFlowable(__db, new String[]{"User"}, new Callable<List<User2>>() {
            @Override
            public List<User2> call() throws Exception {
                // A new cursor on each re-run, closed in the `finally` of the same call.
                final Cursor _cursor = DBUtil.query(__db, query, false);
                try {
                    // Same name-based column lookup as `getOtherUsers`; both methods have to
                    // change together if the `User` columns change.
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
                    final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
                    final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
                    final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
                    final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
                    final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
                    // Capacity comes from the cursor count; no matches give an empty list.
                    final List<User2> _result = new ArrayList<User2>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final User2 _item;
                        _item = new User2();
                        final long _tmpUserId;
                        _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpPhone;
                        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        _item.setPhone(_tmpPhone);
                        final String _tmpPhoto;
                        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                        _item.setPhoto(_tmpPhoto);
                        final String _tmpEmail;
                        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        _item.setEmail(_tmpEmail);
                        final int _tmpActive;
                        // The `active` integer and the `isActive` flag are separate columns and
                        // are read separately.
                        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                        _item.setActive(_tmpActive);
                        final int _tmpUserLevel;
                        _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                        _item.setUserLevel(_tmpUserLevel);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _item.setToken(_tmpToken);
                        final String _tmpFirstName;
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.setLastName(_tmpLastName);
                        final int _tmpBirthday;
                        _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                        _item.setBirthday(_tmpBirthday);
                        final String _tmpBio;
                        _tmpBio = _cursor.getString(_cursorIndexOfBio);
                        _item.setBio(_tmpBio);
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        _item.setUsername(_tmpUsername);
                        final int _tmpGender;
                        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpRefLink;
                        _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                        _item.setRefLink(_tmpRefLink);
                        final int _tmpPrivacyMode;
                        _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                        _item.setPrivacyMode(_tmpPrivacyMode);
                        final boolean _tmpFirst;
                        final int _tmp;
                        // The `isFirst` column is decoded as nonzero meaning true.
                        _tmp = _cursor.getInt(_cursorIndexOfFirst);
                        _tmpFirst = _tmp != 0;
                        _item.setFirst(_tmpFirst);
                        final boolean _tmpActive1;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                        _tmpActive1 = _tmp_1 != 0;
                        _item.setActive(_tmpActive1);
                        final boolean _tmpMine;
                        final int _tmp_2;
                        // Every row here passed the `isMine = 1` filter, so this flag reads as
                        // true for each item.
                        _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                        _tmpMine = _tmp_2 != 0;
                        _item.setMine(_tmpMine);
                        final boolean _tmpBlocked;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                        _tmpBlocked = _tmp_3 != 0;
                        _item.setBlocked(_tmpBlocked);
                        final int _tmpProfileType;
                        _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                        _item.setProfileType(_tmpProfileType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing the cursor frees its window; the pooled query stays acquired until
                    // the callable is collected.
                    _cursor.close();
                }
            }

            // The pooled query is released only once the callable itself is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public User2 getActiveUser() {
        // A blocking lookup on the caller's thread. Room rejects it on the main thread unless the
        // database was built to allow main-thread queries.
        final String _sql = "SELECT * FROM User WHERE isActive=1";
        // Acquires a pooled query object; the `finally` below returns it to the pool after use.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 0);
        // The cursor runs the SQL once; there is no observable stream here.
        final Cursor _cursor = DBUtil.query(__db, query, false);
        try {
            // The lookup by name fails fast if the `User` schema lacks any expected column.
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
            final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
            final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
            final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
            final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
            final User2 _result;
            // Only the first row is mapped. If several users have `isActive` = 1, the SQL has no
            // ORDER BY, so which one comes back is not defined.
            if (_cursor.moveToFirst()) {
                _result = new User2();
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                _result.setUserId(_tmpUserId);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _result.setPhone(_tmpPhone);
                final String _tmpPhoto;
                _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                _result.setPhoto(_tmpPhoto);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                _result.setEmail(_tmpEmail);
                final int _tmpActive;
                // The int `active` column and the boolean `isActive` column are mapped
                // independently.
                _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                _result.setActive(_tmpActive);
                final int _tmpUserLevel;
                _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                _result.setUserLevel(_tmpUserLevel);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                _result.setToken(_tmpToken);
                final String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.setFirstName(_tmpFirstName);
                final String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                _result.setLastName(_tmpLastName);
                final int _tmpBirthday;
                _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                _result.setBirthday(_tmpBirthday);
                final String _tmpBio;
                _tmpBio = _cursor.getString(_cursorIndexOfBio);
                _result.setBio(_tmpBio);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _result.setUsername(_tmpUsername);
                final int _tmpGender;
                _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                _result.setGender(_tmpGender);
                final String _tmpRefLink;
                _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                _result.setRefLink(_tmpRefLink);
                final int _tmpPrivacyMode;
                _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                _result.setPrivacyMode(_tmpPrivacyMode);
                final boolean _tmpFirst;
                final int _tmp;
                // Flags read back as nonzero meaning true, mirroring the 1/0 written by the
                // adapters.
                _tmp = _cursor.getInt(_cursorIndexOfFirst);
                _tmpFirst = _tmp != 0;
                _result.setFirst(_tmpFirst);
                final boolean _tmpActive1;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                _tmpActive1 = _tmp_1 != 0;
                _result.setActive(_tmpActive1);
                final boolean _tmpMine;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                _tmpMine = _tmp_2 != 0;
                _result.setMine(_tmpMine);
                final boolean _tmpBlocked;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                _tmpBlocked = _tmp_3 != 0;
                _result.setBlocked(_tmpBlocked);
                final int _tmpProfileType;
                _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                _result.setProfileType(_tmpProfileType);
            } else {
                // No matching row yields null, so callers must check before using the result.
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released; after `release` the query belongs
            // to Room's pool and must not be touched again.
            _cursor.close();
            query.release();
        }
    }

    @Override
    public User2 getUserById(long id) {
        // Looks up one user by `id`, the same column the delete and update statements match on.
        final String _sql = "SELECT * FROM User WHERE id=?";
        // Declares one argument slot, matching the single placeholder in the SQL.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Argument index 1 binds the id to the only placeholder.
        query.bindLong(_argIndex, id);
        // Runs synchronously; the whole lookup finishes before the method returns.
        final Cursor _cursor = DBUtil.query(__db, query, false);
        try {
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
            final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
            final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
            final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
            final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
            final User2 _result;
            // Maps at most the first matching row; any further rows with the same id are never
            // read.
            if (_cursor.moveToFirst()) {
                _result = new User2();
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                _result.setUserId(_tmpUserId);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _result.setPhone(_tmpPhone);
                final String _tmpPhoto;
                _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                _result.setPhoto(_tmpPhoto);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                _result.setEmail(_tmpEmail);
                final int _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                _result.setActive(_tmpActive);
                final int _tmpUserLevel;
                _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                _result.setUserLevel(_tmpUserLevel);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                _result.setToken(_tmpToken);
                final String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.setFirstName(_tmpFirstName);
                final String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                _result.setLastName(_tmpLastName);
                final int _tmpBirthday;
                _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                _result.setBirthday(_tmpBirthday);
                final String _tmpBio;
                _tmpBio = _cursor.getString(_cursorIndexOfBio);
                _result.setBio(_tmpBio);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _result.setUsername(_tmpUsername);
                final int _tmpGender;
                _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                _result.setGender(_tmpGender);
                final String _tmpRefLink;
                _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                _result.setRefLink(_tmpRefLink);
                final int _tmpPrivacyMode;
                _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                _result.setPrivacyMode(_tmpPrivacyMode);
                final boolean _tmpFirst;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfFirst);
                _tmpFirst = _tmp != 0;
                _result.setFirst(_tmpFirst);
                final boolean _tmpActive1;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                _tmpActive1 = _tmp_1 != 0;
                _result.setActive(_tmpActive1);
                final boolean _tmpMine;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                _tmpMine = _tmp_2 != 0;
                _result.setMine(_tmpMine);
                final boolean _tmpBlocked;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                _tmpBlocked = _tmp_3 != 0;
                _result.setBlocked(_tmpBlocked);
                final int _tmpProfileType;
                _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                _result.setProfileType(_tmpProfileType);
            } else {
                // An id with no stored row gives null, not an exception.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released in `finally`, so the pooled query returns to the pool even if mapping
            // throws.
            query.release();
        }
    }

    @Override
    public User2 getUserByUsername(String username) {
        // Exact, case-sensitive match on the `username` column.
        final String _sql = "SELECT * FROM User WHERE username=?";
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null username binds NULL. In SQL, `username = NULL` is never true, so the lookup then
        // finds nothing and returns null.
        if (username == null) {
            query.bindNull(_argIndex);
        } else {
            query.bindString(_argIndex, username);
        }
        // The query executes at once on the calling thread.
        final Cursor _cursor = DBUtil.query(__db, query, false);
        try {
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
            final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
            final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
            final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
            final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
            final User2 _result;
            // If several rows share a username, only the first row the cursor returns is mapped.
            if (_cursor.moveToFirst()) {
                _result = new User2();
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                _result.setUserId(_tmpUserId);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _result.setPhone(_tmpPhone);
                final String _tmpPhoto;
                _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                _result.setPhoto(_tmpPhoto);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                _result.setEmail(_tmpEmail);
                final int _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                _result.setActive(_tmpActive);
                final int _tmpUserLevel;
                _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                _result.setUserLevel(_tmpUserLevel);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                _result.setToken(_tmpToken);
                final String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                _result.setFirstName(_tmpFirstName);
                final String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                _result.setLastName(_tmpLastName);
                final int _tmpBirthday;
                _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                _result.setBirthday(_tmpBirthday);
                final String _tmpBio;
                _tmpBio = _cursor.getString(_cursorIndexOfBio);
                _result.setBio(_tmpBio);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _result.setUsername(_tmpUsername);
                final int _tmpGender;
                _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                _result.setGender(_tmpGender);
                final String _tmpRefLink;
                _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                _result.setRefLink(_tmpRefLink);
                final int _tmpPrivacyMode;
                _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                _result.setPrivacyMode(_tmpPrivacyMode);
                final boolean _tmpFirst;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfFirst);
                _tmpFirst = _tmp != 0;
                _result.setFirst(_tmpFirst);
                final boolean _tmpActive1;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                _tmpActive1 = _tmp_1 != 0;
                _result.setActive(_tmpActive1);
                final boolean _tmpMine;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                _tmpMine = _tmp_2 != 0;
                _result.setMine(_tmpMine);
                final boolean _tmpBlocked;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                _tmpBlocked = _tmp_3 != 0;
                _result.setBlocked(_tmpBlocked);
                final int _tmpProfileType;
                _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                _result.setProfileType(_tmpProfileType);
            } else {
                // No user with that name gives null.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Released after closing the cursor, as in the other blocking lookups.
            query.release();
        }
    }


    @Override
    public List<User2> getSingleChatUsers() {
        // Joins each user to its conversations through `target_id` and each conversation to its
        // messages through the thread, keeps only conversations of type 'single', and groups by
        // message thread. That gives one row per single thread with at least one message: a
        // conversation with no messages is dropped by the inner join, and a user with two such
        // threads appears twice.
        final String _sql = "SELECT u.*, count(m.mthread) FROM User AS u INNER JOIN conversation AS c ON c.target_id = u.id " +
                "INNER JOIN message AS m ON c.thread = m.mthread WHERE c.type = 'single' GROUP BY m.mthread";
        // The SQL has no arguments, so the acquired query has zero slots.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = DBUtil.query(__db, query, false);
        try {
            // Columns are resolved by name, so the extra count column in the result is never read;
            // only the `User` fields from `u.*` are mapped.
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
            final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
            final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
            final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
            final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
            // The list holds one entry per grouped thread; no qualifying thread gives an empty
            // list.
            final List<User2> _result = new ArrayList<User2>(_cursor.getCount());
            // Each grouped row becomes its own `User2`, so a user with two threads becomes two
            // separate objects with the same id.
            while (_cursor.moveToNext()) {
                final User2 _item;
                _item = new User2();
                final long _tmpUserId;
                _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                _item.setUserId(_tmpUserId);
                final String _tmpPhone;
                _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                _item.setPhone(_tmpPhone);
                final String _tmpPhoto;
                _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                _item.setPhoto(_tmpPhoto);
                final String _tmpEmail;
                _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                _item.setEmail(_tmpEmail);
                final int _tmpActive;
                _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                _item.setActive(_tmpActive);
                final int _tmpUserLevel;
                _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                _item.setUserLevel(_tmpUserLevel);
                final String _tmpToken;
                _tmpToken = _cursor.getString(_cursorIndexOfToken);
                _item.setToken(_tmpToken);
                final String _tmpFirstName;
                _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                _item.setFirstName(_tmpFirstName);
                final String _tmpLastName;
                _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                _item.setLastName(_tmpLastName);
                final int _tmpBirthday;
                _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                _item.setBirthday(_tmpBirthday);
                final String _tmpBio;
                _tmpBio = _cursor.getString(_cursorIndexOfBio);
                _item.setBio(_tmpBio);
                final String _tmpUsername;
                _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                _item.setUsername(_tmpUsername);
                final int _tmpGender;
                _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                _item.setGender(_tmpGender);
                final String _tmpRefLink;
                _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                _item.setRefLink(_tmpRefLink);
                final int _tmpPrivacyMode;
                _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                _item.setPrivacyMode(_tmpPrivacyMode);
                final boolean _tmpFirst;
                final int _tmp;
                // Flags decode to true for any nonzero stored value.
                _tmp = _cursor.getInt(_cursorIndexOfFirst);
                _tmpFirst = _tmp != 0;
                _item.setFirst(_tmpFirst);
                final boolean _tmpActive1;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                _tmpActive1 = _tmp_1 != 0;
                _item.setActive(_tmpActive1);
                final boolean _tmpMine;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                _tmpMine = _tmp_2 != 0;
                _item.setMine(_tmpMine);
                final boolean _tmpBlocked;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                _tmpBlocked = _tmp_3 != 0;
                _item.setBlocked(_tmpBlocked);
                final int _tmpProfileType;
                _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                _item.setProfileType(_tmpProfileType);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the query happen even if mapping a row throws.
            _cursor.close();
            query.release();
        }
    }

    @Override
    public Single<List<User2>> searchUsers(String term) {
        // Wraps the term in '%' on both sides, so "an" becomes the pattern '%an%' and matches
        // first or last names such as "Ana" or "Morgan". SQLite's LIKE ignores ASCII case by
        // default, so "AN" matches too. A '%' or '_' inside the term acts as a wildcard, and a
        // null term makes the whole pattern NULL, so no row matches.
        final String _sql = "SELECT * FROM User where firstName LIKE '%' || ? || '%' OR lastName LIKE '%' || ? || '%'";
        // Two argument slots because the same term fills both the first-name and the last-name
        // pattern.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Slot 1 feeds the `firstName` pattern.
        if (term == null) {
            query.bindNull(_argIndex);
        } else {
            query.bindString(_argIndex, term);
        }
        // Slot 2 receives the same term for the `lastName` pattern; both slots must stay bound
        // identically or the two halves of the OR would search different text.
        _argIndex = 2;
        if (term == null) {
            query.bindNull(_argIndex);
        } else {
            query.bindString(_argIndex, term);
        }
        // Nothing runs until subscription, and each subscription re-executes the query with the
        // bound term. Unlike the `Flowable` methods, it emits once and does not re-run when `User`
        // changes.
        return Single.fromCallable(new Callable<List<User2>>() {
            @Override
            public List<User2> call() throws Exception {
                // The cursor is created inside the callable, so the query runs on whatever
                // scheduler the subscriber uses.
                final Cursor _cursor = DBUtil.query(__db, query, false);
                try {
                    // Name-based lookup; a missing column raises an exception, which the `Single`
                    // delivers as an error.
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
                    final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
                    final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
                    final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
                    final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
                    final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
                    // An empty list, not an error, is emitted when no name contains the term.
                    final List<User2> _result = new ArrayList<User2>(_cursor.getCount());
                    // A user whose first and last names both match still appears once, because the
                    // OR is evaluated per row.
                    while (_cursor.moveToNext()) {
                        final User2 _item;
                        _item = new User2();
                        final long _tmpUserId;
                        _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpPhone;
                        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        _item.setPhone(_tmpPhone);
                        final String _tmpPhoto;
                        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                        _item.setPhoto(_tmpPhoto);
                        final String _tmpEmail;
                        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        _item.setEmail(_tmpEmail);
                        final int _tmpActive;
                        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                        _item.setActive(_tmpActive);
                        final int _tmpUserLevel;
                        _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                        _item.setUserLevel(_tmpUserLevel);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _item.setToken(_tmpToken);
                        final String _tmpFirstName;
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.setLastName(_tmpLastName);
                        final int _tmpBirthday;
                        _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                        _item.setBirthday(_tmpBirthday);
                        final String _tmpBio;
                        _tmpBio = _cursor.getString(_cursorIndexOfBio);
                        _item.setBio(_tmpBio);
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        _item.setUsername(_tmpUsername);
                        final int _tmpGender;
                        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpRefLink;
                        _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                        _item.setRefLink(_tmpRefLink);
                        final int _tmpPrivacyMode;
                        _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                        _item.setPrivacyMode(_tmpPrivacyMode);
                        final boolean _tmpFirst;
                        final int _tmp;
                        // Flags decode to true for any nonzero value.
                        _tmp = _cursor.getInt(_cursorIndexOfFirst);
                        _tmpFirst = _tmp != 0;
                        _item.setFirst(_tmpFirst);
                        final boolean _tmpActive1;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                        _tmpActive1 = _tmp_1 != 0;
                        _item.setActive(_tmpActive1);
                        final boolean _tmpMine;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                        _tmpMine = _tmp_2 != 0;
                        _item.setMine(_tmpMine);
                        final boolean _tmpBlocked;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                        _tmpBlocked = _tmp_3 != 0;
                        _item.setBlocked(_tmpBlocked);
                        final int _tmpProfileType;
                        _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                        _item.setProfileType(_tmpProfileType);
                        _result.add(_item);
                    }
                    // The list is the single value emitted by the `Single`.
                    return _result;
                } finally {
                    // Only the cursor is closed; the bound query stays available for later
                    // subscriptions.
                    _cursor.close();
                }
            }

            // The pooled query is released only once the callable itself is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Single<List<User2>> getContacts(long myId) {
        // Returns the users listed as contacts of `myId` in `Relation`. With Relation rows (5, 9)
        // and (5, 12), `getContacts(5)` yields users 9 and 12. A relation whose contact has no
        // `User` row is dropped by the inner join, and a duplicated relation row yields the same
        // user twice.
        final String _sql = "SELECT u.* FROM User AS u INNER JOIN Relation AS r ON u.id = r.contact_id " +
                "WHERE r.user_id = ?";
        // One argument slot for the `user_id` filter.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The id is bound once, here, so every subscription to the returned `Single` queries the
        // same user's contacts.
        query.bindLong(_argIndex, myId);
        // Deferred until subscription and emitted once; later changes to `User` or `Relation` are
        // not pushed to the subscriber.
        return Single.fromCallable(new Callable<List<User2>>() {
            @Override
            public List<User2> call() throws Exception {
                // Each subscription opens a new cursor from the same bound query.
                final Cursor _cursor = DBUtil.query(__db, query, false);
                try {
                    // Columns come only from `u.*`, so the name lookups find the `User` fields and
                    // none from `Relation`.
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
                    final int _cursorIndexOfFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "isFirst");
                    final int _cursorIndexOfActive1 = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
                    final int _cursorIndexOfMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
                    final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
                    final int _cursorIndexOfProfileType = CursorUtil.getColumnIndexOrThrow(_cursor, "profileType");
                    // A user with no contacts gets an empty list.
                    final List<User2> _result = new ArrayList<User2>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final User2 _item;
                        _item = new User2();
                        final long _tmpUserId;
                        // The id read here is the contact's own id, taken from the `User` side of
                        // the join.
                        _tmpUserId = _cursor.getLong(_cursorIndexOfId);
                        _item.setUserId(_tmpUserId);
                        final String _tmpPhone;
                        _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
                        _item.setPhone(_tmpPhone);
                        final String _tmpPhoto;
                        _tmpPhoto = _cursor.getString(_cursorIndexOfPhoto);
                        _item.setPhoto(_tmpPhoto);
                        final String _tmpEmail;
                        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                        _item.setEmail(_tmpEmail);
                        final int _tmpActive;
                        _tmpActive = _cursor.getInt(_cursorIndexOfActive);
                        _item.setActive(_tmpActive);
                        final int _tmpUserLevel;
                        _tmpUserLevel = _cursor.getInt(_cursorIndexOfUserLevel);
                        _item.setUserLevel(_tmpUserLevel);
                        final String _tmpToken;
                        _tmpToken = _cursor.getString(_cursorIndexOfToken);
                        _item.setToken(_tmpToken);
                        final String _tmpFirstName;
                        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                        _item.setFirstName(_tmpFirstName);
                        final String _tmpLastName;
                        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                        _item.setLastName(_tmpLastName);
                        final int _tmpBirthday;
                        _tmpBirthday = _cursor.getInt(_cursorIndexOfBirthday);
                        _item.setBirthday(_tmpBirthday);
                        final String _tmpBio;
                        _tmpBio = _cursor.getString(_cursorIndexOfBio);
                        _item.setBio(_tmpBio);
                        final String _tmpUsername;
                        _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
                        _item.setUsername(_tmpUsername);
                        final int _tmpGender;
                        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                        _item.setGender(_tmpGender);
                        final String _tmpRefLink;
                        _tmpRefLink = _cursor.getString(_cursorIndexOfRefLink);
                        _item.setRefLink(_tmpRefLink);
                        final int _tmpPrivacyMode;
                        _tmpPrivacyMode = _cursor.getInt(_cursorIndexOfPrivacyMode);
                        _item.setPrivacyMode(_tmpPrivacyMode);
                        final boolean _tmpFirst;
                        final int _tmp;
                        // Stored 1/0 flags decode to booleans, nonzero meaning true.
                        _tmp = _cursor.getInt(_cursorIndexOfFirst);
                        _tmpFirst = _tmp != 0;
                        _item.setFirst(_tmpFirst);
                        final boolean _tmpActive1;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfActive1);
                        _tmpActive1 = _tmp_1 != 0;
                        _item.setActive(_tmpActive1);
                        final boolean _tmpMine;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfMine);
                        _tmpMine = _tmp_2 != 0;
                        _item.setMine(_tmpMine);
                        final boolean _tmpBlocked;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfBlocked);
                        _tmpBlocked = _tmp_3 != 0;
                        _item.setBlocked(_tmpBlocked);
                        final int _tmpProfileType;
                        _tmpProfileType = _cursor.getInt(_cursorIndexOfProfileType);
                        _item.setProfileType(_tmpProfileType);
                        _result.add(_item);
                    }
                    // Emits the mapped contacts as the `Single`'s one value.
                    return _result;
                } finally {
                    // The cursor closes on every path, including when a row fails to map.
                    _cursor.close();
                }
            }

            // The pooled query is released only once the callable itself is collected.
            @Override
            protected void finalize() {
                query.release();
            }
        });
    }
}
