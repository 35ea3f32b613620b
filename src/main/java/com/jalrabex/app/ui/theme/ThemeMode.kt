package com.jalrabex.app.ui.theme

/**
 * Three looks the user can pick: Dark forces the night palette, Light forces
 * the day one, Auto decides by the computed sunset/sunrise (DayNight).
 */
enum class ThemeMode { DARK, LIGHT, AUTO }
