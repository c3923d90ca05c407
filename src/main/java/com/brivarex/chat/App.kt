/*
 * Sets up the application process: loads a native library whose functions supply two strings kept
 * in the companion, builds the dependency graph, initialises Hawk storage and the emoji provider,
 * then injects itself to obtain a Gson that it publishes statically. The companion's lateinit
 * values exist only after onCreate has run, and reading any of them earlier throws.
 */
package com.brivarex.chat

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.brivarex.chat.di.AppModule
import com.brivarex.chat.di.ChatComponent
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.di.DatabaseModule
import com.brivarex.chat.di.NetworkModule
import com.google.gson.Gson
import com.orhanobut.hawk.Hawk
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import timber.log.Timber

class App : Application() {

    /**
     * Runs when the instance is constructed, before attachBaseContext and onCreate, so the
     * external functions below are bound before onCreate calls them.
     */
    init {
        System.loadLibrary("SecureStore")
    }

    external fun getSSLSKPI(): String
    external fun getPaymentKey(keyName: String): String

    /**
     * Named `config`, as callers read these values: `App.config.sslSkpi`, `App.config.getPin()`,
     * `App.config.gson` (and `App.gson`).
     */
    companion object config {
        lateinit var gson: Gson
            private set
        lateinit var sslSKPI: String
            private set
        lateinit var marketKey: String
            private set

        /** The certificate pin ("sha256/…") of the chat server's hosts. */
        fun getPin(): String = sslSKPI

        val sslSkpi: String
            get() = sslSKPI

        fun jsonConverter(): Gson = gson
    }

    lateinit var diComponent: DIComponent

    /**
     * MultiDex is installed and Timber's debug tree planted here, before onCreate runs.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        Timber.plant(Timber.DebugTree())
        MultiDex.install(this)

    }

    override fun onCreate() {
        super.onCreate()
        sslSKPI = getSSLSKPI()
        marketKey = getPaymentKey("indep")

        // The graph must be built before diComponent.inject(this) below, which fills gsonInstance.
        diComponent = ChatComponent.newBuilder()
                .setNetworkModule(NetworkModule())
                .setAppModule(AppModule(this))
                .setDatabaseModule(DatabaseModule(this))
                .build()


        Hawk.init(this)
                .build()

        EmojiManager.install(GoogleEmojiProvider())
        diComponent.inject(this)

        // Must follow diComponent.inject(this): gsonInstance is lateinit and reading it while unset throws.
        gson = gsonInstance
    }

    lateinit var gsonInstance: Gson

}
