package com.jalrabex.app.data

import kotlinx.serialization.Serializable

/**
 * A place from the backend's registry: `key` identifies it, `name` labels it,
 * and (lat, lon) position it.
 */
@Serializable
data class Place(
    val key: String,
    val name: String,
    val lat: Double,
    val lon: Double,
)
