/*
 * Opens the Room database and exposes each of its DAOs as a singleton binding, so every consumer
 * shares one database instance. The Room object is created when the module is constructed, not on
 * first injection. Upgrades from version 1 or 2 step through the listed migrations, and Room
 * throws when it opens a file whose version has no migration path.
 */
package com.brivarex.chat.di

import androidx.room.Room
import com.brivarex.chat.App
import com.brivarex.chat.persistence.AppDatabase
import com.brivarex.chat.persistence.MessageDao
import com.brivarex.chat.persistence.getMigration1To2
import com.brivarex.chat.persistence.getMigration2To3
import com.brivarex.chat.persistence.ReceiptDao
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MediaDao
import com.brivarex.chat.persistence.ThreadMessageDao
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DatabaseModule(app: App) {

    /**
     * allowMainThreadQueries turns off Room's check, which would otherwise throw when a query runs
     * on the main thread.
     */
    private val database = Room.databaseBuilder(app.applicationContext, AppDatabase::class.java, "chat")
        .allowMainThreadQueries()
        .addMigrations(
            getMigration1To2(),
            getMigration2To3()
        )
        .build()

    @Provides
    @Singleton
    fun getDatabase(): AppDatabase {

        return database
    }

    @Provides
    @Singleton
    fun provideMessageDao(appDatabase: AppDatabase): ThreadMessageDao {

        return appDatabase.threadMessageDao()
    }

    @Provides
    @Singleton
    fun provideDraftDao(appDatabase: AppDatabase): MessageDao {
        return appDatabase.messageDao()
    }

    @Provides
    @Singleton
    fun provideUserDao(appDatabase: AppDatabase): ConversationDao {

        return appDatabase.conversationDao()
    }

    @Provides
    @Singleton
    fun provideGroupDao(appDatabase: AppDatabase): ReceiptDao {
        return appDatabase.receiptDao()
    }

    @Provides
    @Singleton
    fun provideStickerDao(appDatabase: AppDatabase): MediaDao {
        return appDatabase.mediaDao()
    }
}
