/*
 * Models a report response decoded by kotlinx.serialization, where defaults let replies that omit
 * keys, such as place, still decode.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkReportResponse(
    val ok: Boolean = false,
    val place: ApkReportPlace? = null,
    val distanceM: Int? = null,
    val status: String? = null,
    val error: String? = null,
    val hint: String? = null,
    val retryAfterSec: Int? = null,
    val nearestName: String? = null,
)
