/*
 * Supplies the app-wide singletons that don't come from storage or the network. These are the App
 * itself, the user session holder, one PublishProcessor per event type, and the notification,
 * sticker and voice-player objects. Dagger matches bindings by return type, generic arguments
 * included, so each PublishProcessor<X> is a separate instance. Every class that injects that
 * exact type shares it, which lets one side emit and the others subscribe. ConversationDao,
 * MediaDao and Api come from the database and network modules of the same component.
 */
package com.brivarex.chat.di

import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.helpers.NavigationRequest
import com.brivarex.chat.helpers.NotificationHelper
import com.brivarex.chat.helpers.events.ChatEvent
import com.brivarex.chat.helpers.events.MessageWrapper
import com.brivarex.chat.helpers.events.TargetRef
import com.brivarex.chat.helpers.events.TransferEvent
import com.brivarex.chat.helpers.sticker.StickerRepository
import com.brivarex.chat.persistence.ConversationDao
import com.brivarex.chat.persistence.MediaDao
import com.brivarex.chat.player.PlayerEvent
import com.brivarex.chat.player.VoicePlayer
import com.brivarex.chat.player.WaveVoicePlayer
import dagger.Module
import dagger.Provides
import io.reactivex.processors.PublishProcessor
import javax.inject.Singleton

/**
 * Whoever builds the component passes in the App, because Dagger cannot create a module whose
 * constructor takes arguments.
 */
@Module
class AppModule(private val app: App) {

    @Provides
    @Singleton
    fun getApp(): App {
        return app
    }

    @Provides
    @Singleton
    fun provideUserSession(userDao: ConversationDao): CurrentUserHolder {
        // The DAO comes from the database module, and the singleton scope makes every injector
        // share this one session object.
        return CurrentUserHolder(userDao)
    }

    @Provides
    @Singleton
    fun provideMessageProcessor(): PublishProcessor<MessageWrapper> {
        // PublishProcessor keeps no history: a subscriber sees only items emitted after it
        // subscribes, so listeners must be attached before the events they need.
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideConnectionProcessor(): PublishProcessor<TransferEvent> {
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideTypingProcessor(): PublishProcessor<TargetRef> {
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideReadReceiptProcessor(): PublishProcessor<ChatEvent> {
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideNotificationProcessor(): PublishProcessor<NavigationRequest> {
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideAudioEventProcessor(): PublishProcessor<PlayerEvent> {
        return PublishProcessor.create()
    }

    @Provides
    @Singleton
    fun provideAppHelper(app: App): NotificationHelper {
        return NotificationHelper(app)
    }

    @Singleton
    @Provides
    fun provideStickerRepository(stickersDao: MediaDao, api: Api): StickerRepository {
        return StickerRepository(stickersDao, api)
    }

    @Singleton
    @Provides
    fun provideAudioState(): WaveVoicePlayer {
        return WaveVoicePlayer()
    }

    @Singleton
    @Provides
    fun provideAudioController(): VoicePlayer {
        return VoicePlayer()
    }
}
