/*
 * Builds the one HTTP stack behind both Retrofit interfaces: a Gson with custom adapters, an
 * OkHttp client with pinning, timeouts and interceptors, and a Retrofit that creates Api and
 * ChatApi. Application interceptors run in the order added, so ErrorLoggingInterceptor wraps
 * HostSettingInterceptor and still logs errors from rewritten hosts. The network interceptor then
 * adds identity and auth headers just before the request leaves.
 */
package com.brivarex.chat.di

import com.brivarex.chat.helpers.androidId
import com.brivarex.chat.App
import com.brivarex.chat.api.Api
import com.brivarex.chat.api.ChatApi
import com.brivarex.chat.entities.CurrentUserHolder
import com.brivarex.chat.entities.MessageObject
import com.brivarex.chat.entities.meta.Meta
import com.brivarex.chat.entities.meta.MetaDeserializer
import com.brivarex.chat.entities.meta.MetaSerializer
import com.brivarex.chat.helpers.MessageObjectDeserializer
import com.brivarex.chat.helpers.MessageObjectSerializer
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.CertificatePinner
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

@Module
class NetworkModule {

    @Provides
    @Singleton
    fun provideGson(): Gson {
        // The same Gson instance goes to Retrofit's converter, so Meta and MessageObject values in
        // request and response bodies pass through these adapters instead of reflection.
        return GsonBuilder()
            .registerTypeAdapter(Meta::class.java, MetaDeserializer())
            .registerTypeAdapter(Meta::class.java, MetaSerializer())
            .registerTypeAdapter(MessageObject::class.java, MessageObjectSerializer())
            .registerTypeAdapter(MessageObject::class.java, MessageObjectDeserializer())
            .create()
    }

    @Provides
    @Singleton
    fun provideRetrofit(app: App, userSession: CurrentUserHolder, gson: Gson): Retrofit {

        // The pinner rejects connections to matching hosts unless the server chain contains the
        // configured pin. A "*." pattern matches exactly one leading label, not the bare domain.
        // The connect timeout keeps OkHttp's default.
        val client = OkHttpClient.Builder()
            .certificatePinner(
                CertificatePinner.Builder()
                    .add("*.chatservice.example", App.config.getPin())
                    .build())
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(HeaderInterceptor(app, userSession))
            .addInterceptor(ErrorLoggingInterceptor)
            .addInterceptor(HostSettingInterceptor)

            .build()

        // Retrofit requires the base URL to end with a slash, so a chat.api.url override must too.
        // Converters are tried in order: scalars claims String and primitive bodies as raw text,
        // and Gson handles the rest.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("chat.api.url", "https://lapi.chatservice.example:8002/")!!)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(gson))

            .client(client)
            .build()
    }

    @Provides
    @Singleton
    fun provideApi(retrofit: Retrofit): Api {
        return retrofit.create(Api::class.java)
    }
    @Provides
    @Singleton
    fun provideChatApi(retrofit: Retrofit): ChatApi {
        return retrofit.create(ChatApi::class.java)
    }

    class HeaderInterceptor(private val app: App, private val userSession: CurrentUserHolder) :
        Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {

            val requestBuilder = chain.request().newBuilder()

            requestBuilder.addHeader("X-DEBUG", "0")
            requestBuilder.addHeader("Accept", "application/json")
            requestBuilder.addHeader("uuid", androidId(app.applicationContext))
            requestBuilder.addHeader("language", Locale.getDefault().language)
            requestBuilder.addHeader("agent", "android")
            // The Authorization header carries the raw token with no scheme prefix and is left off
            // entirely when no user is stored.
            if (userSession.hasUser()) {
                requestBuilder.addHeader("Authorization", userSession.user!!.token!!)
            }
            requestBuilder.addHeader("app", "stars")
            requestBuilder.addHeader("market", "zarinpal")

            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * Sends the requests to the socket host and the link scraper, whose URLs the API interface names, to the hosts
     * that the settings chat.socket.url and chat.scraper.url give (the README lists them).
     */
    object HostSettingInterceptor : Interceptor {
        private val hosts = mapOf(
            "socket.chat.example" to "chat.socket.url",
            "scraper.chat.example" to "chat.scraper.url"
        )

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Only hosts in the map whose property is set get rewritten; every other request
            // passes through untouched. A setting that isn't a valid http or https URL makes
            // toHttpUrl throw.
            val setting = hosts[request.url.host]?.let { System.getProperty(it) }?.toHttpUrl()
                ?: return chain.proceed(request)
            // Only scheme, host and port come from the setting; path and query stay. For example,
            // an http setting on port 9000 sends the same path and query over plain http to that
            // host and port.
            val url = request.url.newBuilder().scheme(setting.scheme).host(setting.host).port(setting.port).build()
            return chain.proceed(request.newBuilder().url(url).build())
        }
    }

    object ErrorLoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain):Response {
            return chain.proceed(chain.request()).also {
                // Codes 400 through 600 inclusive are recorded as non-fatal Crashlytics events
                // with text such as "404 - Not Found". The response itself is returned unchanged.
                when (it.code) {
                    in 400..600 ->{
                        Crashlytics.logException(Exception(it.code.toString() + " - " + it.message))
                    }
                }
            }
        }
    }
}
