package ru.privador.dpc.theme

import androidx.compose.ui.graphics.Color

// ── Primary palette ─────────────────────────────────────────────
val BrandIndigo = Color(0xFF4338CA)
val BrandIndigoLight = Color(0xFF818CF8)
val BrandIndigoBright = Color(0xFF6366F1)
val BrandIndigoElectric = Color(0xFF4F46E5)

// Псевдонимы для палитры выше
val BrandBlue = BrandIndigo
val BrandBlueLight = BrandIndigoLight
val BrandBlueDeep = BrandIndigoElectric

// ── Neutral dark palette ─────────────────────────────────────────
val Ink = Color(0xFF0B0B0E)
val InkElevated = Color(0xFF0F0F14)
val InkCard = Color(0xFF15151A)
val InkMuted = Color(0xFF1F1F26)
val InkBorder = Color(0xFF2A2A33)
val InkSubtle = Color(0xFF6B6B78)
val InkLight = Color(0xFF9B9BAA)

// Псевдонимы для тёмных поверхностей
val BrandNavy = Ink
val BrandNavySoft = InkElevated
val BrandNavyMuted = InkCard

// ── Semantic colors ──────────────────────────────────────────────
val SuccessGreen = Color(0xFF22C55E)
val WarnAmber = Color(0xFFF59E0B)
val DangerRed = Color(0xFFEF4444)
val InfoCyan = Color(0xFF22D3EE)

// ── Neutrals light ───────────────────────────────────────────────
val NeutralLight = Color(0xFFF9FAFB)
val NeutralLightSurface = Color(0xFFFFFFFF)
val NeutralLightBorder = Color(0xFFE5E7EB)
val NeutralLightOn = Color(0xFF0B0B0E)
val NeutralLightOnVariant = Color(0xFF6B6B78)
