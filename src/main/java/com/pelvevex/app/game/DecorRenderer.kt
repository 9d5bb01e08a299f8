/*
 * Places grid decorations from a seed and draws them with depth ordering and a lighting tint.
 * ensureGenerated fills the shared instance list, and draw renders that list, so draw shows
 * nothing until a generation has run. Draw decodes each type's bitmap on first use and keeps it
 * for later frames. The caller supplies the grid-to-screen mapping. release recycles the cached
 * bitmaps and empties the list, so the next ensureGenerated rebuilds it even for the same seed.
 */
package com.pelvevex.app.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import com.pelvevex.app.R

/**
 * Rend les décors 2D posés sur le terrain iso.
 * Charge les bitmaps à la demande (cache mémoire) et les place selon la case grille.
 */
class DecorRenderer(private val context: Context) {

    /**
     * scale is a fraction of the tile width. yOffset sets how far down the sprite its anchor point
     * lies.
     */
    enum class DecorType(val resId: Int, val scale: Float, val yOffset: Float) {
        GRAVE_CROSS(R.drawable.decor_grave_cross, 0.55f, 0.85f),
        GRAVE_DECO(R.drawable.decor_grave_deco, 0.50f, 0.85f),
        GRAVE_ROUND(R.drawable.decor_grave_round, 0.45f, 0.85f),
        PUMPKIN(R.drawable.decor_pumpkin, 0.30f, 0.92f),
        PUMPKIN_CARVED(R.drawable.decor_pumpkin_carved, 0.30f, 0.92f),
        PINE_DEAD(R.drawable.decor_pine_fall, 0.85f, 0.95f),
        PINE_CROOKED(R.drawable.decor_pine_crooked, 0.85f, 0.95f),
        LIGHTPOST(R.drawable.decor_lightpost, 0.75f, 0.95f),
        FIRE_BASKET(R.drawable.decor_fire_basket, 0.55f, 0.92f),
        FENCE(R.drawable.decor_fence, 0.45f, 0.85f),
        COFFIN(R.drawable.decor_coffin, 0.50f, 0.85f),
    }

    data class DecorInstance(
        val gx: Int,
        val gy: Int,
        val type: DecorType,
        val rotation: Float,
        val flipH: Boolean,
    )

    /**
     * Holds one decoded bitmap per type, which stays alive until release.
     */
    private val cache = HashMap<DecorType, Bitmap>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        isDither = true
    }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(70, 0, 0, 0)
    }

    private var instances: List<DecorInstance> = emptyList()
    /**
     * The -1 start value never blocks the first run, because the instance list is still empty at
     * that point.
     */
    private var lastSeed: Long = -1

    /**
     * (Ré)initialise les décors depuis un seed déterministe.
     * Les décors évitent la zone centrale et les cases occupées.
     */
    fun ensureGenerated(
        gridSize: Int,
        occupied: Set<Long>,
        seed: Long,
        density: Float = 0.12f,
    ) {
        // Only a new seed or an empty list causes regeneration. Changing gridSize, occupied or
        // density alone keeps the old layout.
        if (lastSeed == seed && instances.isNotEmpty()) return
        lastSeed = seed
        val rand = kotlin.random.Random(seed)
        val list = ArrayList<DecorInstance>(64)
        // For example, gridSize 20 at density 0.12 targets 48 decorations, with at most 192 random
        // draws.
        val target = (gridSize * gridSize * density).toInt()
        var attempts = 0
        while (list.size < target && attempts < target * 4) {
            attempts++
            val gx = rand.nextInt(gridSize)
            val gy = rand.nextInt(gridSize)
            // Packs gx into the high 32 bits and gy into the low 32 bits, so (3, 5) becomes 3·2³²
            // + 5. The keys in occupied must use the same packing.
            val key = (gx.toLong() shl 32) or gy.toLong()
            if (key in occupied) continue
            // Évite le centre de map (distance de Manhattan < 3 autour de gridSize/2)
            val cx = gridSize / 2
            val cy = gridSize / 2
            // Skips the 13 cells whose Manhattan distance from the centre is 0, 1 or 2.
            if (kotlin.math.abs(gx - cx) + kotlin.math.abs(gy - cy) < 3) continue
            if (list.any { it.gx == gx && it.gy == gy }) continue
            // Type préféré : lampadaires/clôtures en bordure, sinon mix
            val type = if (gx < 2 || gx > gridSize - 3 || gy < 2 || gy > gridSize - 3) {
                if (rand.nextFloat() < 0.6f) {
                    listOf(DecorType.LIGHTPOST, DecorType.FENCE, DecorType.PINE_DEAD, DecorType.PINE_CROOKED, DecorType.FIRE_BASKET)
                        .random(rand)
                } else DecorType.entries.random(rand)
            } else DecorType.entries.random(rand)
            list.add(
                DecorInstance(
                    gx = gx,
                    gy = gy,
                    type = type,
                    rotation = (rand.nextInt(4) - 2) * 5f,   // -10..+5°
                    flipH = rand.nextBoolean(),
                )
            )
        }
        instances = list
    }

    private fun bitmapFor(type: DecorType): Bitmap {
        return cache.getOrPut(type) {
            BitmapFactory.decodeResource(context.resources, type.resId)
        }
    }

    /**
     * Dessine tous les décors triés par gx + gy pour l'ordre painter.
     * Convertit grille -> écran via la fonction fournie.
     */
    fun draw(
        canvas: Canvas,
        zoom: Float,
        lightingTint: Int,
        gridToScreen: (gx: Float, gy: Float) -> Pair<Float, Float>,
    ) {
        // A larger gx + gy is drawn later, so nearer decorations cover farther ones. The sort is
        // stable, so ties keep their generation order.
        val sorted = instances.sortedBy { it.gx + it.gy }
        // Applique la teinte jour/nuit via un LightingColorFilter (mult=darken, add=brighten)
        paint.colorFilter = LightingColorFilter(lightingTint, 0)
        for (inst in sorted) {
            val (sx, sy) = gridToScreen(inst.gx + 0.5f, inst.gy + 0.5f)
            val bmp = bitmapFor(inst.type)
            // Largeur cible : 64 px × zoom × échelle du type
            val scale = IsometricRenderer.TILE_W * zoom * inst.type.scale / bmp.width
            val w = bmp.width * scale
            val h = bmp.height * scale
            // Ombre portée
            canvas.drawOval(
                sx - w * 0.35f, sy + h * inst.type.yOffset * 0.5f - w * 0.08f,
                sx + w * 0.35f, sy + h * inst.type.yOffset * 0.5f + w * 0.08f,
                shadowPaint,
            )
            canvas.save()
            // Moving to the anchor first makes the rotation and the mirror pivot around the
            // sprite's base.
            canvas.translate(sx, sy + h * inst.type.yOffset * 0.5f)
            if (inst.rotation != 0f) canvas.rotate(inst.rotation)
            if (inst.flipH) canvas.scale(-1f, 1f)
            // Centres the sprite horizontally and lifts it by h·yOffset, so that point of the
            // sprite lands on the anchor.
            canvas.translate(-w / 2f, -h * inst.type.yOffset)
            val matrix = android.graphics.Matrix().apply {
                postScale(scale, scale)
            }
            canvas.drawBitmap(bmp, matrix, paint)
            canvas.restore()
        }
        // Clears the tint so the paint does not keep it after the draw.
        paint.colorFilter = null
    }

    fun release() {
        cache.values.forEach { it.recycle() }
        cache.clear()
        instances = emptyList()
    }
}
