package ru.privador.dpc.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import ru.privador.dpc.R

private val DarkColors = darkColorScheme(
    primary = BrandIndigoBright,
    onPrimary = Color.White,
    secondary = BrandIndigoLight,
    tertiary = InfoCyan,
    background = Ink,
    onBackground = NeutralLight,
    surface = InkElevated,
    onSurface = NeutralLight,
    surfaceVariant = InkMuted,
    onSurfaceVariant = InkLight,
    surfaceContainer = InkCard,
    surfaceContainerHigh = InkCard,
    outline = InkBorder,
    error = DangerRed,
)

private val LightColors = lightColorScheme(
    primary = BrandIndigo,
    onPrimary = Color.White,
    secondary = BrandIndigoElectric,
    tertiary = InfoCyan,
    background = NeutralLight,
    onBackground = NeutralLightOn,
    surface = NeutralLightSurface,
    onSurface = NeutralLightOn,
    onSurfaceVariant = NeutralLightOnVariant,
    outline = NeutralLightBorder,
    error = DangerRed,
)

private val Inter = FontFamily(Font(R.font.inter_variable))

private val AppTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Inter),
        displayMedium = displayMedium.copy(fontFamily = Inter),
        displaySmall = displaySmall.copy(fontFamily = Inter),
        headlineLarge = headlineLarge.copy(fontFamily = Inter),
        headlineMedium = headlineMedium.copy(fontFamily = Inter),
        headlineSmall = headlineSmall.copy(fontFamily = Inter),
        titleLarge = titleLarge.copy(fontFamily = Inter),
        titleMedium = titleMedium.copy(fontFamily = Inter),
        titleSmall = titleSmall.copy(fontFamily = Inter),
        bodyLarge = bodyLarge.copy(fontFamily = Inter),
        bodyMedium = bodyMedium.copy(fontFamily = Inter),
        bodySmall = bodySmall.copy(fontFamily = Inter),
        labelLarge = labelLarge.copy(fontFamily = Inter),
        labelMedium = labelMedium.copy(fontFamily = Inter),
        labelSmall = labelSmall.copy(fontFamily = Inter),
    )
}

/** The app's Material theme: the palette of Color.kt in a light and a dark scheme, text in Inter. */
@Composable
fun PrivadorDpcTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
