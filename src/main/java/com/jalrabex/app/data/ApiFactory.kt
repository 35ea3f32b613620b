package com.jalrabex.app.data

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiFactory {
    /** The site's own address, where the backend lives unless the system property says otherwise. */
    const val SITE_URL = "https://autostop.example/"

    val json = Json { ignoreUnknownKeys = true }

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Built for each caller, on the address in the system property `autostop.api` at that time. */
    val api: AutoStopApi
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("autostop.api") ?: SITE_URL)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(AutoStopApi::class.java)
}
