/*
 * Serializable response; absent fields decode as an empty version name and zero size.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkLatestResponse(
    val versionName: String = "",
    val sizeBytes: Long = 0
)
