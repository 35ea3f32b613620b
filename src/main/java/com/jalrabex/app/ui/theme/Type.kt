package com.jalrabex.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.jalrabex.app.R

/** Oswald for headings, Rubik for running text and labels. */
private val Oswald = FontFamily(
    Font(R.font.oswald_medium, FontWeight.Medium),
    Font(R.font.oswald_semibold, FontWeight.SemiBold),
)
private val Rubik = FontFamily(
    Font(R.font.rubik_regular, FontWeight.Normal),
    Font(R.font.rubik_medium, FontWeight.Medium),
    Font(R.font.rubik_semibold, FontWeight.SemiBold),
)

private val Base = Typography()

val AutoStopTypography = Typography(
    displayLarge = Base.displayLarge.copy(fontFamily = Oswald),
    displayMedium = Base.displayMedium.copy(fontFamily = Oswald),
    displaySmall = Base.displaySmall.copy(fontFamily = Oswald),
    headlineLarge = Base.headlineLarge.copy(fontFamily = Oswald),
    headlineMedium = Base.headlineMedium.copy(fontFamily = Oswald),
    headlineSmall = Base.headlineSmall.copy(fontFamily = Oswald),
    titleLarge = Base.titleLarge.copy(fontFamily = Oswald, fontWeight = FontWeight.SemiBold),
    titleMedium = Base.titleMedium.copy(fontFamily = Oswald),
    titleSmall = Base.titleSmall.copy(fontFamily = Oswald),
    bodyLarge = Base.bodyLarge.copy(fontFamily = Rubik),
    bodyMedium = Base.bodyMedium.copy(fontFamily = Rubik),
    bodySmall = Base.bodySmall.copy(fontFamily = Rubik),
    labelLarge = Base.labelLarge.copy(fontFamily = Rubik),
    labelMedium = Base.labelMedium.copy(fontFamily = Rubik),
    labelSmall = Base.labelSmall.copy(fontFamily = Rubik),
)
