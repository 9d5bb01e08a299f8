/*
 * Draws procedural combat effects on an Android Canvas: a rotated muzzle-flash wedge, an explosion
 * that grows and fades over 600 ms, and a blood splat that fades over two seconds. All three share
 * this object's Paint, so each one sets the style, color or shader it needs, and the gradient
 * draws clear the shader afterwards.
 */
package com.pelvevex.app.sprites

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Procedural combat effect drawing — muzzle flash, explosion, blood splat.
 */
object CombatEffects {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    // ── muzzle flash ─────────────────────────────────────────────────────

    fun drawMuzzleFlash(canvas: Canvas, x: Float, y: Float, ang: Float, size: Float) {
        canvas.save()
        canvas.translate(x, y)
        // Rotating the canvas lets the flash be built along +x; ang is in radians, converted for
        // Canvas.rotate.
        canvas.rotate(Math.toDegrees(ang.toDouble()).toFloat())

        // maxOf(1f, size) keeps the gradient radius positive, since RadialGradient rejects a
        // radius of zero or less.
        paint.shader = RadialGradient(
            0f, 0f, maxOf(1f, size),
            intArrayOf(0xFFFFF0B4.toInt(),
                       SpritePalette.rgba(0xE86A19, 0.8f),
                       SpritePalette.rgba(0xE86A19, 0f)),
            floatArrayOf(0f, 0.4f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.style = Paint.Style.FILL
        path.reset()
        path.moveTo(0f, 0f)
        // The wedge runs from the origin to 2×size ahead and is widest, ±0.3×size, at 1.5×size.
        path.lineTo(size * 1.5f, -size * 0.3f)
        path.lineTo(size * 2f, 0f)
        path.lineTo(size * 1.5f, size * 0.3f)
        path.close()
        canvas.drawPath(path, paint)
        paint.shader = null
        canvas.restore()
    }

    // ── explosion ────────────────────────────────────────────────────────

    fun drawExplosion(canvas: Canvas, x: Float, y: Float, size: Float, ageMs: Long) {
        val duration = 600L
        // t is the life fraction: ageMs 300 gives t = 0.5, and anything outside [0, 1] draws
        // nothing.
        val t = ageMs / duration.toFloat()
        if (t > 1f || t < 0f) return

        // Radius grows from 0.3×size to 1.5×size, reaching 0.9×size at t = 0.5.
        val r = size * (0.3f + t * 1.2f)
        paint.shader = RadialGradient(
            x, y, r,
            intArrayOf(
                SpritePalette.rgba(0xFFFFC8, 1f - t),
                SpritePalette.rgba(0xE86A19, (1f - t) * 0.8f),
                SpritePalette.rgba(0xA81E1E, (1f - t) * 0.5f),
                SpritePalette.rgba(0, 0f)
            ),
            floatArrayOf(0f, 0.4f, 0.8f, 1f),
            Shader.TileMode.CLAMP
        )
        paint.style = Paint.Style.FILL
        canvas.drawCircle(x, y, r, paint)
        paint.shader = null
    }

    // ── blood splat ──────────────────────────────────────────────────────

    fun drawBloodSplat(canvas: Canvas, x: Float, y: Float, size: Float, ageMs: Long) {
        val fadeDuration = 2000f
        // Fades linearly: ageMs 500 gives alpha 0.75, and ages of 2000 or more return early.
        val alpha = (1f - ageMs / fadeDuration).coerceIn(0f, 1f)
        if (alpha <= 0f) return

        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.rgba(0x7A1414, alpha)

        // Irregular blob using seeded offsets.
        val points = 8
        for (i in 0 until points) {
            val frac = i.toFloat() / points
            // sin(i * 13f) sets each lobe's distance between 0.2×size and 0.8×size, the same on
            // every call.
            val rr = size * 0.5f + sin(i * 13f) * size * 0.3f
            val px = x + cos(frac * 2f * PI.toFloat()) * rr
            val py = y + sin(frac * 2f * PI.toFloat()) * rr
            canvas.drawCircle(px, py, size * 0.15f + seededHash(px, py, i) * (size * 0.05f), paint)
        }

        // Center dab.
        paint.color = SpritePalette.rgba(0xA81E1E, alpha)
        canvas.drawCircle(x, y, size * 0.4f, paint)
    }

    // Deterministic pseudo-random from coordinate + index.
    private fun seededHash(x: Float, y: Float, idx: Int): Float {
        // Masking with 0x7FFFFFFF clears the sign bit, so h % 1000 lies in 0..999 and the result
        // in [0, 0.999].
        val h = ((x.toInt() * 73856093 xor y.toInt() * 19349663 xor idx * 83492791) and 0x7FFFFFFF)
        return (h % 1000) / 1000f
    }
}
