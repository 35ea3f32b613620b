/*
 * Holds a key and a name, serializable through kotlinx.serialization.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkReportPlace(
    val key: String,
    val name: String,
)
