package com.brivarex.chat

import android.app.Application
import android.content.Context
import com.brivarex.chat.di.AppModule
import com.brivarex.chat.di.DIComponent
import com.brivarex.chat.di.DaggerDIComponent
import com.brivarex.chat.di.DatabaseModule
import com.brivarex.chat.di.NetworkModule
import com.google.gson.Gson

class App : Application() {

    init {
        // Runs before onCreate, so the native functions below can be called there.
        System.loadLibrary("SecureStore")
    }

    external fun getSSLSKPI(): String
    external fun getPaymentKey(keyName: String): String

    companion object {
        lateinit var gson: Gson
            private set
        lateinit var sslSKPI: String
            private set
        lateinit var marketKey: String
            private set

    }

    lateinit var di: DIComponent

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        e.a.a_2.a(e.a.a_2.a_3())
        androidx.j.a_2.a(this)

    }

    override fun onCreate() {
        super.onCreate()
        // These companion fields are lateinit; reading them before onCreate has run throws.
        sslSKPI = getSSLSKPI()
        marketKey = getPaymentKey("indep")

        di = DaggerDIComponent.newBuilder()
                .networkModule(NetworkModule())
                .appModule(AppModule(this))
                .databaseModule(DatabaseModule(this))
                .build()


        com.b.a.a.a_2.a_3()
                .a(this)
                .a(true)
                .a()

        com.vanniktech.emoji.EmojiManager.install(com.vanniktech.emoji.b.a_2())
        di.inject(this)

        // Must follow di.inject(this): myGson is lateinit and reading it while unset throws.
        gson = myGson
    }

    lateinit var myGson: Gson

}
