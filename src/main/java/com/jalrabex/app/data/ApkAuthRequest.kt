package com.jalrabex.app.data

import kotlinx.serialization.Serializable

/**
 * clientKey is the device secret; the backend checks it again on every report.
 */
@Serializable
data class ApkAuthRequest(
    val deviceId: String,
    val clientKey: String,
    val channel: String,
)
