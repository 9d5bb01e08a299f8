package com.pelvevex.app.sprites

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader

/**
 * Draws the enemy HP bar.
 *
 * Draws a green/yellow/red bar with a gradient fill, bevel highlight, and dark backing.
 */
object HpBar {

    private val HP_GREEN  = 0xFF6BBF3A.toInt()
    private val HP_YELLOW = 0xFFF2C94C.toInt()
    private val HP_RED    = 0xFFA81E1E.toInt()

    /**
     * Draw an HP bar centered at (cx, y) with the given width and ratio [0, 1].
     *
     * @param canvas Canvas to draw onto.
     * @param paint  Reusable Paint instance.
     * @param cx     Horizontal center of the bar.
     * @param y      Top edge of the bar.
     * @param w      Width of the bar.
     * @param ratio  HP fraction in [0, 1].
     */
    fun draw(canvas: Canvas, paint: Paint, cx: Float, y: Float, w: Float, ratio: Float) {
        // Out-of-range ratios are clamped, so the fill never extends past the track.
        val cr = ratio.coerceIn(0f, 1f)
        val left = cx - w / 2f
        // The caller's Paint is reused, so color, style and shader are restored at the end.
        val savedColor = paint.color
        val savedStyle = paint.style
        val savedShader = paint.shader

        paint.style = Paint.Style.FILL
        paint.shader = null

        // Dark backing with border.
        paint.color = 0xD9000000.toInt()  // rgba(0,0,0,0.85)
        // The backing is 1 px larger than the 4 px track on every side, which forms the border.
        canvas.drawRect(left - 1f, y - 1f, left + w + 1f, y + 5f, paint)

        // Inner track.
        paint.color = 0xFF1A1A1C.toInt()
        canvas.drawRect(left, y, left + w, y + 4f, paint)

        // Fill color based on ratio.
        val fillColor = when {
            // Exactly 0.5 is yellow and exactly 0.25 is red.
            cr > 0.5f -> HP_GREEN
            cr > 0.25f -> HP_YELLOW
            else       -> HP_RED
        }
        val lightFill = SpriteMath.lighten(fillColor, 0.3f)
        val darkFill  = SpriteMath.darken(fillColor, 0.25f)

        // Gradient fill with top highlight.
        paint.shader = LinearGradient(
            left, y, left, y + 4f,
            intArrayOf(lightFill, fillColor, darkFill),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP
        )
        // Keeps at least a 1 px sliver visible, even at zero HP.
        canvas.drawRect(left, y, left + maxOf(1f, w * cr), y + 4f, paint)
        // Cleared so the highlight line below uses the plain color.
        paint.shader = null

        // Top highlight line.
        paint.color = 0x38FFFFFF  // rgba(255,255,255,0.22)
        canvas.drawRect(left, y, left + maxOf(1f, w * cr), y + 1f, paint)

        // Restore.
        paint.color = savedColor
        paint.style = savedStyle
        paint.shader = savedShader
    }
}
