package com.jalrabex.app.ui.theme

import androidx.compose.ui.graphics.Color

/*
 * "Road sign" palette: a dark (night) and a light (day) set built from the same
 * hues, used by the Material schemes in Theme.kt.
 */

// Dark (night).
val SignBgDark = Color(0xFF17181B)
val SignSurfaceDark = Color(0xFF1F2125)
val SignSurfaceVariantDark = Color(0xFF26282C)
val SignOutlineDark = Color(0xFF2F3237)
val SignOnDark = Color(0xFFF2F1EE)
val SignOnVariantDark = Color(0xFF9B9E9A)

/**
 * RedDark and GreenDark also serve as MapRed and MapGreen, so editing them recolours the map under
 * the light theme too.
 */
val RedDark = Color(0xFFE23C3C)
val GreenDark = Color(0xFF33A45E)
val RedContainerDark = Color(0xFF3A1717)
val GreenContainerDark = Color(0xFF14301E)

// Light (day) — same hues, deeper so they read on a light ground.
val SignBgLight = Color(0xFFF2F2EF)
val SignSurfaceLight = Color(0xFFFFFFFF)
val SignSurfaceVariantLight = Color(0xFFE9E9E4)
val SignOutlineLight = Color(0xFFDCDCD6)
val SignOnLight = Color(0xFF16181A)
val SignOnVariantLight = Color(0xFF62665F)

val RedLight = Color(0xFFC42F2F)
val GreenLight = Color(0xFF1F7F46)
val RedContainerLight = Color(0xFFF6DBDB)
val GreenContainerLight = Color(0xFFD9EDDF)

/*
 * The colours the map draws with — the same under both themes.
 */
val MapRed = RedDark
val MapGreen = GreenDark
val Amber = Color(0xFFE8A33D)

/* Translucent scrims and their borders for each theme. */
val ScrimDark = Color(0xCC15171B)
val ScrimDarkBorder = Color(0x17FFFFFF)
val ScrimLight = Color(0xE6FFFFFF)
val ScrimLightBorder = Color(0x1A14161C)
