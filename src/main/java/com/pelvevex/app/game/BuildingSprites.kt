package com.pelvevex.app.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.pelvevex.app.api.model.Building
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * Draws every owned building on the base canvas as a simple vector sprite,
 * chosen by the building code. Unknown codes get a generic neutral fallback.
 *
 * The shapes are deliberately simple (filled rects, triangles, circles)
 * and reuse shared Paint / Path / RectF buffers, so no per-frame allocation.
 *
 * Animated details (low-HP pulse, construction ghost) plus the level badge
 * and HP bar are handled by the [drawSprite] entry point.
 */
object BuildingSprites {

    /**
     * These two buffers and the Paint are shared by every draw call, so drawing must stay on one
     * thread. Each shape also sets the style and colour again before it draws.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pathBuf = Path()
    private val rectBuf = RectF()

    // Accent palette.
    private val COLOR_BLOOD  = Color.parseColor("#A81E1E")
    private val COLOR_TOXIC  = Color.parseColor("#6BBF3A")
    private val COLOR_NEON   = Color.parseColor("#F2C94C")
    private val COLOR_METAL  = Color.parseColor("#B0B0B5")
    private val COLOR_STONE  = Color.parseColor("#7A7A7F")
    private val COLOR_STEEL  = Color.parseColor("#5A5A5F")

    /**
     * Master entry point. Called once per building per frame.
     *
     * @param canvas   target canvas
     * @param building the DTO (reads grid_w/h, level, hp, hp_max, code, construction state)
     * @param cx       world-space centre-bottom (the "feet" of the building)
     * @param cy       world-space centre-bottom
     * @param tileSize world-space pixels per tile
     * @param timeMs   animation clock for pulsing/construction anims
     */
    fun drawSprite(
        canvas: Canvas,
        building: Building,
        cx: Float,
        cy: Float,
        tileSize: Float,
        timeMs: Long,
        lightingTint: Int = Color.WHITE,
        shadowTint: Int = Color.parseColor("#0E0E10"),
    ) {
        // The longer side of the footprint sets the sprite size. For example, a 2×3 building with
        // 32-px tiles gives 3 × 32 × 0.9 = 86.4.
        val sz       = max(building.grid_w, building.grid_h) * tileSize * 0.9f
        // A non-positive hp_max counts as full health. This avoids dividing by zero and hides both
        // the pulse and the HP bar.
        val hpFrac   = if (building.hp_max > 0) building.hp.toFloat() / building.hp_max else 1f
        // A fraction of zero or below is left out, so a destroyed building does not pulse.
        val lowHp    = hpFrac < 0.3f && hpFrac > 0f

        // Under-construction → ghost + scaffold.
        if (building.isConstructing) {
            // This returns early, so a building under construction never gets a level badge or an
            // HP bar.
            drawConstruction(canvas, cx, cy, sz, timeMs, lightingTint)
            return
        }

        // HP below 30% (but not destroyed) → body alpha pulses.
        val saveCount = if (lowHp) {
            // One pulse lasts 250 ms. At 62.5 ms the pulse is 1.0 (alpha 255), and at 187.5 ms it
            // is 0.6 (alpha 153).
            val phase = (timeMs % 250L) / 250f * PI.toFloat() * 2f
            val pulse = (0.8f + 0.2f * sin(phase)).coerceIn(0.6f, 1f)
            // The returned save count is kept so the matching restore can undo the layer. The
            // value -1 means no layer was opened.
            canvas.saveLayerAlpha(cx - sz, cy - sz * 1.6f, cx + sz, cy + 4f, (255 * pulse).toInt())
        } else -1

        // Base shape by building code.
        when (building.code) {
            "hq" -> drawHQ(canvas, cx, cy, sz, level = building.level, lightingTint, shadowTint)
            "farm", "ferme"          -> drawFarm(canvas, cx, cy, sz, lightingTint, shadowTint)
            "wall", "stone_wall", "mur_pierre" -> drawWall(canvas, cx, cy, sz, lightingTint, shadowTint)
            "tourelle_mg", "mg_turret" -> drawTurret(canvas, cx, cy, sz, timeMs, lightingTint, shadowTint)
            "metal_mine",  "mine_metal"  -> drawMine(canvas, cx, cy, sz, COLOR_METAL, lightingTint, shadowTint)
            "stone_quarry", "carriere"   -> drawMine(canvas, cx, cy, sz, COLOR_STONE, lightingTint, shadowTint)
            "lumber_mill", "scierie" -> drawLumberMill(canvas, cx, cy, sz, lightingTint, shadowTint)
            else         -> drawGeneric(canvas, cx, cy, sz, lightingTint, shadowTint)
        }

        // The layer is restored before the badge and the bar, so those stay fully opaque while the
        // body pulses.
        if (saveCount >= 0) canvas.restoreToCount(saveCount)

        // Level glyph (top-right).
        if (building.level > 1) {
            drawLevelBadge(canvas, cx + sz * 0.35f, cy - sz * 0.9f, building.level)
        }

        // HP bar above the sprite when damaged.
        if (hpFrac < 0.99f) {
            // The bar shows from a fraction of 0.99 down. Full health, and anything above it,
            // draws no bar.
            drawHpBar(canvas, cx, cy - sz * 1.0f, sz * 0.7f, hpFrac)
        }
    }

    // ── Per-building shapes ──────────────────────────────────────────────

    private fun drawHQ(canvas: Canvas, cx: Float, by: Float, size: Float, level: Int, tint: Int, shadow: Int) {
        // Stone base + red roof banner + door.
        val w = size * 0.55f
        val top = by - w * 1.6f
        rectBuf.set(cx - w, by - w * 1.1f, cx + w, by - 2.0f) // stone wall
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF2A2A2D.toInt(), tint, shadow)
        canvas.drawRect(rectBuf, paint)
        // Banner
        pathBuf.rewind()
        pathBuf.moveTo(cx - w * 1.05f, by - w * 1.1f)
        pathBuf.lineTo(cx, top)
        pathBuf.lineTo(cx + w * 1.05f, by - w * 1.1f)
        pathBuf.close()
        paint.color = tinted(COLOR_BLOOD, tint, shadow, lightWeight = 0.25f)
        canvas.drawPath(pathBuf, paint)
        // Door
        rectBuf.set(cx - w * 0.18f, by - w * 0.55f, cx + w * 0.18f, by - 2.0f)
        // The door uses the raw shadow colour with no lighting, so it always reads as the darkest
        // part.
        paint.color = shadow
        canvas.drawRect(rectBuf, paint)
    }

    private fun drawLumberMill(canvas: Canvas, cx: Float, by: Float, size: Float, tint: Int, shadow: Int) {
        val w = size * 0.45f
        rectBuf.set(cx - w, by - w * 1.2f, cx + w, by - 2.0f)
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF5C3A1A.toInt(), tint, shadow)
        canvas.drawRect(rectBuf, paint)
        // Saw blade circle
        paint.color = tinted(COLOR_STEEL, tint, shadow)
        canvas.drawCircle(cx, by - w * 0.6f, w * 0.35f, paint)
    }

    private fun drawMine(canvas: Canvas, cx: Float, by: Float, size: Float, accent: Int, tint: Int, shadow: Int) {
        // Mine entrance — dark arch + central column + glowing accent.
        val w = size * 0.5f
        pathBuf.rewind()
        pathBuf.moveTo(cx - w, by - 2.0f)
        pathBuf.lineTo(cx - w * 0.5f, by - w * 1.1f)
        pathBuf.lineTo(cx + w * 0.5f, by - w * 1.1f)
        pathBuf.lineTo(cx + w, by - 2.0f)
        pathBuf.close()
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF3A3A3F.toInt(), tint, shadow)
        canvas.drawPath(pathBuf, paint)
        // dark inner
        rectBuf.set(cx - w * 0.3f, by - w * 0.6f, cx + w * 0.3f, by - 2.0f)
        paint.color = shadow
        canvas.drawRect(rectBuf, paint)
        // accent glow at the entrance
        paint.color = tinted(accent, tint, shadow)
        canvas.drawCircle(cx, by - w * 0.15f, w * 0.12f, paint)
    }

    private fun drawFarm(canvas: Canvas, cx: Float, by: Float, size: Float, tint: Int, shadow: Int) {
        val w = size * 0.5f
        rectBuf.set(cx - w, by - w * 0.4f, cx + w, by - 2.0f)
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF3A2A1A.toInt(), tint, shadow)
        canvas.drawRect(rectBuf, paint)
        // Cloches en verre (greenhouse) — small domes
        paint.color = tinted(COLOR_TOXIC, tint, shadow, lightWeight = 0.2f)
        for (i in 0 until 4) {
            // Four domes are spaced w × 0.45 apart, with centres from cx − 0.7w to cx + 0.65w.
            canvas.drawCircle(cx - w * 0.7f + i * (w * 0.45f), by - w * 0.2f, w * 0.08f, paint)
        }
    }

    private fun drawWall(canvas: Canvas, cx: Float, by: Float, size: Float, tint: Int, shadow: Int) {
        val w = size * 0.45f
        rectBuf.set(cx - w, by - w * 0.8f, cx + w, by - 2.0f)
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF5A5A5F.toInt(), tint, shadow)
        canvas.drawRect(rectBuf, paint)
        // Stone bands
        paint.color = tinted(0xFF2A2A2D.toInt(), tint, shadow)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        canvas.drawLine(cx - w, by - w * 0.4f, cx + w, by - w * 0.4f, paint)
        canvas.drawLine(cx, by - w * 0.8f, cx, by - w * 0.4f, paint)
        canvas.drawLine(cx - w * 0.5f, by - w * 0.4f, cx - w * 0.5f, by - 2.0f, paint)
        canvas.drawLine(cx + w * 0.5f, by - w * 0.4f, cx + w * 0.5f, by - 2.0f, paint)
    }

    private fun drawTurret(canvas: Canvas, cx: Float, by: Float, size: Float, timeMs: Long, tint: Int, shadow: Int) {
        val r = size * 0.4f
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF2A2A2D.toInt(), tint, shadow)
        canvas.drawCircle(cx, by - r * 0.3f, r * 0.7f, paint)
        // Rotating barrel
        val barrelAngle = (timeMs / 30f) % 360f
        // The save/restore pair keeps the rotation from affecting the muzzle glow and any later
        // sprites.
        canvas.save()
        canvas.rotate(barrelAngle, cx, by - r * 0.3f)
        rectBuf.set(cx - r * 0.08f, by - r * 1.2f, cx + r * 0.08f, by - r * 0.3f)
        paint.color = tinted(COLOR_STEEL, tint, shadow)
        canvas.drawRect(rectBuf, paint)
        canvas.restore()
        // Muzzle glow
        paint.color = blend(COLOR_BLOOD, tint, 0.1f)
        canvas.drawCircle(cx, by - r * 0.3f, r * 0.15f, paint)
    }

    private fun drawGeneric(canvas: Canvas, cx: Float, by: Float, size: Float, tint: Int, shadow: Int) {
        val w = size * 0.45f
        rectBuf.set(cx - w, by - w * 1.0f, cx + w, by - 2.0f)
        paint.style = Paint.Style.FILL
        paint.color = tinted(0xFF3A3A3F.toInt(), tint, shadow)
        canvas.drawRect(rectBuf, paint)
        paint.color = tinted(COLOR_NEON, tint, shadow, lightWeight = 0.15f)
        paint.textSize = w * 0.4f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("?", cx, by - w * 0.5f, paint)
        // The alignment is reset because the shared Paint is used again by other text draws.
        paint.textAlign = Paint.Align.LEFT
    }

    // ── Construction state ──────────────────────────────────────────────

    private fun drawConstruction(canvas: Canvas, cx: Float, by: Float, size: Float, timeMs: Long, tint: Int) {
        val w = size * 0.45f
        // The pulse swings between 0.2 and 0.8, with a period of about 1.57 s (2π × 250 ms). That
        // gives a ghost alpha of about 40 to 160.
        val pulse = 0.5f + 0.3f * sin(timeMs / 250.0).toFloat()
        // Translucent pulsing ghost
        rectBuf.set(cx - w, by - w * 0.8f, cx + w, by - 2.0f)
        paint.style = Paint.Style.FILL
        paint.color = blend(Color.argb(200, 0xE5, 0xC5, 0x47), tint, 0.2f)
        // The alpha is scaled after blending, so the pulse also applies to the alpha that came
        // from the tint.
        paint.color = Color.argb(
            (Color.alpha(paint.color) * pulse).toInt(),
            Color.red(paint.color), Color.green(paint.color), Color.blue(paint.color),
        )
        canvas.drawRect(rectBuf, paint)
        // Scaffolding stripes
        paint.color = Color.argb(180, 0x0E, 0x0E, 0x10)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        var x = cx - w
        // Stripes start every w × 0.25, about eight in all. Each one leans right by w × 0.5, so
        // the last ones reach past the ghost's right edge.
        while (x < cx + w) {
            canvas.drawLine(x, by - 2.0f, x + w * 0.5f, by - w * 0.8f, paint)
            x += w * 0.25f
        }
    }

    // ── Level glyph & HP bar ─────────────────────────────────────────────

    private fun drawLevelBadge(canvas: Canvas, x: Float, y: Float, level: Int) {
        // Tiny circle + level number.
        paint.style = Paint.Style.FILL
        paint.color = COLOR_NEON
        // The badge has a fixed 9-px radius and 11-px text, so it does not scale with tileSize.
        canvas.drawCircle(x, y, 9f, paint)
        paint.color = 0xFF0E0E10.toInt()
        paint.textSize = 11f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("$level", x, y + 4f, paint)
        paint.textAlign = Paint.Align.LEFT
    }

    private fun drawHpBar(canvas: Canvas, cx: Float, y: Float, width: Float, ratio: Float) {
        rectBuf.set(cx - width / 2, y, cx + width / 2, y + 4f)
        paint.style = Paint.Style.FILL
        paint.color = 0xFF0E0E10.toInt()
        canvas.drawRect(rectBuf, paint)
        rectBuf.set(cx - width / 2, y, cx - width / 2 + width * ratio, y + 4f)
        // The fill is green above 60%, yellow above 30%, and red below that.
        paint.color = when {
            ratio > 0.6f -> COLOR_TOXIC
            ratio > 0.3f -> COLOR_NEON
            else         -> COLOR_BLOOD
        }
        canvas.drawRect(rectBuf, paint)
    }

    // ── Lighting helpers ────────────────────────────────────────────────

    private fun tinted(base: Int, tint: Int, shadow: Int, lightWeight: Float = 0.3f, shadowWeight: Float = 0.1f): Int {
        // The colour moves 30% toward the light tint, then 10% toward the shadow. For example, a
        // channel at 0 with light 255 and shadow 0 becomes 76, then 68.
        var out = blend(base, tint, lightWeight)
        out = blend(out, shadow, shadowWeight)
        return out
    }

    private fun blend(a: Int, b: Int, t: Float): Int {
        // t is clamped so that weights outside 0..1 cannot overshoot either colour.
        val tt = t.coerceIn(0f, 1f)
        val ra = Color.red(a);   val ga = Color.green(a);   val ba = Color.blue(a);   val aa = Color.alpha(a)
        val rb = Color.red(b);   val gb = Color.green(b);   val bb = Color.blue(b);   val ab = Color.alpha(b)
        // Each channel, alpha included, is interpolated and then truncated. For example, 0 to 255
        // at 0.3 gives 76.
        return Color.argb(
            (aa + (ab - aa) * tt).toInt(),
            (ra + (rb - ra) * tt).toInt(),
            (ga + (gb - ga) * tt).toInt(),
            (ba + (bb - ba) * tt).toInt(),
        )
    }
}
