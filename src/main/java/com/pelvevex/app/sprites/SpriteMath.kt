package com.pelvevex.app.sprites

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Shared helpers — deterministic noise patches and color lerp/blend.
 */
object SpriteMath {

    /** Lighten an ARGB color by `amt` fraction toward white. */
    fun lighten(color: Int, amt: Float): Int {
        val a = android.graphics.Color.alpha(color)
        val r = android.graphics.Color.red(color)
        val g = android.graphics.Color.green(color)
        val b = android.graphics.Color.blue(color)
        // Alpha is kept; 255 * amt is added to each channel, e.g. red 0x6B with amt 0.3 gives 183.
        return android.graphics.Color.argb(a,
            (r + 255 * amt).toInt().coerceAtMost(255),
            (g + 255 * amt).toInt().coerceAtMost(255),
            (b + 255 * amt).toInt().coerceAtMost(255))
    }

    /** Darken an ARGB color by `amt` fraction toward black. */
    fun darken(color: Int, amt: Float): Int {
        val a = android.graphics.Color.alpha(color)
        val r = android.graphics.Color.red(color)
        val g = android.graphics.Color.green(color)
        val b = android.graphics.Color.blue(color)
        // Alpha is kept; each channel drops by 255 * amt and is floored at 0.
        return android.graphics.Color.argb(a,
            (r - 255 * amt).toInt().coerceAtLeast(0),
            (g - 255 * amt).toInt().coerceAtLeast(0),
            (b - 255 * amt).toInt().coerceAtLeast(0))
    }

    /** Linear-interpolate two ARGB colors. 0 = c1, 1 = c2. */
    fun blend(c1: Int, c2: Int, t: Float): Int {
        // Alpha comes from c1 only, and channels are truncated by toInt().
        val ct = t.coerceIn(0f, 1f)
        val a = android.graphics.Color.alpha(c1)
        val r = (android.graphics.Color.red(c1)   + (android.graphics.Color.red(c2)   - android.graphics.Color.red(c1))   * ct).toInt()
        val g = (android.graphics.Color.green(c1) + (android.graphics.Color.green(c2) - android.graphics.Color.green(c1)) * ct).toInt()
        val b = (android.graphics.Color.blue(c1)  + (android.graphics.Color.blue(c2)  - android.graphics.Color.blue(c1))  * ct).toInt()
        return android.graphics.Color.argb(a, r, g, b)
    }

    /** Facet tone: blend toward light or dark depending on the factor. */
    fun facetTone(base: Int, light: Int, dark: Int, lightFactor: Float): Int {
        // A positive factor moves toward light; a zero or negative one moves toward dark by its
        // magnitude, so -0.4 is 40% toward dark.
        return if (lightFactor > 0) blend(base, light, lightFactor) else blend(base, dark, -lightFactor)
    }

    /**
     * Draws a noise patch of little circles inside a rectangular area
     * using a seeded LCG so the texture is deterministic.
     */
    fun noisePatch(
        canvas: Canvas,
        paint: Paint,
        x: Float, y: Float, w: Float, h: Float,
        color: Int,
        density: Float,
        seed: Int,
    ) {
        // A fresh generator for each call means the same seed gives the same dots every frame.
        val rand = SeededRand(seed)
        // The count scales with area; 100 x 50 at density 1 gives 50 dots, and zero density gives
        // none.
        val count = (w * h * density * 0.010f).toInt()
        val prevColor = paint.color
        val prevStyle = paint.style
        paint.color = color
        paint.style = Paint.Style.FILL
        for (i in 0 until count) {
            // Values are drawn in x, y, radius order, so reordering changes the pattern; the
            // radius is 0.4 to 1.6.
            canvas.drawCircle(
                x + rand.next() * w,
                y + rand.next() * h,
                0.4f + rand.next() * 1.2f,
                paint,
            )
        }
        paint.color = prevColor
        paint.style = prevStyle
    }

}
