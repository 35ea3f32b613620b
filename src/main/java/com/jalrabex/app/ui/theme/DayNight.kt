package com.jalrabex.app.ui.theme

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.tan

/**
 * Работает ли сейчас светлая тема - по рассчитанному закату/восходу в
 * заданной точке, без интернета. Используется, когда настройка темы
 * "авто" (ThemeMode.AUTO).
 *
 * Упрощение: широта/долгота зашиты в константах; время берётся в UTC,
 * восход/закат считаются относительно солнечного полудня в этой точке.
 */
internal object DayNight {
    // 52.03N 47.79E
    private const val LATITUDE_DEG = 52.03
    private const val LONGITUDE_DEG = 47.79

    /** true - если сейчас "день" по этой широте, false - "ночь". */
    fun isDay(nowMs: Long = System.currentTimeMillis()): Boolean {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = nowMs
        val dayOfYear = calendar.get(Calendar.DAY_OF_YEAR)

        // Declination approximation: day 355 gives cos(2π) = 1, so −23.44°; day 172 gives about
        // +23.44°.
        val declinationRad = Math.toRadians(-23.44 * cos(2 * Math.PI * (dayOfYear + 10) / 365.0))
        val latRad = Math.toRadians(LATITUDE_DEG)

        val cosHourAngle = -tan(latRad) * tan(declinationRad)
        // полярный день - солнце вообще не заходит, полярная ночь - не выходит
        if (cosHourAngle <= -1.0) return true
        if (cosHourAngle >= 1.0) return false

        val hourAngleDeg = Math.toDegrees(acos(cosHourAngle))
        // The sun moves 15° of hour angle per hour.
        val halfDayHours = hourAngleDeg / 15.0
        // солнечный полдень в UTC: 12 - LONGITUDE_DEG / 15 = 8.814
        val sunriseUtc = 8.814 - halfDayHours
        val sunsetUtc = 8.814 + halfDayHours

        val nowUtc = calendar.get(Calendar.HOUR_OF_DAY) +
                calendar.get(Calendar.MINUTE) / 60.0 +
                calendar.get(Calendar.SECOND) / 3600.0

        // This plain comparison needs sunrise and sunset in the same UTC day; at this latitude and
        // longitude they stay between about 0.6 and 17.1 h.
        return nowUtc > sunriseUtc && nowUtc < sunsetUtc
    }
}
