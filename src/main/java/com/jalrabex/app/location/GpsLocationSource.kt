/*
 * Streams device locations as a Flow. Each collection first emits a recent cached fix, then
 * registers one listener with the best available provider, and also with network when that is not
 * the chosen provider. Every point, cached or live, goes through accept(). It drops inaccurate
 * fixes and lets network points through only after GPS has been silent for NETWORK_GPS_GAP_MS.
 * When the collector stops, the listener is removed, and companion helpers report which location
 * permissions are needed or granted.
 */
package com.jalrabex.app.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Фильтрация и источники локаций.
 */
class GpsLocationSource(private val context: Context) {

    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun locations(
        minIntervalMillis: Long = 3_000L,
        minDistanceMeters: Float = 0f,
    ): Flow<Location> = callbackFlow {
        // Time of the last accepted GPS point, kept per collection; starting at 0 means network
        // points pass until the first GPS fix arrives, since now minus 0 exceeds the 30 s gap.
        var lastGpsAt = 0L

        val listener = LocationListener { location ->
            val now = System.currentTimeMillis()
            if (accept(location.provider, location.accuracy, lastGpsAt, now)) {
                // Only accepted GPS fixes refresh the timestamp, so GPS points rejected for poor
                // accuracy do not hold back network points.
                if (location.provider == LocationManager.GPS_PROVIDER) lastGpsAt = now
                trySend(location)
            }
        }

        // Первая быстрая точка из последней известной.
        val now = System.currentTimeMillis()
        val known = knownLocation()
        // The cached fix is used only if it is at most two minutes old; a fix from 90 s ago
        // passes, one from 150 s ago is skipped.
        if (known != null && now - known.time <= KNOWN_MAX_AGE_MS &&
            accept(known.provider, known.accuracy, lastGpsAt, now)
        ) {
            trySend(known)
        }

        val best = bestProvider()
        if (best == null) {
            // No listener has been registered yet, so the collector receives this exception as the
            // flow's failure.
            close(SecurityException("no location provider"))
            return@callbackFlow
        }
        locationManager.requestLocationUpdates(
            best, minIntervalMillis, minDistanceMeters, listener, Looper.getMainLooper()
        )
        // Дополнительно подключаем network, если выбран другой провайдер —
        // эти точки всё равно фильтруются в accept().
        if (best != LocationManager.NETWORK_PROVIDER && hasProvider(LocationManager.NETWORK_PROVIDER)) {
            // The same listener serves both providers, so points from both share lastGpsAt and the
            // accept() filter.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, minIntervalMillis, minDistanceMeters,
                listener, Looper.getMainLooper()
            )
        }
        // Keeps the producer suspended until the collector stops; removeUpdates then detaches the
        // listener from every provider it was registered with.
        awaitClose { locationManager.removeUpdates(listener) }
    }

    /**
     * Preference order is enabled GPS, then enabled network, then passive if merely present, whose
     * enabled state is not checked; the result is null when none of them exist.
     */
    private fun bestProvider(): String? = when {
        hasProvider(LocationManager.GPS_PROVIDER) && isProviderEnabled(LocationManager.GPS_PROVIDER) ->
            LocationManager.GPS_PROVIDER
        hasProvider(LocationManager.NETWORK_PROVIDER) && isProviderEnabled(LocationManager.NETWORK_PROVIDER) ->
            LocationManager.NETWORK_PROVIDER
        hasProvider(LocationManager.PASSIVE_PROVIDER) -> LocationManager.PASSIVE_PROVIDER
        else -> null
    }

    /**
     * Any exception from the manager counts as the provider being absent, letting bestProvider
     * fall through to the next choice.
     */
    private fun hasProvider(name: String): Boolean =
        try { locationManager.allProviders.contains(name) } catch (e: Exception) { false }

    private fun isProviderEnabled(name: String): Boolean =
        try { locationManager.isProviderEnabled(name) } catch (e: Exception) { false }

    @SuppressLint("MissingPermission")
    private fun knownLocation(): Location? {
        val best = bestProvider() ?: return null
        // Reads the cache of the provider bestProvider picks, and a failure yields null, so the
        // flow simply skips the fast first point.
        return try { locationManager.getLastKnownLocation(best) } catch (e: Exception) { null }
    }

    companion object {
        /** Точки с погрешностью больше этой (в метрах) отбрасываются. */
        const val MAX_ACCURACY_M = 100f

        /** Нет GPS-точек дольше этого — временно верим network. */
        const val NETWORK_GPS_GAP_MS = 30_000L

        /** Максимальный возраст «последней известной» точки для первого быстрого фикса. */
        const val KNOWN_MAX_AGE_MS = 2 * 60_000L

        /** Фильтр «точность + пересечение с network×gps». */
        fun accept(provider: String?, accuracyM: Float, lastGpsAt: Long, now: Long): Boolean {
            // An accuracy of 0 or less is treated as unknown and kept; 150 m is dropped, while
            // exactly 100 m is kept.
            if (accuracyM > 0f && accuracyM > MAX_ACCURACY_M) return false
            if (provider == LocationManager.NETWORK_PROVIDER) {
                // network принимаем только если GPS давно молчит.
                return now - lastGpsAt > NETWORK_GPS_GAP_MS
            }
            // GPS, passive and any other or null provider pass once accuracy is acceptable.
            return true
        }

        fun requiredPermissions(): Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

        fun hasFineLocation(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED

        fun hasBackgroundLocation(context: Context): Boolean {
            // Below Android Q there is no separate background permission, so it is reported as
            // granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
            return ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}
