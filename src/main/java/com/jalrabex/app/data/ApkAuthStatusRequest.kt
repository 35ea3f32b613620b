/*
 * Holds a single device identifier string, serialized with kotlinx.serialization as a request
 * body.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkAuthStatusRequest(
    val deviceId: String
)
