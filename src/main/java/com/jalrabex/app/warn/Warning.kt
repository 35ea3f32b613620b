package com.jalrabex.app.warn

import com.jalrabex.app.data.DpsPoint

/** Предупреждение о посте: какой пост, сколько до него метров и насколько он близко. */
data class Warning(
    val point: DpsPoint,
    val distanceMeters: Int,
    val level: Level,
) {
    /** Order matters: a later level is closer, and once said, the earlier one is not said again. */
    enum class Level { WARN, CRITICAL }
}
