package com.lorsario.cobrosnative1.data.remote

import com.lorsario.cobrosnative1.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiService {
    /**
     * Retrofit requires the base URL to end with a slash.
     */
    const val BASE_URL = "https://www.cobros-server.example/"

    /**
     * Interceptors run in the order added, so the network monitor sees each call before logging.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(NetworkMonitorInterceptor()) // Monitor de red
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // Logs para depurar: bodies and headers reach the device log only in a debug build.
                level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            }
        )
        .build()

    private var current: Pair<String, CobrosApi>? = null

    /**
     * The system property cobros.api.url, when set, replaces BASE_URL (e.g. a local stand-in);
     * it is read on each access so a changed value takes effect.
     */
    val api: CobrosApi
        @Synchronized get() {
            val url = System.getProperty("cobros.api.url")?.trimEnd('/')?.plus("/") ?: BASE_URL
            current?.let { (u, a) -> if (u == url) return a }
            return Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CobrosApi::class.java)
                .also { current = url to it }
        }
}
