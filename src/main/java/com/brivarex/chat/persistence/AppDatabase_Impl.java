/*
 * Defines the SQLite schema of seven tables for users, messages, conversations, contact relations,
 * sticker packs, stickers and sticker emojis, and hands out the data-access objects that work on
 * it. createOpenHelper wires a RoomOpenHelper delegate whose callbacks create the tables on a
 * fresh file, check every table against its expected shape after a migration, and switch on
 * foreign-key enforcement each time a connection opens. clearAllTables empties all tables in one
 * transaction and then compacts the file. createInvalidationTracker lists the same seven tables so
 * that observers hear about writes to them. Each DAO getter builds its implementation on first use
 * and returns that cached instance afterwards.
 */
package com.brivarex.chat.persistence;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Field names differ from the types they hold, so go by the getter that fills each one:
 * conversationDao() fills userDao, threadMessageDao() fills messageDao, messageDao() fills
 * conversationDao, receiptDao() fills relationDao and mediaDao() fills stickerPackDao.
 */
public final class AppDatabase_Impl extends AppDatabase {
   /**
    * Holds the ConversationDao returned by conversationDao(), built as UserDaoImpl. It stays null
    * until the first call and is volatile, so the lock-free read in the getter sees the instance
    * once another thread has stored it.
    */
   private volatile ConversationDao userDao;

   /**
    * Holds the ThreadMessageDao from threadMessageDao(), built as MessageDaoImpl; it is volatile
    * for the same lock-free read.
    */
   private volatile ThreadMessageDao messageDao;

   /**
    * Holds the MessageDao from messageDao(), built as ConversationDaoImpl.
    */
   private volatile MessageDao conversationDao;

   /**
    * Holds the ReceiptDao from receiptDao(), built as RelationDaoImpl.
    */
   private volatile ReceiptDao relationDao;

   /**
    * Holds the MediaDao from mediaDao(), built as StickerDaoImpl.
    */
   private volatile MediaDao stickerPackDao;

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
      // Version 3 is compared with the version stored in the file. A new file gets
      // createAllTables; an older file runs migrations, and validateMigration then checks the
      // result. The two strings after the delegate are the identity hash, which createAllTables
      // also writes into room_master_table, and a legacy hash. On open, RoomOpenHelper compares
      // the stored hash with them and rejects a file whose hash differs.
      final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(3) {
         @Override
         public void createAllTables(final SupportSQLiteDatabase _db) {
            // Every NOT NULL column here must be declared with notNull true in validateMigration.
            // token is the only nullable User column.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `User` (`id` INTEGER NOT NULL, `phone` TEXT NOT NULL, `photo` TEXT NOT NULL, `email` TEXT NOT NULL, `active` INTEGER NOT NULL, `userLevel` INTEGER NOT NULL, `token` TEXT, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `birthday` INTEGER NOT NULL, `bio` TEXT NOT NULL, `username` TEXT NOT NULL, `gender` INTEGER NOT NULL, `refLink` TEXT NOT NULL, `privacy_mode` INTEGER NOT NULL, `isFirst` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `isMine` INTEGER NOT NULL, `isBlocked` INTEGER NOT NULL, `profileType` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            // global_id, a text key, identifies each message. meta, conversation_name,
            // conversation_photo, source and objects are the only nullable columns. Message has no
            // foreign keys, so a message row can exist without a matching Conversation.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`global_id` TEXT NOT NULL, `content` TEXT NOT NULL, `mtype` INTEGER NOT NULL, `mthread` TEXT NOT NULL, `meta` TEXT, `reference_type` TEXT NOT NULL, `reference_id` TEXT NOT NULL, `target_type` TEXT NOT NULL, `mtarget_id` INTEGER NOT NULL, `sender_id` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `status` INTEGER NOT NULL, `time_created` INTEGER NOT NULL, `time_received` INTEGER NOT NULL, `time_server` INTEGER NOT NULL, `is_selected` INTEGER NOT NULL, `conversation_name` TEXT, `conversation_photo` TEXT, `source` TEXT, `is_edited` INTEGER NOT NULL, `objects` TEXT, `is_premium` INTEGER NOT NULL, PRIMARY KEY(`global_id`))");
            // A non-unique index on mthread lets lookups of one thread's messages avoid a full
            // scan; many messages share one mthread value.
            _db.execSQL("CREATE  INDEX `thread` ON `Message` (`mthread`)");
            // All three foreign keys are DEFERRABLE INITIALLY DEFERRED, so inside a transaction a
            // conversation may be written before the User or Message rows it points to, as long as
            // those rows exist at commit. Deleting a User deletes every conversation that names it
            // as owner or target. Deleting a Message only sets last_message_global_id to NULL.
            // target_id is nullable, and a NULL reference is not checked.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`isMute` INTEGER NOT NULL, `thread` TEXT NOT NULL, `type` TEXT NOT NULL, `target_id` INTEGER, `owner_id` INTEGER NOT NULL, `target_name` TEXT NOT NULL, `target_photo` TEXT NOT NULL, `last_update` INTEGER NOT NULL, `unread_count` INTEGER NOT NULL, `last_message_global_id` TEXT, `access_level` TEXT NOT NULL, `settings` TEXT, `is_favorite` INTEGER NOT NULL, `username` TEXT NOT NULL, `description` TEXT NOT NULL, `simple_pin_msg` TEXT, `draft_message` TEXT NOT NULL, `is_public` INTEGER NOT NULL, PRIMARY KEY(`thread`), FOREIGN KEY(`target_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, FOREIGN KEY(`owner_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, FOREIGN KEY(`last_message_global_id`) REFERENCES `Message`(`global_id`) ON UPDATE NO ACTION ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED)");
            // These indexes cover the foreign-key child columns, so SQLite can find the dependent
            // conversations quickly when a User or Message row is deleted.
            _db.execSQL("CREATE  INDEX `owner_id` ON `Conversation` (`owner_id`)");
            _db.execSQL("CREATE  INDEX `target_id` ON `Conversation` (`target_id`)");
            _db.execSQL("CREATE  INDEX `last_message_global_id` ON `Conversation` (`last_message_global_id`)");
            // These foreign keys are not deferred, so each write is checked against User at once.
            // Deleting either user of a pair removes the relation row.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Relation` (`id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `contact_id` INTEGER NOT NULL, `status` INTEGER NOT NULL, `created_at` TEXT NOT NULL, `updated_at` TEXT NOT NULL, `deleted_at` TEXT, `display_phone` INTEGER, PRIMARY KEY(`id`), FOREIGN KEY(`user_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`contact_id`) REFERENCES `User`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // A second row with the same user_id and contact_id violates this index. For example,
            // (7, 9) may appear once, while (9, 7) counts as a separate pair.
            _db.execSQL("CREATE UNIQUE INDEX `user_contact_id_unique` ON `Relation` (`user_id`, `contact_id`)");
            _db.execSQL("CREATE  INDEX `user_id` ON `Relation` (`user_id`)");
            _db.execSQL("CREATE  INDEX `contact_id` ON `Relation` (`contact_id`)");
            _db.execSQL("CREATE TABLE IF NOT EXISTS `StickerPack` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `icon` TEXT NOT NULL, `isMine` INTEGER NOT NULL, `photos` TEXT NOT NULL, PRIMARY KEY(`id`))");
            // Deleting a pack cascades to its stickers and, through StickerEmoji's own foreign
            // key, to their emoji rows.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `Sticker` (`id` INTEGER NOT NULL, `packId` INTEGER NOT NULL, `icon` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`packId`) REFERENCES `StickerPack`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            _db.execSQL("CREATE  INDEX `pack_id_index` ON `Sticker` (`packId`)");
            // With this composite primary key, one sticker can carry many emoji values, but each
            // (stickerId, emoji) pair only once. The key order, stickerId then emoji, matches key
            // positions 1 and 2 in validateMigration.
            _db.execSQL("CREATE TABLE IF NOT EXISTS `StickerEmoji` (`stickerId` INTEGER NOT NULL, `emoji` INTEGER NOT NULL, PRIMARY KEY(`stickerId`, `emoji`), FOREIGN KEY(`stickerId`) REFERENCES `Sticker`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // room_master_table holds the schema hash that RoomOpenHelper reads back on later
            // opens. INSERT OR REPLACE on the fixed id keeps it at a single row even if this runs
            // again.
            _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ed2bbed7c3bf6a498a23408a39419ae4\")");
         }

         @Override
         public void dropAllTables(final SupportSQLiteDatabase _db) {
            // Drops only the seven entity tables, and their indexes go with them.
            // room_master_table stays, because createAllTables replaces its row anyway.
            _db.execSQL("DROP TABLE IF EXISTS `User`");
            _db.execSQL("DROP TABLE IF EXISTS `Message`");
            _db.execSQL("DROP TABLE IF EXISTS `Conversation`");
            _db.execSQL("DROP TABLE IF EXISTS `Relation`");
            _db.execSQL("DROP TABLE IF EXISTS `StickerPack`");
            _db.execSQL("DROP TABLE IF EXISTS `Sticker`");
            _db.execSQL("DROP TABLE IF EXISTS `StickerEmoji`");
         }

         @Override
         protected void onCreate(final SupportSQLiteDatabase _db) {
            // Runs only on a brand-new file, after createAllTables. Each callback registered on
            // the builder gets onCreate in list order, and the null check covers a database built
            // without callbacks.
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int _size = AppDatabase_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
               }
            }

         }

         @Override
         public void onOpen(final SupportSQLiteDatabase _db) {
            // mDatabase is set first so that internalInitInvalidationTracker and the callbacks
            // below work on this connection.
            AppDatabase_Impl.this.mDatabase = _db;
            _db.execSQL("PRAGMA foreign_keys = ON");
            // Sets up tracking of writes to the tables listed in createInvalidationTracker on this
            // connection, before any callback can query.
            AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
            // Callbacks run last, so they see enforcement on and the tracker ready.
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int _size = AppDatabase_Impl.this.mCallbacks.size();

               for(int _i = 0; _i < _size; ++_i) {
                  AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
               }
            }

         }

         @Override
         public void onPreMigrate(final SupportSQLiteDatabase _db) {
            // Drops Room's FTS content-sync triggers before migrations alter tables. None of the
            // tables declared here is an FTS table.
            DBUtil.dropFtsSyncTriggers(_db);
         }

         @Override
         protected void validateMigration(final SupportSQLiteDatabase _db) {
            // Runs after migrations. For each table it builds the expected TableInfo (columns,
            // foreign keys, indexes) and compares it with TableInfo.read on the live file. Tables
            // are checked in creation order, and the first mismatch throws, so later tables are
            // never examined. Each map's initial capacity equals the column count, here 20.
            HashMap<String, TableInfo.Column> _columnsUser = new HashMap<>(20);
            // Column arguments are name, declared type, notNull and primary-key position, where 0
            // means the column is not in the key. id has position 1 as the sole key column.
            _columnsUser.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
            _columnsUser.put("phone", new TableInfo.Column("phone", "TEXT", true, 0));
            _columnsUser.put("photo", new TableInfo.Column("photo", "TEXT", true, 0));
            _columnsUser.put("email", new TableInfo.Column("email", "TEXT", true, 0));
            _columnsUser.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
            _columnsUser.put("userLevel", new TableInfo.Column("userLevel", "INTEGER", true, 0));
            // token is the one User column with notNull false, matching its DDL. A migration that
            // made it NOT NULL would fail the comparison.
            _columnsUser.put("token", new TableInfo.Column("token", "TEXT", false, 0));
            _columnsUser.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0));
            _columnsUser.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0));
            _columnsUser.put("birthday", new TableInfo.Column("birthday", "INTEGER", true, 0));
            _columnsUser.put("bio", new TableInfo.Column("bio", "TEXT", true, 0));
            _columnsUser.put("username", new TableInfo.Column("username", "TEXT", true, 0));
            _columnsUser.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0));
            _columnsUser.put("refLink", new TableInfo.Column("refLink", "TEXT", true, 0));
            _columnsUser.put("privacy_mode", new TableInfo.Column("privacy_mode", "INTEGER", true, 0));
            _columnsUser.put("isFirst", new TableInfo.Column("isFirst", "INTEGER", true, 0));
            _columnsUser.put("isActive", new TableInfo.Column("isActive", "INTEGER", true, 0));
            _columnsUser.put("isMine", new TableInfo.Column("isMine", "INTEGER", true, 0));
            _columnsUser.put("isBlocked", new TableInfo.Column("isBlocked", "INTEGER", true, 0));
            _columnsUser.put("profileType", new TableInfo.Column("profileType", "INTEGER", true, 0));
            // User has no foreign keys or indexes, so both expected sets are empty and the live
            // table must have none either.
            HashSet<TableInfo.ForeignKey> _foreignKeysUser = new HashSet<>(0);
            HashSet<TableInfo.Index> _indicesUser = new HashSet<>(0);
            TableInfo _infoUser = new TableInfo("User", _columnsUser, _foreignKeysUser, _indicesUser);
            TableInfo _existingUser = TableInfo.read(_db, "User");
            // Throws IllegalStateException showing both shapes. For example, if a migration left
            // photo nullable, Found shows notNull=false where Expected shows true, and opening the
            // database fails.
            if (!_infoUser.equals(_existingUser)) {
               throw new IllegalStateException("Migration didn't properly handle User(com.brivarex.chat.entities.User).\n Expected:\n" + _infoUser + "\n" + " Found:\n" + _existingUser);
            } else {
               HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<>(22);
               _columnsMessage.put("global_id", new TableInfo.Column("global_id", "TEXT", true, 1));
               _columnsMessage.put("content", new TableInfo.Column("content", "TEXT", true, 0));
               _columnsMessage.put("mtype", new TableInfo.Column("mtype", "INTEGER", true, 0));
               _columnsMessage.put("mthread", new TableInfo.Column("mthread", "TEXT", true, 0));
               _columnsMessage.put("meta", new TableInfo.Column("meta", "TEXT", false, 0));
               _columnsMessage.put("reference_type", new TableInfo.Column("reference_type", "TEXT", true, 0));
               _columnsMessage.put("reference_id", new TableInfo.Column("reference_id", "TEXT", true, 0));
               _columnsMessage.put("target_type", new TableInfo.Column("target_type", "TEXT", true, 0));
               _columnsMessage.put("mtarget_id", new TableInfo.Column("mtarget_id", "INTEGER", true, 0));
               _columnsMessage.put("sender_id", new TableInfo.Column("sender_id", "INTEGER", true, 0));
               _columnsMessage.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0));
               _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
               _columnsMessage.put("time_created", new TableInfo.Column("time_created", "INTEGER", true, 0));
               _columnsMessage.put("time_received", new TableInfo.Column("time_received", "INTEGER", true, 0));
               _columnsMessage.put("time_server", new TableInfo.Column("time_server", "INTEGER", true, 0));
               _columnsMessage.put("is_selected", new TableInfo.Column("is_selected", "INTEGER", true, 0));
               _columnsMessage.put("conversation_name", new TableInfo.Column("conversation_name", "TEXT", false, 0));
               _columnsMessage.put("conversation_photo", new TableInfo.Column("conversation_photo", "TEXT", false, 0));
               _columnsMessage.put("source", new TableInfo.Column("source", "TEXT", false, 0));
               _columnsMessage.put("is_edited", new TableInfo.Column("is_edited", "INTEGER", true, 0));
               _columnsMessage.put("objects", new TableInfo.Column("objects", "TEXT", false, 0));
               _columnsMessage.put("is_premium", new TableInfo.Column("is_premium", "INTEGER", true, 0));
               HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<>(0);
               HashSet<TableInfo.Index> _indicesMessage = new HashSet<>(1);
               // The index name, unique flag and column list must all match. The index named
               // thread covers mthread.
               _indicesMessage.add(new TableInfo.Index("thread", false, Arrays.<String>asList("mthread")));
               TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
               TableInfo _existingMessage = TableInfo.read(_db, "Message");
               if (!_infoMessage.equals(_existingMessage)) {
                  throw new IllegalStateException("Migration didn't properly handle Message(com.brivarex.chat.entities.Message).\n Expected:\n" + _infoMessage + "\n" + " Found:\n" + _existingMessage);
               } else {
                  HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<>(18);
                  _columnsConversation.put("isMute", new TableInfo.Column("isMute", "INTEGER", true, 0));
                  _columnsConversation.put("thread", new TableInfo.Column("thread", "TEXT", true, 1));
                  _columnsConversation.put("type", new TableInfo.Column("type", "TEXT", true, 0));
                  _columnsConversation.put("target_id", new TableInfo.Column("target_id", "INTEGER", false, 0));
                  _columnsConversation.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0));
                  _columnsConversation.put("target_name", new TableInfo.Column("target_name", "TEXT", true, 0));
                  _columnsConversation.put("target_photo", new TableInfo.Column("target_photo", "TEXT", true, 0));
                  _columnsConversation.put("last_update", new TableInfo.Column("last_update", "INTEGER", true, 0));
                  _columnsConversation.put("unread_count", new TableInfo.Column("unread_count", "INTEGER", true, 0));
                  _columnsConversation.put("last_message_global_id", new TableInfo.Column("last_message_global_id", "TEXT", false, 0));
                  _columnsConversation.put("access_level", new TableInfo.Column("access_level", "TEXT", true, 0));
                  _columnsConversation.put("settings", new TableInfo.Column("settings", "TEXT", false, 0));
                  _columnsConversation.put("is_favorite", new TableInfo.Column("is_favorite", "INTEGER", true, 0));
                  _columnsConversation.put("username", new TableInfo.Column("username", "TEXT", true, 0));
                  _columnsConversation.put("description", new TableInfo.Column("description", "TEXT", true, 0));
                  _columnsConversation.put("simple_pin_msg", new TableInfo.Column("simple_pin_msg", "TEXT", false, 0));
                  _columnsConversation.put("draft_message", new TableInfo.Column("draft_message", "TEXT", true, 0));
                  _columnsConversation.put("is_public", new TableInfo.Column("is_public", "INTEGER", true, 0));
                  // ForeignKey arguments are the referenced table, the ON DELETE action, the ON
                  // UPDATE action, the local columns and the referenced columns, mirroring the DDL
                  // clauses.
                  HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<>(3);
                  _foreignKeysConversation.add(new TableInfo.ForeignKey("User", "CASCADE", "NO ACTION", Arrays.<String>asList("target_id"), Arrays.<String>asList("id")));
                  _foreignKeysConversation.add(new TableInfo.ForeignKey("User", "CASCADE", "NO ACTION", Arrays.<String>asList("owner_id"), Arrays.<String>asList("id")));
                  // Unlike the two User keys, this one expects SET NULL on delete, matching the
                  // nullable last_message_global_id column.
                  _foreignKeysConversation.add(new TableInfo.ForeignKey("Message", "SET NULL", "NO ACTION", Arrays.<String>asList("last_message_global_id"), Arrays.<String>asList("global_id")));
                  HashSet<TableInfo.Index> _indicesConversation = new HashSet<>(3);
                  _indicesConversation.add(new TableInfo.Index("owner_id", false, Arrays.<String>asList("owner_id")));
                  _indicesConversation.add(new TableInfo.Index("target_id", false, Arrays.<String>asList("target_id")));
                  _indicesConversation.add(new TableInfo.Index("last_message_global_id", false, Arrays.<String>asList("last_message_global_id")));
                  TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
                  TableInfo _existingConversation = TableInfo.read(_db, "Conversation");
                  if (!_infoConversation.equals(_existingConversation)) {
                     throw new IllegalStateException("Migration didn't properly handle Conversation(com.brivarex.chat.entities.Conversation).\n Expected:\n" + _infoConversation + "\n" + " Found:\n" + _existingConversation);
                  } else {
                     HashMap<String, TableInfo.Column> _columnsRelation = new HashMap<>(8);
                     _columnsRelation.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                     _columnsRelation.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
                     _columnsRelation.put("contact_id", new TableInfo.Column("contact_id", "INTEGER", true, 0));
                     _columnsRelation.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
                     _columnsRelation.put("created_at", new TableInfo.Column("created_at", "TEXT", true, 0));
                     _columnsRelation.put("updated_at", new TableInfo.Column("updated_at", "TEXT", true, 0));
                     _columnsRelation.put("deleted_at", new TableInfo.Column("deleted_at", "TEXT", false, 0));
                     _columnsRelation.put("display_phone", new TableInfo.Column("display_phone", "INTEGER", false, 0));
                     HashSet<TableInfo.ForeignKey> _foreignKeysRelation = new HashSet<>(2);
                     _foreignKeysRelation.add(new TableInfo.ForeignKey("User", "CASCADE", "NO ACTION", Arrays.<String>asList("user_id"), Arrays.<String>asList("id")));
                     _foreignKeysRelation.add(new TableInfo.ForeignKey("User", "CASCADE", "NO ACTION", Arrays.<String>asList("contact_id"), Arrays.<String>asList("id")));
                     HashSet<TableInfo.Index> _indicesRelation = new HashSet<>(3);
                     // true marks this as the unique index, and the column order user_id,
                     // contact_id must match the DDL.
                     _indicesRelation.add(new TableInfo.Index("user_contact_id_unique", true, Arrays.<String>asList("user_id", "contact_id")));
                     _indicesRelation.add(new TableInfo.Index("user_id", false, Arrays.<String>asList("user_id")));
                     _indicesRelation.add(new TableInfo.Index("contact_id", false, Arrays.<String>asList("contact_id")));
                     TableInfo _infoRelation = new TableInfo("Relation", _columnsRelation, _foreignKeysRelation, _indicesRelation);
                     TableInfo _existingRelation = TableInfo.read(_db, "Relation");
                     if (!_infoRelation.equals(_existingRelation)) {
                        throw new IllegalStateException("Migration didn't properly handle Relation(com.brivarex.chat.entities.Relation).\n Expected:\n" + _infoRelation + "\n" + " Found:\n" + _existingRelation);
                     } else {
                        HashMap<String, TableInfo.Column> _columnsStickerPack = new HashMap<>(6);
                        _columnsStickerPack.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                        _columnsStickerPack.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                        _columnsStickerPack.put("description", new TableInfo.Column("description", "TEXT", true, 0));
                        _columnsStickerPack.put("icon", new TableInfo.Column("icon", "TEXT", true, 0));
                        _columnsStickerPack.put("isMine", new TableInfo.Column("isMine", "INTEGER", true, 0));
                        _columnsStickerPack.put("photos", new TableInfo.Column("photos", "TEXT", true, 0));
                        HashSet<TableInfo.ForeignKey> _foreignKeysStickerPack = new HashSet<>(0);
                        HashSet<TableInfo.Index> _indicesStickerPack = new HashSet<>(0);
                        TableInfo _infoStickerPack = new TableInfo("StickerPack", _columnsStickerPack, _foreignKeysStickerPack, _indicesStickerPack);
                        TableInfo _existingStickerPack = TableInfo.read(_db, "StickerPack");
                        if (!_infoStickerPack.equals(_existingStickerPack)) {
                           throw new IllegalStateException("Migration didn't properly handle StickerPack(com.brivarex.chat.entities.StickerPack).\n Expected:\n" + _infoStickerPack + "\n" + " Found:\n" + _existingStickerPack);
                        } else {
                           HashMap<String, TableInfo.Column> _columnsSticker = new HashMap<>(3);
                           _columnsSticker.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                           _columnsSticker.put("packId", new TableInfo.Column("packId", "INTEGER", true, 0));
                           _columnsSticker.put("icon", new TableInfo.Column("icon", "TEXT", true, 0));
                           HashSet<TableInfo.ForeignKey> _foreignKeysSticker = new HashSet<>(1);
                           _foreignKeysSticker.add(new TableInfo.ForeignKey("StickerPack", "CASCADE", "NO ACTION", Arrays.<String>asList("packId"), Arrays.<String>asList("id")));
                           HashSet<TableInfo.Index> _indicesSticker = new HashSet<>(1);
                           _indicesSticker.add(new TableInfo.Index("pack_id_index", false, Arrays.<String>asList("packId")));
                           TableInfo _infoSticker = new TableInfo("Sticker", _columnsSticker, _foreignKeysSticker, _indicesSticker);
                           TableInfo _existingSticker = TableInfo.read(_db, "Sticker");
                           if (!_infoSticker.equals(_existingSticker)) {
                              throw new IllegalStateException("Migration didn't properly handle Sticker(com.brivarex.chat.entities.Sticker).\n Expected:\n" + _infoSticker + "\n" + " Found:\n" + _existingSticker);
                           } else {
                              HashMap<String, TableInfo.Column> _columnsStickerEmoji = new HashMap<>(2);
                              _columnsStickerEmoji.put("stickerId", new TableInfo.Column("stickerId", "INTEGER", true, 1));
                              // emoji is position 2 of the composite key. Swapping the positions
                              // would not match a table created with PRIMARY KEY(stickerId,
                              // emoji).
                              _columnsStickerEmoji.put("emoji", new TableInfo.Column("emoji", "INTEGER", true, 2));
                              HashSet<TableInfo.ForeignKey> _foreignKeysStickerEmoji = new HashSet<>(1);
                              _foreignKeysStickerEmoji.add(new TableInfo.ForeignKey("Sticker", "CASCADE", "NO ACTION", Arrays.<String>asList("stickerId"), Arrays.<String>asList("id")));
                              HashSet<TableInfo.Index> _indicesStickerEmoji = new HashSet<>(0);
                              TableInfo _infoStickerEmoji = new TableInfo("StickerEmoji", _columnsStickerEmoji, _foreignKeysStickerEmoji, _indicesStickerEmoji);
                              TableInfo _existingStickerEmoji = TableInfo.read(_db, "StickerEmoji");
                              // This is the last table checked; if it matches, the method returns
                              // normally and the migrated file is accepted.
                              if (!_infoStickerEmoji.equals(_existingStickerEmoji)) {
                                 throw new IllegalStateException("Migration didn't properly handle StickerEmoji(com.brivarex.chat.entities.StickerEmoji).\n Expected:\n" + _infoStickerEmoji + "\n" + " Found:\n" + _existingStickerEmoji);
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

         @Override
         public void onPostMigrate(final SupportSQLiteDatabase _db) {
         }
      }, "ed2bbed7c3bf6a498a23408a39419ae4", "2590059c99185723d7b9fbad8f9a8092");
      // config.name is the file name given to the builder. The callback is the RoomOpenHelper
      // above, so creation, upgrade and open all pass through its delegate.
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
      // The factory comes from the builder configuration, so the concrete SQLite helper is
      // pluggable. This call only creates the helper; it does not open the database.
      final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
      return _helper;
   }

   /**
    * Deletes every row of every table in one transaction. Foreign keys are switched off for the
    * deletes (on API 21+ they are deferred instead), so the order of the tables does not matter.
    */
   @Override
   public void clearAllTables() {
      // Throws when called on the main thread, unless the builder allowed main-thread queries,
      // because the deletes and VACUUM below block.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
      try {
         if (!_supportsDeferForeignKeys) {
            // foreign_keys cannot be changed inside a transaction. It is therefore switched off
            // before beginTransaction and switched back on only after endTransaction.
            _db.execSQL("PRAGMA foreign_keys = FALSE");
         }
         super.beginTransaction();
         if (_supportsDeferForeignKeys) {
            // defer_foreign_keys resets when each transaction ends, so it must be set after
            // beginTransaction. Violations are then checked only at commit, when every table is
            // empty.
            _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
         }
         // On API 21 and above enforcement stays on, so deleting User first already cascades to
         // Conversation and Relation rows. The later deletes on those tables then find fewer rows,
         // but the end state is the same.
         _db.execSQL("DELETE FROM `User`");
         _db.execSQL("DELETE FROM `Message`");
         _db.execSQL("DELETE FROM `Conversation`");
         _db.execSQL("DELETE FROM `Relation`");
         _db.execSQL("DELETE FROM `StickerPack`");
         _db.execSQL("DELETE FROM `Sticker`");
         _db.execSQL("DELETE FROM `StickerEmoji`");
         // Without this mark, endTransaction rolls back every delete, as happens when any
         // statement above throws.
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         if (!_supportsDeferForeignKeys) {
            _db.execSQL("PRAGMA foreign_keys = TRUE");
         }
         // A full WAL checkpoint copies the log into the main file before VACUUM. The returned
         // cursor is closed at once because only the side effect matters.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         // VACUUM fails inside a transaction, so it is skipped when clearAllTables ran within a
         // caller's outer transaction, since endTransaction then only closes the nested level.
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      // There are no FTS shadow tables and no views, so both maps are empty. The seven names are
      // the tables whose writes notify observers.
      final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
      HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "User", "Message", "Conversation", "Relation", "StickerPack", "Sticker", "StickerEmoji");
   }

   @Override
   public ConversationDao conversationDao() {
      // The first read, without the lock, returns the cached DAO quickly. The second check inside
      // synchronized(this) stops two first callers from building two instances.
      if (this.userDao != null) {
         return this.userDao;
      } else {
         synchronized(this) {
            if(this.userDao == null) {
               this.userDao = new UserDaoImpl(this);
            }
            return this.userDao;
         }
      }
   }

   @Override
   public ThreadMessageDao threadMessageDao() {
      // Uses the same double-checked creation, caching a MessageDaoImpl in messageDao.
      if (this.messageDao != null) {
         return this.messageDao;
      } else {
         synchronized(this) {
            if(this.messageDao == null) {
               this.messageDao = new MessageDaoImpl(this);
            }
            return this.messageDao;
         }
      }
   }

   @Override
   public MessageDao messageDao() {
      // Uses the same double-checked creation, caching a ConversationDaoImpl in conversationDao.
      if (this.conversationDao != null) {
         return this.conversationDao;
      } else {
         synchronized(this) {
            if(this.conversationDao == null) {
               this.conversationDao = new ConversationDaoImpl(this);
            }
            return this.conversationDao;
         }
      }
   }

   @Override
   public ReceiptDao receiptDao() {
      // Uses the same double-checked creation, caching a RelationDaoImpl in relationDao.
      if (this.relationDao != null) {
         return this.relationDao;
      } else {
         synchronized(this) {
            if(this.relationDao == null) {
               this.relationDao = new RelationDaoImpl(this);
            }
            return this.relationDao;
         }
      }
   }

   @Override
   public MediaDao mediaDao() {
      // Uses the same double-checked creation, caching a StickerDaoImpl in stickerPackDao.
      if (this.stickerPackDao != null) {
         return this.stickerPackDao;
      } else {
         synchronized(this) {
            if(this.stickerPackDao == null) {
               this.stickerPackDao = new StickerDaoImpl(this);
            }
            return this.stickerPackDao;
         }
      }
   }
}
