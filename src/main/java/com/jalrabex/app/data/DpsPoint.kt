package com.jalrabex.app.data

import kotlinx.serialization.Serializable

/**
 * Точка поста ДПС.
 */
@Serializable
data class DpsPoint(
    val key: String,
    val name: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val unresolved: Boolean = false,
    val status: String? = null,        // "clean" = чисто
    val lastMessageId: Long? = null,
    val lastReport: Long? = null,      // epoch millis
    val source: String? = null,
    val authorLabel: String? = null,
    val confirms: Int = 0,
    val msgText: String? = null,
    val replyText: String? = null,
    val replyAuthorLabel: String? = null
) {
    fun isClean(): Boolean = status == "clean"

    /**
     * Активна ли точка: имеет координаты, разрешена и отчёт не старше TTL.
     */
    fun isActive(now: Long, ttlMillis: Long = TTL_MILLIS): Boolean {
        // Unresolved points or points without coordinates are never active, whatever the report
        // age.
        if (unresolved || lat == null || lon == null) return false
        val reported = lastReport ?: return false
        // Inclusive: a report exactly 3,600,000 ms old still counts as active, and so does a
        // report time later than now.
        return (now - reported) <= ttlMillis
    }

    companion object {
        /** Час жизни отчёта об активности поста. */
        const val TTL_MILLIS: Long = 60L * 60L * 1000L
    }
}
