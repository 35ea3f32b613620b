/*
 * Turns the road-sign colours into a dark and a light Material3 scheme and chooses one for a
 * ThemeMode. AutoStopTheme resolves the mode to a dark flag, sets the window's status- and
 * navigation-bar icon style to match, publishes the flag through LocalIsDark and wraps the content
 * in MaterialTheme. For AUTO the flag is state re-read from DayNight every minute, so the palette
 * changes while the app runs. toThemeMode and resolveDark give the same mapping outside
 * composition, starting from a stored name where "system" means AUTO and null or any other string
 * means DARK.
 */
package com.jalrabex.app.ui.theme

import android.app.Activity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kotlinx.coroutines.delay

/*
 * The two palettes are hand-mapped from the sign colours; roles not listed
 * keep the Material3 defaults.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = RedDark,
    onPrimary = Color.White,
    primaryContainer = RedContainerDark,
    onPrimaryContainer = Color(0xFFFFDADA),
    secondary = SignOnVariantDark,
    onSecondary = Color(0xFF17181B),
    secondaryContainer = SignSurfaceVariantDark,
    onSecondaryContainer = SignOnDark,
    tertiary = GreenDark,
    onTertiary = Color.White,
    tertiaryContainer = GreenContainerDark,
    onTertiaryContainer = Color(0xFFCFF2D8),
    background = SignBgDark,
    onBackground = SignOnDark,
    surface = SignSurfaceDark,
    onSurface = SignOnDark,
    surfaceVariant = SignSurfaceVariantDark,
    onSurfaceVariant = SignOnVariantDark,
    surfaceContainer = SignSurfaceVariantDark,
    surfaceContainerHigh = Color(0xFF2A2D31),
    outline = SignOutlineDark,
    outlineVariant = SignSurfaceVariantDark,
    error = RedDark,
    onError = Color.White,
    errorContainer = RedContainerDark,
    onErrorContainer = Color(0xFFFFDADA),
)

/**
 * Mirrors DarkColors role for role; a role set in only one scheme keeps the Material default in
 * the other theme.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = RedLight,
    onPrimary = Color.White,
    primaryContainer = RedContainerLight,
    onPrimaryContainer = Color(0xFF5C1010),
    secondary = SignOnVariantLight,
    onSecondary = Color.White,
    secondaryContainer = SignSurfaceVariantLight,
    onSecondaryContainer = SignOnLight,
    tertiary = GreenLight,
    onTertiary = Color.White,
    tertiaryContainer = GreenContainerLight,
    onTertiaryContainer = Color(0xFF0C3A20),
    background = SignBgLight,
    onBackground = SignOnLight,
    surface = SignSurfaceLight,
    onSurface = SignOnLight,
    surfaceVariant = SignSurfaceVariantLight,
    onSurfaceVariant = SignOnVariantLight,
    surfaceContainer = SignSurfaceVariantLight,
    surfaceContainerHigh = Color(0xFFDFDFD9),
    outline = SignOutlineLight,
    outlineVariant = SignSurfaceVariantLight,
    error = RedLight,
    onError = Color.White,
    errorContainer = RedContainerLight,
    onErrorContainer = Color(0xFF5C1010),
)

/**
 * Whether the dark palette is active; provided at the theme root (AutoStopTheme)
 * for components that pick a fixed colour per theme.
 */
val LocalIsDark = staticCompositionLocalOf { true }

/** Resolves a stored theme-mode name to the enum (unknown/missing -> DARK). */
fun String?.toThemeMode(): ThemeMode = when (this) {
    "light" -> ThemeMode.LIGHT
    "system" -> ThemeMode.AUTO
    else -> ThemeMode.DARK
}

/** Whether this mode currently renders the dark palette - AUTO reads the sun. */
fun ThemeMode.resolveDark(now: Long = System.currentTimeMillis()): Boolean = when (this) {
    ThemeMode.DARK -> true
    ThemeMode.LIGHT -> false
    // Dark whenever DayNight reports night at its fixed point; the instant is a parameter so a
    // caller can ask about any moment.
    ThemeMode.AUTO -> !DayNight.isDay(now)
}

/** Re-evaluates the sun once a minute so an AUTO theme flips at sunset with no restart */
@Composable
private fun rememberAutoIsDay(): Boolean {
    // The first value is computed during the first composition, so the first frame already uses
    // the right palette; remember keeps this state across recompositions.
    val isDay = remember { mutableStateOf(DayNight.isDay()) }
    // Keyed on Unit, the loop starts once and is cancelled when this call leaves composition,
    // which happens when the mode stops being AUTO because only that branch calls it.
    LaunchedEffect(Unit) {
        while (true) {
            // The wait comes before each check because the initial value is already fresh, so a
            // flip can trail sunrise or sunset by up to a minute.
            delay(60_000L)
            isDay.value = DayNight.isDay()
        }
    }
    return isDay.value
}

@Composable
fun AutoStopTheme(
    mode: ThemeMode,
    typography: Typography = AutoStopTypography,
    content: @Composable () -> Unit,
) {
    val darkTheme = when (mode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.AUTO -> !rememberAutoIsDay()
    }

    val view = LocalView.current
    // Layout previews run in edit mode, where the context is not an Activity and the cast below
    // would fail.
    if (!view.isInEditMode) {
        // Runs after every successful composition, so the bar icons follow each change of
        // darkTheme.
        SideEffect {
            val window = (view.context as Activity).window
            val controller = WindowCompat.getInsetsController(window, view)
            // Dark status-bar icons on the light palette, light icons on the dark one
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    // Being a static local, a new value recomposes everything under this provider.
    CompositionLocalProvider(LocalIsDark provides darkTheme) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = typography,
            content = content,
        )
    }
}
