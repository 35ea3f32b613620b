/*
 * Sends device authorization calls and position reports through AutoStopApi, each using the device
 * identity from SettingsStore.ensureDeviceIdentity. authStatus and report turn thrown exceptions
 * into fallback values, while requestCode lets them reach the caller. report maps the HTTP status
 * plus the decoded body into exactly one ReportResult variant.
 */
package com.jalrabex.app.data

import com.jalrabex.app.settings.SettingsStore
import retrofit2.Response

/**
 * Репорты патрулей ДПС в инфраструктуру АвтоСтоп.
 * Авторизация устройства по коду + отправка репорта с позицией.
 */
class DpsReporter(
    private val api: AutoStopApi = ApiFactory.api,
) {

    /** Авторизовано ли устройство и через какой канал; при ошибке — не авторизовано. */
    suspend fun authStatus(settings: SettingsStore): AuthStatus {
        val (deviceId, _) = settings.ensureDeviceIdentity()
        return try {
            val r = api.apkAuthStatus(ApkAuthStatusRequest(deviceId))
            AuthStatus(r.authorized, r.channel)
        } catch (e: Exception) {
            // Any exception, whether a network error or a server fault, yields unauthorized with
            // no channel, so callers cannot tell a refusal from an outage.
            AuthStatus(false, null)
        }
    }

    /**
     * Because this delegates to authStatus, a failed request also reads as false.
     */
    suspend fun isAuthorized(settings: SettingsStore): Boolean = authStatus(settings).authorized

    /**
     * Запросить код авторизации через указанный канал.
     */
    suspend fun requestCode(settings: SettingsStore, channel: String = "max"): ApkAuthResponse {
        val (deviceId, clientKey) = settings.ensureDeviceIdentity()
        // No try block here, so network or HTTP exceptions from apkAuthRequest propagate to the
        // caller.
        return api.apkAuthRequest(ApkAuthRequest(deviceId, clientKey, channel))
    }

    /**
     * Отправить репорт ДПС в точке lat/lon.
     */
    suspend fun submit(settings: SettingsStore, lat: Double, lon: Double, type: String): ReportResult =
        report(settings, lat, lon, type)

    private suspend fun report(
        settings: SettingsStore,
        lat: Double,
        lon: Double,
        type: String,
    ): ReportResult {
        val (deviceId, clientKey) = settings.ensureDeviceIdentity()
        return try {
            val resp: Response<ApkReportResponse> =
                api.apkReport(ApkReportRequest(deviceId, clientKey, lat, lon, type))
            // Retrofit leaves body() empty on a non-2xx answer; its JSON is then in errorBody().
            val body = resp.body() ?: resp.errorBody()?.string()
                ?.let { runCatching { ApiFactory.json.decodeFromString<ApkReportResponse>(it) }.getOrNull() }
            when {
                // All three conditions are required. A 200 answer with ok false or a null place
                // falls through to the else branch, giving Failed with body.error or "Ошибка
                // сервера (200)". A missing distance becomes 0, and a missing status becomes the
                // requested type.
                resp.isSuccessful && body?.ok == true && body.place != null ->
                    ReportResult.Ok(body.place.name, body.distanceM ?: 0, body.status ?: type)
                // Body fields may be null here because decoding the error body can fail silently.
                resp.code() == 409 ->
                    ReportResult.NoPlace(body?.distanceM, body?.nearestName)
                resp.code() == 429 ->
                    ReportResult.RateLimited(body?.retryAfterSec)
                resp.code() == 401 ->
                    ReportResult.Unauthorized(body?.hint)
                resp.code() == 400 ->
                    ReportResult.Failed(body?.error ?: "Неверный запрос")
                else ->
                    ReportResult.Failed(body?.error ?: "Ошибка сервера (${resp.code()})")
            }
        } catch (e: Exception) {
            // Decode errors are already swallowed by runCatching, so this mainly catches failures
            // thrown by the apkReport call itself.
            ReportResult.Failed("Нет связи с сервером: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    data class AuthStatus(val authorized: Boolean, val channel: String?)

    /**
     * The interface is sealed, so a when over ReportResult can cover all five variants without an
     * else branch.
     */
    sealed interface ReportResult {
        data class Ok(val placeName: String, val distanceM: Int, val status: String) : ReportResult
        data class NoPlace(val distanceM: Int?, val nearestName: String?) : ReportResult
        data class RateLimited(val retryAfterSec: Int?) : ReportResult
        data class Unauthorized(val hint: String?) : ReportResult
        data class Failed(val message: String) : ReportResult
    }
}
