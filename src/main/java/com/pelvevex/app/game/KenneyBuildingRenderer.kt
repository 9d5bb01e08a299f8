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
import com.pelvevex.app.api.model.Building

import kotlin.math.sin

/**
 * Dessine les bâtiments à partir des sprites drawable/bld_* avec :
 * - Ombre elliptique au sol
 * - Teinte de lumière (LightingColorFilter)
 * - Overlays de construction/dégâts
 * - Pastilles de niveau
 */
class KenneyBuildingRenderer(private val context: Context) {

    /** Cache code de bâtiment → Bitmap source. */
    private val cache = HashMap<String, Bitmap>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        isDither = true
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(80, 0, 0, 0)
    }
    private val constructPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 242, 201, 76)
    }
    private val damagePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 168, 30, 30)
    }

    /** Ressource drawable pour un code de bâtiment (codes anglais et français acceptés). */
    private fun resForType(type: String): Int = when (type) {
        "hq" -> R.drawable.bld_hq
        "farm", "ferme" -> R.drawable.bld_ferme
        "quarry", "carriere" -> R.drawable.bld_carriere
        "mine_metal", "mine" -> R.drawable.bld_mine
        "sawmill", "scierie" -> R.drawable.bld_scierie
        "wall", "mur_pierre" -> R.drawable.bld_mur
        "mg_turret" -> R.drawable.bld_turret
        else -> R.drawable.bld_ferme
    }

    /** Fraction de la hauteur du sprite placée au-dessus du point d'ancrage au sol. */
    private fun anchorForType(type: String): Float = when (type) {
        "hq" -> 0.85f
        "mine_metal", "mine", "mg_turret" -> 0.92f
        "sawmill", "scierie" -> 0.95f
        else -> 1.0f
    }

    /** Facteur appliqué à la largeur au sol pour dimensionner le sprite. */
    private fun footprintScale(type: String): Float = when (type) {
        "quarry", "carriere" -> 0.9f
        "farm", "ferme" -> 0.85f
        "wall", "mur_pierre" -> 0.92f
        else -> 1.05f
    }

    /**
     * Unknown codes fall back to the farm drawable but are cached under their own key, so every
     * code gets its own decoded bitmap, even codes that share a drawable.
     */
    private fun bitmapFor(type: String): Bitmap? =
        cache.getOrPut(type) { BitmapFactory.decodeResource(context.resources, resForType(type)) }

    /**
     * Dessine le bâtiment ancré au sol en ({@code cx}, {@code cy}) en coordonnées écran.
     */
    fun draw(
        canvas: Canvas,
        building: Building,
        cx: Float,
        cy: Float,
        tilePx: Float,
        timeMs: Long,
        lightingTint: Int,
        shadowTint: Int
    ) {
        val bmp = bitmapFor(building.code) ?: return
        // Sprite width follows the ground footprint. For example, grid_w 2, tilePx 64 and a farm
        // (0.85) with a 256 px bitmap give scale 0.425 and w = 108.8.
        val scale = building.grid_w * tilePx * footprintScale(building.code) / bmp.width
        val w = bmp.width * scale
        val h = bmp.height * scale
        val anchor = anchorForType(building.code)
        val left = cx - w / 2f
        // With anchor 1.0 the sprite bottom sits on cy. With 0.85, the lower 15% of the sprite
        // hangs below the ground point.
        val top = cy - anchor * h

        // Ombre elliptique au sol
        val shadowH = 0.18f * w
        val shadowHalfW = 0.42f * w
        // The ellipse extends 0.4·shadowH above cy and 0.6·shadowH below, so it sits mostly in
        // front of the base.
        canvas.drawOval(cx - shadowHalfW, cy - 0.4f * shadowH, cx + shadowHalfW, cy + shadowH * 0.6f, shadowPaint)

        // Sprite teinté par la lumière ambiante
        paint.colorFilter = LightingColorFilter(lightingTint, 0)
        // Scale is applied before the translation, so left and top stay in screen pixels.
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate(left, top)
        }
        canvas.drawBitmap(bmp, matrix, paint)
        // The paint is shared between draws, so the filter is cleared to keep it from tinting
        // later bitmaps.
        paint.colorFilter = null

        // Overlay de construction pulsant sur la partie basse
        if (building.isConstructing) {
            // Alpha swings between 50 and 170 over a period of about 1257 ms (2π·200).
            constructPaint.alpha = (110 + 60 * sin(timeMs / 200.0)).toInt().coerceIn(0, 255)
            // Covers the lower 70% of the sprite.
            canvas.drawRect(left, top + h * 0.3f, left + w, top + h, constructPaint)
        }

        // Overlay de dégâts sous 50 % de PV, clignotant sous 30 %
        if (building.hp_max > 0 && building.hp.toFloat() / building.hp_max < 0.5f && !building.isConstructing) {
            val ratio = building.hp.toFloat() / building.hp_max
            val flicker = if (ratio < 0.3f) ((sin(timeMs / 100.0) + 1f) * 0.5f * 60f).toInt() else 0
            // At ratio 0.4, alpha is 84. At ratio 0 with a full flicker of 60, alpha is 200, which
            // is still under the 220 cap.
            damagePaint.alpha = (140f - ratio * 140f + flicker).toInt().coerceIn(0, 220)
            canvas.drawRect(left, top, left + w, top + h, damagePaint)
        }

        // Pastilles de niveau (5 au maximum) en haut à droite
        if (building.level > 1) {
            val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(255, 242, 201, 76)
            }
            val r = 0.05f * w
            val count = building.level.coerceAtMost(5)
            for (i in 0 until count) {
                val inset = 1.5f * r
                // Dots run right to left with a 1.4·r step, which is shorter than the 2·r
                // diameter, so neighbouring dots overlap.
                canvas.drawCircle(left + w - inset - i * r * 1.4f, inset + top, r, levelPaint)
            }
        }
    }

    /** Libère le cache de bitmaps. */
    fun release() {
        // Recycled bitmaps can no longer be drawn. Clearing the cache forces the next draw to
        // decode them again.
        cache.values.forEach { it.recycle() }
        cache.clear()
    }
}
