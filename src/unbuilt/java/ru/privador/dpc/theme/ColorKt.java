package ru.privador.dpc.theme;

/**
 * Each constant is a Compose Color in its packed long form, built from a 0xAARRGGBB value written
 * in decimal. A value below 4278190080 (0xFF000000) has an alpha under 0xFF and draws translucent.
 */
public final class ColorKt {
    
    // ── Primary palette ─────────────────────────────────────────────
    private static final long BrandIndigo = androidx.compose.ui.graphics.ColorKt.Color(4282595530L);
    
    private static final long BrandIndigoLight = androidx.compose.ui.graphics.ColorKt.Color(4286680312L);
    
    private static final long BrandIndigoBright = androidx.compose.ui.graphics.ColorKt.Color(4284704497L);
    
    private static final long BrandIndigoElectric = androidx.compose.ui.graphics.ColorKt.Color(4283385573L);
    
    // Псевдонимы для палитры выше
    private static final long BrandBlue = BrandIndigo;
    
    /**
     * An alias shares its source's value, so recolouring BrandIndigo also changes BrandBlue.
     * Aliases must stay below their sources, because static fields initialise in textual order.
     */
    private static final long BrandBlueLight = BrandIndigoLight;
    
    /**
     * Follows BrandIndigoElectric, not BrandIndigoBright.
     */
    private static final long BrandBlueDeep = BrandIndigoElectric;
    
    // ── Neutral dark palette ─────────────────────────────────────────
    private static final long Ink = androidx.compose.ui.graphics.ColorKt.Color(4278913806L);
    
    private static final long InkElevated = androidx.compose.ui.graphics.ColorKt.Color(4279176980L);
    
    private static final long InkCard = androidx.compose.ui.graphics.ColorKt.Color(4279571738L);
    
    private static final long InkMuted = androidx.compose.ui.graphics.ColorKt.Color(4280229670L);
    
    private static final long InkBorder = androidx.compose.ui.graphics.ColorKt.Color(4280953395L);
    
    private static final long InkSubtle = androidx.compose.ui.graphics.ColorKt.Color(4285229944L);
    
    private static final long InkLight = androidx.compose.ui.graphics.ColorKt.Color(4288388010L);
    
    // Псевдонимы для тёмных поверхностей
    private static final long BrandNavy = Ink;
    
    /**
     * The same rule applies here: BrandNavy, BrandNavySoft and BrandNavyMuted always equal Ink,
     * InkElevated and InkCard.
     */
    private static final long BrandNavySoft = InkElevated;
    
    private static final long BrandNavyMuted = InkCard;
    
    // ── Semantic colors ──────────────────────────────────────────────
    private static final long SuccessGreen = androidx.compose.ui.graphics.ColorKt.Color(4280468830L);
    
    private static final long WarnAmber = androidx.compose.ui.graphics.ColorKt.Color(4294286859L);
    
    private static final long DangerRed = androidx.compose.ui.graphics.ColorKt.Color(4293870660L);
    
    private static final long InfoCyan = androidx.compose.ui.graphics.ColorKt.Color(4280472558L);
    
    // ── Neutrals light ───────────────────────────────────────────────
    private static final long NeutralLight = androidx.compose.ui.graphics.ColorKt.Color(4294572795L);
    
    private static final long NeutralLightSurface = androidx.compose.ui.graphics.ColorKt.Color(4294967295L);
    
    private static final long NeutralLightBorder = androidx.compose.ui.graphics.ColorKt.Color(4293257195L);
    
    /**
     * Same number as Ink, but a separate constant: changing Ink leaves this one unchanged.
     */
    private static final long NeutralLightOn = androidx.compose.ui.graphics.ColorKt.Color(4278913806L);
    
    /**
     * Same number as InkSubtle, kept separate in the same way.
     */
    private static final long NeutralLightOnVariant = androidx.compose.ui.graphics.ColorKt.Color(4285229944L);
    
    public ColorKt() {
        super();
    }
    
    /**
     * Each getter returns the stored long, and an alias getter returns exactly its source's value.
     */
    public static final long getBrandIndigo() {
        return BrandIndigo;
    }
    
    public static final long getBrandIndigoLight() {
        return BrandIndigoLight;
    }
    
    public static final long getBrandIndigoBright() {
        return BrandIndigoBright;
    }
    
    public static final long getBrandIndigoElectric() {
        return BrandIndigoElectric;
    }
    
    public static final long getBrandBlue() {
        return BrandBlue;
    }
    
    public static final long getBrandBlueLight() {
        return BrandBlueLight;
    }
    
    public static final long getBrandBlueDeep() {
        return BrandBlueDeep;
    }
    
    public static final long getInk() {
        return Ink;
    }
    
    public static final long getInkElevated() {
        return InkElevated;
    }
    
    public static final long getInkCard() {
        return InkCard;
    }
    
    public static final long getInkMuted() {
        return InkMuted;
    }
    
    public static final long getInkBorder() {
        return InkBorder;
    }
    
    public static final long getInkSubtle() {
        return InkSubtle;
    }
    
    public static final long getInkLight() {
        return InkLight;
    }
    
    public static final long getBrandNavy() {
        return BrandNavy;
    }
    
    public static final long getBrandNavySoft() {
        return BrandNavySoft;
    }
    
    public static final long getBrandNavyMuted() {
        return BrandNavyMuted;
    }
    
    public static final long getSuccessGreen() {
        return SuccessGreen;
    }
    
    public static final long getWarnAmber() {
        return WarnAmber;
    }
    
    public static final long getDangerRed() {
        return DangerRed;
    }
    
    public static final long getInfoCyan() {
        return InfoCyan;
    }
    
    public static final long getNeutralLight() {
        return NeutralLight;
    }
    
    public static final long getNeutralLightSurface() {
        return NeutralLightSurface;
    }
    
    public static final long getNeutralLightBorder() {
        return NeutralLightBorder;
    }
    
    public static final long getNeutralLightOn() {
        return NeutralLightOn;
    }
    
    public static final long getNeutralLightOnVariant() {
        return NeutralLightOnVariant;
    }
}
