package com.lorsario.cobrosnative1.data.remote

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
                level = HttpLoggingInterceptor.Level.BODY // Logs para depurar
            }
        )
        .build()

    val api: CobrosApi = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(CobrosApi::class.java)
}
