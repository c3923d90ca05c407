/*
 * Two Room migrations that add columns, taking a version 1 database to 2 and 2 to 3; the public
 * getters hand them to the database builder.
 */
package com.brivarex.chat.persistence

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

private val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // NOT NULL with a DEFAULT lets SQLite add the column to a table that already has rows,
        // which receive '' here and 0 below.
        database.execSQL("ALTER TABLE Conversation ADD COLUMN draft_message TEXT DEFAULT '' NOT NULL")
        database.execSQL("ALTER TABLE Conversation ADD COLUMN is_public INTEGER DEFAULT 0 NOT NULL")
    }
}

private val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE Message ADD COLUMN objects TEXT DEFAULT NULL")
    }
}

fun getMigration1To2(): Migration = MIGRATION_1_2

fun getMigration2To3(): Migration = MIGRATION_2_3
