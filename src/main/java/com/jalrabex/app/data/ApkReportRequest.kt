/*
 * Bundles a device id and secret with latitude, longitude and a type string, serializable through
 * kotlinx.serialization.
 */
package com.jalrabex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ApkReportRequest(
    val deviceId: String,
    val deviceSecret: String,
    val lat: Double,
    val lon: Double,
    val type: String,
)
