package com.jalrabex.app.data

import kotlinx.serialization.Serializable

/**
 * Either authorized, or a code to post in the channel's group (groupLink) that lives ttlSec seconds.
 */
@Serializable
data class ApkAuthResponse(
    val authorized: Boolean = false,
    val code: String? = null,
    val groupLink: String = "",
    val ttlSec: Int = 0,
)
