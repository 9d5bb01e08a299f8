/*
 * Keeps a crowd of decorative walkers on a square grid. ensurePopulation adds or trims them,
 * update walks each one to a nearby target or lets it idle, and draw paints them back to front
 * with a shadow, bob and tint. Sprites load on the first draw; release recycles them and empties
 * the crowd.
 */
package com.pelvevex.app.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import com.pelvevex.app.R
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.random.Random

/**
 * sfeerburgers die over het grid lopen.
 * 3 varianten: keeper, vampire, ghost.
 */
class AmbientCitizens(private val context: Context) {

    /**
     * Positions are in grid units, and a walker counts as arrived within 0.2 of its target.
     */
    private data class Citizen(
        var gx: Float, var gy: Float,
        var targetGx: Float, var targetGy: Float,
        var idleMs: Long,
        val phase: Float,
        val speed: Float,
        val variant: Int  // 0 keeper, 1 vampire, 2 ghost
    )

    private var keeperBmp: Bitmap? = null
    private var vampireBmp: Bitmap? = null
    private var ghostBmp: Bitmap? = null

    private val citizens = mutableListOf<Citizen>()
    private val rng = Random
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        isDither = true
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(80, 0, 0, 0)
    }

    /**
     * The keeper bitmap serves as the loaded flag, and a decode that throws leaves its variant
     * null so draw skips it.
     */
    private fun loadSprites() {
        if (keeperBmp != null) return
        keeperBmp = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.sprite_citizen_keeper)
        }.getOrNull()
        vampireBmp = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.sprite_vampire)
        }.getOrNull()
        ghostBmp = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.sprite_ghost)
        }.getOrNull()
    }

    /**
     * spawnOne picks variant from nextInt(3), so only 0 to 2 occur.
     */
    private fun bitmapFor(variant: Int): Bitmap? = when (variant % 3) {
        0 -> keeperBmp
        1 -> vampireBmp
        2 -> ghostBmp
        else -> keeperBmp
    }

    /**
     * Vult aan of snoeit tot precies targetCount citizens.
     */
    fun ensurePopulation(targetCount: Int, gridSize: Int) {
        // Shrinking drops the newest walkers from the end; for example, target 5 with 8 present
        // removes the last three.
        while (citizens.size < targetCount) {
            spawnOne(gridSize)
        }
        while (citizens.size > targetCount) {
            citizens.removeAt(citizens.size - 1)
        }
    }

    fun clear() { citizens.clear() }

    /**
     * The target equals the position, so a walker starts idle, and its random idleMs staggers when
     * each one first sets off.
     */
    private fun spawnOne(gridSize: Int) {
        // Willekeurige plek op het grid, target = huidige positie
        val gx = rng.nextFloat() * gridSize
        val gy = rng.nextFloat() * gridSize
        citizens.add(
            Citizen(
                gx = gx, gy = gy,
                targetGx = gx, targetGy = gy,
                idleMs = rng.nextLong(2000L),
                phase = rng.nextFloat() * 6.28f,
                speed = 0.1f + rng.nextFloat() * 0.1f,  // 0.1-0.2 tiles/sec
                variant = rng.nextInt(3)
            )
        )
    }

    /**
     * Update posities. Citizens idlen een tijdje, en pakken dan een nieuwe
     * target rondom de huidige positie zodat ze 'wandelen'.
     */
    fun update(deltaMs: Long, gridSize: Int) {
        val deltaSec = deltaMs / 1000f
        for (c in citizens) {
            // Korte idle, dan lopen
            val dx = c.targetGx - c.gx
            val dy = c.targetGy - c.gy
            val distToTarget = hypot(dx, dy)
            if (distToTarget < 0.2f) {
                c.idleMs += deltaMs
                // The threshold is redrawn every frame, anywhere from 1500 to 3999 ms, so idle
                // lengths vary.
                if (c.idleMs > 1500L + rng.nextLong(2500L)) {
                    // pak nieuwe target dichtbij
                    c.idleMs = 0L
                    // The offset is up to 2 tiles per axis, clamped half a tile inside the grid;
                    // gx 0.3 with offset -1.5 gives -1.2, then 0.5.
                    c.targetGx = (c.gx + (rng.nextFloat() - 0.5f) * 4f).coerceIn(0.5f, gridSize - 0.5f)
                    c.targetGy = (c.gy + (rng.nextFloat() - 0.5f) * 4f).coerceIn(0.5f, gridSize - 0.5f)
                }
            } else {
                // The walker moves along the unit direction, so at speed 0.15 and 16 ms it covers
                // 0.0024 tiles.
                c.gx += (dx / distToTarget) * c.speed * deltaSec
                c.gy += (dy / distToTarget) * c.speed * deltaSec
            }
        }
    }

    fun draw(
        canvas: Canvas,
        time: Long,
        zoom: Float,
        lightingTint: Int,
        gridToScreen: (gx: Float, gy: Float) -> Pair<Float, Float>
    ) {
        loadSprites()
        // Lower gx+gy is drawn first, so walkers with a higher sum paint over them.
        val sorted = citizens.sortedBy { it.gx + it.gy }
        // The tint multiplies each channel, and it is reset after the loop so the shared paint
        // stays untinted.
        paint.colorFilter = android.graphics.LightingColorFilter(lightingTint, 0)
        for (c in sorted) {
            val bmp = bitmapFor(c.variant) ?: continue
            val (sx, sy) = gridToScreen(c.gx, c.gy)
            // citizen schaal: 30px bij zoom 1, gescaled met zoom
            val targetPx = 30f * zoom
            // The width is fixed at 30px times zoom and the aspect ratio is kept; a 60×90 bitmap
            // at zoom 2 gives w 60, h 90.
            val scale = targetPx / bmp.width
            val w = bmp.width * scale
            val h = bmp.height * scale

            // is citizen 'iets aan het doen' / wandelen?
            val isWalking = hypot(c.targetGx - c.gx, c.targetGy - c.gy) > 0.2f
            // The amplitude is 4% of targetPx (1.2px at zoom 1), and phase desyncs the walkers.
            val bob = if (isWalking) {
                val t = (time / 1000f) * 5f + c.phase
                sin(t * 2f) * targetPx * 0.04f
            } else 0f

            // flip-op-x bij richting: als target links van ons staat, mirror
            val mirror = c.targetGx < c.gx
            val cx = sx
            val foot = sy

            // schaduw
            canvas.drawOval(
                cx - w * 0.3f, foot - w * 0.05f,
                cx + w * 0.3f, foot + w * 0.08f,
                shadowPaint
            )

            // The order matters: move to the foot point, mirror around it, then center the sprite
            // with its point 92% down on the foot.
            canvas.save()
            canvas.translate(cx, foot + bob)
            if (mirror) canvas.scale(-1f, 1f)
            canvas.translate(-w / 2f, -h * 0.92f)
            val matrix = Matrix().apply { postScale(scale, scale) }
            canvas.drawBitmap(bmp, matrix, paint)
            canvas.restore()
        }
        paint.colorFilter = null
    }

    fun release() {
        keeperBmp?.recycle(); keeperBmp = null
        vampireBmp?.recycle(); vampireBmp = null
        ghostBmp?.recycle(); ghostBmp = null
        citizens.clear()
    }
}
