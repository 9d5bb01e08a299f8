package com.pelvevex.app.sprites

/**
 * Full palette for sprite generation.
 * All colors are 32-bit ARGB (0xAARRGGBB) for Android compatibility.
 */
object SpritePalette {

    // ── Stone (6 steps) ──
    const val STONE_DARK = 0xFF26262A.toInt()
    /**
     * Hex literals with an FF alpha exceed Int range, so they are Long, and toInt() keeps the low
     * 32 bits.
     */
    const val STONE_1 = 0xFF3A3A3F.toInt()
    const val STONE_2 = 0xFF4D4D52.toInt()
    const val STONE_3 = 0xFF5E5E63.toInt()
    const val STONE_4 = 0xFF74747A.toInt()
    const val STONE_HI = 0xFF8A8A90.toInt()

    // ── Dirt / sand (4 steps) ──
    const val DIRT_1 = 0xFF3E2F1F.toInt()
    const val DIRT_2 = 0xFF5A4530.toInt()
    const val DIRT_3 = 0xFF76603E.toInt()
    const val DIRT_4 = 0xFF8C7551.toInt()

    // ── Grass / moss (4 steps) ──
    const val GREEN_1 = 0xFF2D3F1C.toInt()
    const val GREEN_2 = 0xFF445E2A.toInt()
    const val GREEN_3 = 0xFF5D7A3A.toInt()
    const val GREEN_4 = 0xFF7A9748.toInt()

    // ── Wood (6 steps) ──
    const val WOOD_DARK = 0xFF221710.toInt()
    const val WOOD_1 = 0xFF3B2A1A.toInt()
    const val WOOD_2 = 0xFF553D28.toInt()
    const val WOOD_3 = 0xFF6B4E34.toInt()
    const val WOOD_4 = 0xFF85633F.toInt()
    const val WOOD_HI = 0xFFA07A4F.toInt()

    // ── Metal (6 steps) ──
    const val METAL_DARK = 0xFF161719.toInt()
    const val METAL_1 = 0xFF2A2D33.toInt()
    const val METAL_2 = 0xFF3D4148.toInt()
    const val METAL_3 = 0xFF525861.toInt()
    const val METAL_4 = 0xFF6A707A.toInt()
    const val METAL_HI = 0xFF9AA0AA.toInt()

    // ── Brick / clay (3 steps) ──
    const val BRICK_1 = 0xFF3A1A13.toInt()
    const val BRICK_2 = 0xFF5A261B.toInt()
    const val BRICK_3 = 0xFF7A3625.toInt()

    // ── Effects ──
    const val FIRE = 0xFFFF6A1A.toInt()
    const val GLOW_ORANGE = 0xFFFF9A3C.toInt()
    const val GLOW_YELLOW = 0xFFFFD166.toInt()
    const val GLOW_GREEN = 0xFF88FF88.toInt()
    const val GLOW_RED = 0xFFFF4040.toInt()
    const val NEON = 0xFFAAEEFF.toInt()
    const val TOXIC = 0xFF7AFF66.toInt()
    const val TESLA = 0xFF5CD0FF.toInt()
    const val BLOOD = 0xFF5A0E10.toInt()
    /**
     * Same value as TESLA.
     */
    const val GLOW_BLUE = 0xFF5CD0FF.toInt()

    // ── Shadow ──
    const val SHADOW = 0x8C000000.toInt()    // rgba(0,0,0,0.55)
    const val SHADOW_DEEP = 0xC7000000.toInt() // rgba(0,0,0,0.78)

    /** Helper: apply opacity [0,1] as the alpha byte of an RGB color. */
    fun rgba(rgb: Int, alpha: Float): Int {
        // Alpha is clamped, then scaled to 0..255; for example, 0.8 gives 204.
        val a = (alpha.coerceIn(0f, 1f) * 0xFF).toInt()
        // Any alpha byte already in rgb is dropped, so full ARGB constants can be passed and get
        // the new alpha.
        return (rgb and 0x00FFFFFF) or (a shl 24)
    }

    /** Helper: build an ARGB color from RGB + alpha [0,1]. */
    fun rgba(r: Int, g: Int, b: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 0xFF).toInt()
        // r, g and b are passed to Color.argb as given, without clamping.
        return android.graphics.Color.argb(a, r, g, b)
    }
}
