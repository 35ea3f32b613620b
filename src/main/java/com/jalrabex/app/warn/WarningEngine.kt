package com.jalrabex.app.warn

import com.jalrabex.app.data.DpsPoint
import com.jalrabex.app.location.MockRoute

/**
 * Решает, пора ли предупреждать о посте: в пределах warn-дистанции — обычное предупреждение,
 * в пределах critical — критическое. Каждый уровень по посту звучит один раз, а не на каждый фикс.
 */
class WarningEngine(warnDistanceM: Int, criticalDistanceM: Int) {
    @Volatile var warnDistanceMeters: Int = warnDistanceM
    @Volatile var criticalDistanceMeters: Int = criticalDistanceM

    /** Highest level already said per post key; a post that falls behind the warn distance is forgotten. */
    private val said = HashMap<String, Warning.Level>()

    /** Metres from (lat, lon) to the post; a post without coordinates is infinitely far. */
    fun distanceTo(point: DpsPoint, lat: Double, lon: Double): Double {
        val pLat = point.lat ?: return Double.MAX_VALUE
        val pLon = point.lon ?: return Double.MAX_VALUE
        return MockRoute.haversineMeters(lat, lon, pLat, pLon)
    }

    @Synchronized
    fun evaluate(point: DpsPoint, lat: Double, lon: Double): Warning? {
        val d = distanceTo(point, lat, lon)
        val level = when {
            d <= criticalDistanceMeters -> Warning.Level.CRITICAL
            d <= warnDistanceMeters -> Warning.Level.WARN
            else -> {
                said.remove(point.key)
                return null
            }
        }
        val before = said[point.key]
        if (before != null && before >= level) return null
        said[point.key] = level
        return Warning(point, d.toInt(), level)
    }
}
