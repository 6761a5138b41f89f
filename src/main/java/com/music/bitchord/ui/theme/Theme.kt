/*
 * Gives the app its Material 3 look: two fixed colour schemes that share one accent, and a type
 * scale built on the bundled SF Pro Display family. BitChordTheme chooses a scheme from the flag
 * it is given, installs it with the typography into MaterialTheme, and then provides a content
 * colour for everything inside. The schemes and the typography are built once as top-level values,
 * so recomposition reuses them rather than rebuilding them.
 */
package com.music.bitchord.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.music.bitchord.R

/** The app's accent: a warm red that reads on both white and black. */
private val Accent = Color(0xFFFA2D48)

/** SF Pro Display in the five weights the app ships. */
val SfProDisplay = FontFamily(
    Font(R.font.sf_pro_display_regular, FontWeight.Normal),
    Font(R.font.sf_pro_display_medium, FontWeight.Medium),
    Font(R.font.sf_pro_display_semibold, FontWeight.SemiBold),
    Font(R.font.sf_pro_display_bold, FontWeight.Bold),
    Font(R.font.sf_pro_display_heavy, FontWeight.Black),
)

/**
 * Roles not named here keep lightColorScheme's defaults. primary is the same accent in both
 * schemes, so the accent does not change between light and dark.
 */
private val LightColors = lightColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Color(0xFF8E8E93),
    onSecondary = Color.White,
    background = Color.White,
    onBackground = Color.Black,
    surface = Color.White,
    onSurface = Color.Black,
    surfaceVariant = Color(0xFFF2F2F7),
    onSurfaceVariant = Color(0xFF6C6C70),
    surfaceContainer = Color(0xFFF2F2F7),
    surfaceContainerHigh = Color(0xFFE5E5EA),
    outline = Color(0xFFC6C6C8),
    outlineVariant = Color(0xFFD1D1D6),
    error = Color(0xFFFF3B30),
)

/**
 * background and surface are given different colours here, so surfaces stand out from the
 * background, while surfaceContainer matches surface. outlineVariant reuses the surfaceVariant
 * colour.
 */
private val DarkColors = darkColorScheme(
    primary = Accent,
    onPrimary = Color.White,
    secondary = Color(0xFF8E8E93),
    onSecondary = Color.Black,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF1C1C1E),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF2C2C2E),
    onSurfaceVariant = Color(0xFF98989F),
    surfaceContainer = Color(0xFF1C1C1E),
    surfaceContainerHigh = Color(0xFF2C2C2E),
    outline = Color(0xFF38383A),
    outlineVariant = Color(0xFF2C2C2E),
    error = Color(0xFFFF453A),
)

/** Every Material style set in [SfProDisplay]. */
private val AppTypography = Typography().run {
    // Only the family is replaced, so each style keeps Material's default size, line height and
    // weight. The run receiver is a default Typography, which makes the bare names below read its
    // stock styles.
    fun TextStyle.sf() = copy(fontFamily = SfProDisplay)
    // Headline and title styles set their weight after the family is swapped. Display, body and
    // label styles keep the default weight.
    Typography(
        displayLarge = displayLarge.sf(), displayMedium = displayMedium.sf(), displaySmall = displaySmall.sf(),
        headlineLarge = headlineLarge.sf().copy(fontWeight = FontWeight.Bold),
        headlineMedium = headlineMedium.sf().copy(fontWeight = FontWeight.Bold),
        headlineSmall = headlineSmall.sf().copy(fontWeight = FontWeight.Bold),
        titleLarge = titleLarge.sf().copy(fontWeight = FontWeight.Bold),
        titleMedium = titleMedium.sf().copy(fontWeight = FontWeight.SemiBold),
        titleSmall = titleSmall.sf().copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = bodyLarge.sf(), bodyMedium = bodyMedium.sf(), bodySmall = bodySmall.sf(),
        labelLarge = labelLarge.sf(), labelMedium = labelMedium.sf(), labelSmall = labelSmall.sf(),
    )
}

/**
 * The app's Material theme: the light or dark scheme with the SF Pro Display type scale. Text and
 * icons not on a surface of their own take the colour meant for the app's background.
 */
@Composable
fun BitChordTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // The flag comes from the caller, and nothing here reads the system setting. Changing it swaps
    // the whole scheme at once.
    val colors: ColorScheme = if (darkTheme) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, typography = AppTypography) {
        // This is provided inside MaterialTheme so it reads the same scheme that MaterialTheme
        // installs.
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}
