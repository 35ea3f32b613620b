package com.jalrabex.app.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Streaming

/** Бэкенд АвтоСтоп: точки, места, авторизация устройства, репорты и обновление APK. */
interface AutoStopApi {
    @GET("api/objects")
    suspend fun objects(): List<DpsPoint>

    @GET("api/places")
    suspend fun places(): List<Place>

    @POST("api/apk/auth/status")
    suspend fun apkAuthStatus(@Body body: ApkAuthStatusRequest): ApkAuthStatusResponse

    @POST("api/apk/auth/request")
    suspend fun apkAuthRequest(@Body body: ApkAuthRequest): ApkAuthResponse

    /** Non-2xx answers carry an ApkReportResponse too, so the caller reads the code itself. */
    @POST("api/apk/report")
    suspend fun apkReport(@Body body: ApkReportRequest): Response<ApkReportResponse>

    @GET("api/apk/latest")
    suspend fun apkLatest(): ApkLatestResponse

    @Streaming
    @GET("api/apk/download")
    suspend fun apkDownload(): ResponseBody
}
