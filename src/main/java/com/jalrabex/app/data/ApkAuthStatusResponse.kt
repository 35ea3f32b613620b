/*
 * Serializable response; absent fields decode as authorized false and channel null.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkAuthStatusResponse(
    val authorized: Boolean = false,
    val channel: String? = null
)
