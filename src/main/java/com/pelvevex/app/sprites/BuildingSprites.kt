/*
 * Draws building sprites onto an Android Canvas in two layers: a static base rendered once into an
 * ARGB bitmap and kept in an LRU cache, and animated overlays redrawn on each call from the time
 * value. draw() picks the base and overlay routines by the code string and places the cached
 * bitmap so its lower square is centred on (cx, cy). It then draws the overlays in the same
 * 64-unit logical space scaled to the tile, and finally damage smoke, the HP bar, the level badge
 * and the construction ring in pixel coordinates. Each base routine and its overlay recompute the
 * same level-dependent geometry (wall height, tower top, chimney position), so their parts line up
 * only while both formulas stay equal. The caller's Paint is shared and changed by the helpers,
 * which clear a shader or shadow layer once done but leave style, color and stroke width as last
 * set; bitmap rendering uses a Paint of its own.
 */
package com.pelvevex.app.sprites

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.LruCache
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Buildings — 64×64 logical sprite, static base cached as a bitmap with
// animated overlays drawn on top. The look changes as the level increases:
// - HQ: wall height, sandbags, watchtower, chimney, flag, barbed wire
// - mine/quarry/sawmill: ore pile, winch, rails, scaffold, log pile
// - farm: rows of crops grow, chimney, tractor at later levels
// - turret: longer barrel, dual barrel, armor plates, ammo drum
// - wall: higher, barbed wire, torches
object BuildingSprites {

    /**
     * Side of the logical square that bases and overlays draw in, centred on the origin so −32..32
     * spans one tile; both the bitmap renderer and draw() divide a pixel size by it, so a 48 px
     * tile gets scale 0.75.
     */
    private const val SPRITE_LOGICAL = 64f

    /**
     * Identifies one cached base bitmap; as a data class it compares by value, so draws with the
     * same code, level, health bucket, construction flag and pixel size share one bitmap. Keying
     * on a four-step bucket instead of the raw ratio keeps a slowly draining health value from
     * creating a new entry every frame.
     */
    private data class CacheKey(
        val code: String,
        val level: Int,
        val hpBucket: Int,
        val isConstructing: Boolean,
        val sizePx: Int,
    )

    /**
     * LruCache's default sizeOf counts each entry as 1, so this holds at most 64 bitmaps and
     * evicts the least recently used one when another is put.
     */
    private val baseCache = LruCache<CacheKey, Bitmap>(64)

    /**
     * Buckets the ratio into 3 (full or above), 2, 1 or 0, with null treated as full. The tests
     * are strict, so 0.8 gives 2, 0.5 gives 1, and exactly 0.66 or 0.33 fall into the lower
     * bucket; negative ratios give 0.
     */
    private fun hpBucket(hpRatio: Float?): Int {
        val r = hpRatio ?: 1f
        return when {
            r >= 1f -> 3
            r > 0.66f -> 2
            r > 0.33f -> 1
            else -> 0
        }
    }

    /**
     * Empties the base cache; the next draw of each combination renders its bitmap again through
     * renderStaticBase.
     */
    fun clearCache() {
        baseCache.evictAll()
    }

    /**
     * [level] — building level; values below 1 are drawn as level 1.
     * [isConstructing] — true if the building is under construction (upgrade/build).
     */
    fun draw(
        canvas: Canvas,
        code: String,
        cx: Float,
        cy: Float,
        size: Float,
        level: Int,
        hpRatio: Float?,
        isConstructing: Boolean,
        time: Long,
        paint: Paint,
    ) {
        // The coerced level feeds the cache key, the overlays and the badge alike, so level 0 and
        // level 1 share one bitmap and one look.
        val lvl = level.coerceAtLeast(1) // display at least "1"
        // A zero or negative size falls back to the logical 64, which makes the overlay scale
        // exactly 1.
        val tile = if (size > 0f) size else SPRITE_LOGICAL

        // Contact shadow
        drawGroundShadow(canvas, paint, cx, cy + tile * 0.32f, tile * 0.46f, tile * 0.14f)

        // The pixel size truncates the float tile, so 47.9 becomes 47, and never drops below 8; a
        // 5 px tile therefore renders and caches an 8 px base.
        val key = CacheKey(code, lvl, hpBucket(hpRatio), isConstructing, tile.toInt().coerceAtLeast(8))
        // On a miss the base is rendered and stored before use; on a hit the bitmap is reused as
        // it is, so anything drawn into a base has to depend only on the key's fields.
        val bitmap = baseCache.get(key) ?: renderStaticBase(code, lvl, key.sizePx, hpRatio).also {
            baseCache.put(key, it)
        }
        // The bitmap is centred using its integer size, while the overlays below scale by the
        // unrounded tile. The base can therefore be up to one pixel smaller than the overlays
        // drawn over it. It is two tiles tall, the upper one holding what rises above the tile.
        val half = key.sizePx.toFloat() / 2f
        // The top-left corner is (cx − half, cy − half − sizePx): for sizePx 64 that is (cx − 32,
        // cy − 96), putting the lower square at cy − 32..cy + 32. drawBitmap applies this paint's
        // alpha, so the color the caller left on it affects the base's opacity; the shadow step
        // above changes only style and shader.
        canvas.drawBitmap(bitmap, cx - half, cy - half - key.sizePx, paint)

        // Animated overlays — dynamic elements on top of static base.
        canvas.save()
        // Overlays draw in the base's logical space: origin at the tile centre, one unit equal to
        // tile / 64 pixels.
        canvas.translate(cx, cy)
        val scale = tile / SPRITE_LOGICAL
        canvas.scale(scale, scale)
        // Unknown codes get no overlay here, while renderStaticBase gives them the generic diamond
        // base.
        when (code) {
            "hq" -> drawHQOverlay(canvas, paint, lvl, time)
            "mine" -> drawMineOverlay(canvas, paint, lvl, time)
            "farm" -> drawFarmOverlay(canvas, paint, lvl, time)
            "sawmill" -> drawSawmillOverlay(canvas, paint, lvl, time)
            "quarry" -> drawQuarryOverlay(canvas, paint, lvl, time)
            "wall" -> drawWallOverlay(canvas, paint, lvl, time)
            "mg_turret" -> drawTurretOverlay(canvas, paint, lvl, time)
        }
        // Restoring drops the translate and scale, so the damage, HP bar, badge and construction
        // steps below work in pixel coordinates around (cx, cy).
        canvas.restore()

        // Damage overlay — smoke when hp < 66%
        if (hpRatio != null && hpRatio < 0.66f) {
            // Called only for ratios under 0.66, the same point at which drawDamageOverlay's
            // severity rises above zero.
            drawDamageOverlay(canvas, paint, cx, cy, tile, hpRatio, time)
        }

        if (hpRatio != null && hpRatio < 1f) {
            // The bar sits 0.58 tile above the centre and spans 0.86 tile; for a 64 px tile that
            // is 37.12 px up and 55.04 px wide. A null ratio, treated as full by the cache, draws
            // no bar.
            HpBar.draw(canvas, paint, cx, cy - tile * 0.58f, tile * 0.86f, hpRatio)
        }

        // Level badge
        if (lvl > 0) {
            // lvl is at least 1 here, so the badge is drawn on every call. Its centre is 0.34 tile
            // right and 0.44 tile up with radius 0.135 tile: a 64 px tile gives an offset of
            // (21.76, −28.16) and a radius of 8.64 px.
            drawLevelBadge(canvas, paint, cx + tile * 0.34f, cy - tile * 0.44f, tile * 0.135f, lvl)
        }

        if (isConstructing) {
            // Drawn last so the disc, ring and gear sit on top of the base and overlays around the
            // centre.
            drawConstructionOverlay(canvas, paint, cx, cy, tile, time)
        }
    }

    // ===================================================================
    // STATIC BASE CACHE — Bitmap-based terrain + structural elements.
    // Static rendering for the building (without animations).
    // ===================================================================

    private fun renderStaticBase(code: String, level: Int, sizePx: Int, hpRatio: Float?): Bitmap {
        // ARGB_8888 keeps the area around the sprite transparent. A 96 px sprite costs 96 × 192 ×
        // 4 = 73,728 bytes.
        val bmp = Bitmap.createBitmap(sizePx, sizePx * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // A Paint made here, so nothing the caller or the overlays left on the shared Paint ends
        // up in cached pixels.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
            isDither = true
        }
        val half = sizePx.toFloat() / 2f
        // The origin moves to the centre of the bitmap's lower square and scales so that logical
        // −32..32 fills its width and −96..32 its height, room for the HQ's tower, mast and
        // flagpole at level 10; for sizePx 48 the scale is 0.75. Anything drawn outside that range
        // is cut off at the bitmap edge.
        canvas.translate(half, half + sizePx)
        val scale = sizePx.toFloat() / SPRITE_LOGICAL
        canvas.scale(scale, scale)
        // Each branch draws into the translated, scaled canvas; unknown codes fall back to the
        // plain diamond of drawGenericBase.
        when (code) {
            "hq" -> drawHQBase(canvas, paint, level)
            "mine" -> drawMineBase(canvas, paint, level)
            "farm" -> drawFarmBase(canvas, paint, level)
            "sawmill" -> drawSawmillBase(canvas, paint, level)
            "quarry" -> drawQuarryBase(canvas, paint, level)
            "wall" -> drawWallBase(canvas, paint, level)
            "mg_turret" -> drawTurretBase(canvas, paint, level)
            else -> drawGenericBase(canvas, paint, level)
        }
        // The caller keeps the returned bitmap and stores it in baseCache under the key it built.
        return bmp
    }

    // === SHARED HELPERS ===

    private fun drawGroundShadow(canvas: Canvas, paint: Paint, cx: Float, cy: Float, rx: Float, ry: Float) {
        paint.style = Paint.Style.FILL
        // The gradient is a circle of radius rx, but the oval is only ry tall; with draw()'s 0.46
        // and 0.14 tile, the top and bottom edges reach about 0.30 of the radius, so they stay
        // darker than the side tips, which fade to transparent.
        paint.shader = RadialGradient(
            cx, cy, rx,
            intArrayOf(0x9E000000.toInt(), 0x52000000, 0x00000000),
            floatArrayOf(0f, 0.65f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint)
        // Clearing the shader matters because the Paint is shared: the next fill would otherwise
        // reuse this gradient.
        paint.shader = null
    }

    // === LEVEL BADGE ===

    private fun drawLevelBadge(canvas: Canvas, paint: Paint, x: Float, y: Float, r: Float, level: Int) {
        // Outer halo glow
        paint.style = Paint.Style.FILL
        // The halo reaches 1.6 r and fades from a translucent tint at the centre to fully
        // transparent at its edge.
        paint.shader = RadialGradient(
            x, y, r * 1.6f,
            intArrayOf(0x59FF5050, 0x00FF5050),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(x, y, r * 1.6f, paint)
        paint.shader = null

        // Red gradient badge
        paint.shader = RadialGradient(
            x - r * 0.35f, y - r * 0.4f, r,
            intArrayOf(0xFFFF5A5A.toInt(), 0xFFC92B2B.toInt(), 0xFF5A0E0E.toInt()),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The gradient's centre is moved 0.35 r left and 0.4 r up, putting the brightest stop
        // off-centre while the circle itself stays centred on (x, y).
        canvas.drawCircle(x, y, r, paint)
        paint.shader = null

        // Dark rim
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF1A0606.toInt()
        paint.strokeWidth = 1.2f
        // The rim is stroked on the same radius as the fill, so half of its 1.2 px width lies
        // outside the badge.
        canvas.drawCircle(x, y, r, paint)

        // Inner highlight arc
        paint.color = 0x73FFFFFF
        paint.strokeWidth = 0.7f
        // The arc's box has radius 0.85 r and is shifted 0.15 r up; sweeping 144° from 198° ends
        // at 342°, centred on 270°, which is straight up in Android's clockwise angle scale.
        canvas.drawArc(RectF(x - r * 0.85f, y - r * 0.85f - r * 0.15f, x + r * 0.85f, y + r * 0.85f - r * 0.15f), 198f, 144f, false, paint)

        // Level number text
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        // Text size is 1.35 r but at least 8 px; r 8.64 gives about 11.66.
        paint.textSize = (r * 1.35f).coerceAtLeast(8f)
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        paint.setShadowLayer(2f, 0f, 0f, 0xD9000000.toInt())
        // Drawing at y plus 0.35 of the text size lowers the baseline so the digits sit roughly
        // centred in the badge.
        canvas.drawText(level.toString(), x, y + paint.textSize * 0.35f, paint)
        // Shadow, bold and alignment go back to none, false and LEFT so later text drawn with the
        // shared Paint is unaffected; LEFT is set whatever alignment the Paint had before.
        paint.clearShadowLayer()
        paint.isFakeBoldText = false
        paint.textAlign = Paint.Align.LEFT
    }

    // === CONSTRUCTION / UPGRADE VISUAL FX ===

    private fun drawConstructionOverlay(canvas: Canvas, paint: Paint, cx: Float, cy: Float, s: Float, time: Long) {
        canvas.save()
        // Construction geometry below is relative to the tile centre and sized in pixels from s,
        // with no logical scaling.
        canvas.translate(cx, cy)

        // Dark disc backdrop — indicates "under construction/upgrade"
        val ringR = s * 0.32f
        // The backdrop radius is 0.32 s, and the gradient darkens toward the rim.
        paint.shader = RadialGradient(
            0f, 0f, ringR,
            intArrayOf(0x730C0804, 0xD90C0804.toInt()),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        paint.style = Paint.Style.FILL
        canvas.drawCircle(0f, 0f, ringR, paint)
        paint.shader = null

        // Rotating arc ring
        paint.style = Paint.Style.STROKE
        paint.color = 0xFFE86A19.toInt()
        // The 2.5 px stroke and 6 px glow are fixed pixel sizes that do not scale with the tile.
        paint.strokeWidth = 2.5f
        paint.setShadowLayer(6f, 0f, 0f, SpritePalette.GLOW_ORANGE)
        val arcR = s * 0.3f
        // time / 250 gives radians, wrapped into 0..2π, so one turn takes 2π × 250 ≈ 1571 time
        // units; the gear reuses the same angle, so ring and gear turn together.
        val angle = (time / 250f % (2f * PI.toFloat())).toDouble()
        val aStart = Math.toDegrees(angle).toFloat()
        // The sweep of 252° leaves a gap of 108°, which is what makes the rotation visible.
        canvas.drawArc(
            RectF(-arcR, -arcR, arcR, arcR),
            aStart, 252f, false, paint,
        )
        paint.clearShadowLayer()

        // Rotating gear icon — a star of teeth with a dark hub
        paint.style = Paint.Style.FILL
        canvas.save()
        // Turns the star by the same angle as the arc's start, around the tile centre.
        canvas.rotate(Math.toDegrees(angle).toFloat())
        paint.color = 0xFFFFB066.toInt()
        val path = Path()
        // Each step adds an outer point at toothOuterR, then an inner point at toothInnerR turned
        // 0.2 rad further, making a 16-point star with eight teeth.
        for (i in 0 until 8) {
            // a steps 45° per tooth.
            val a = 2f * PI.toFloat() * i / 8f
            // The tooth radii are 0.13 s and 0.18 s; for s 64 that is 8.32 and 11.52 px.
            val toothInnerR = s * 0.13f
            val toothOuterR = s * 0.18f
            if (i == 0) {
                path.moveTo(cos(a) * toothOuterR, sin(a) * toothOuterR)
            } else {
                path.lineTo(cos(a) * toothOuterR, sin(a) * toothOuterR)
            }
            path.lineTo(cos(a + 0.2f) * toothInnerR, sin(a + 0.2f) * toothInnerR)
        }
        // close() joins the last inner point back to the first outer point, completing the eighth
        // tooth.
        path.close()
        canvas.drawPath(path, paint)
        paint.color = 0xFF1A0A02.toInt()
        // The hub, radius 0.06 s, is drawn after the star under the same rotation and covers its
        // centre.
        canvas.drawCircle(0f, 0f, s * 0.06f, paint)
        canvas.restore()

        // The outer restore undoes the translate; the inner save and restore pair already undid
        // the rotation.
        canvas.restore()
    }

    // === DAMAGE OVERLAY ===

    private fun drawDamageOverlay(canvas: Canvas, paint: Paint, cx: Float, cy: Float, s: Float, hp: Float, time: Long) {
        // severity is 0 at hp 0.66, 0.5 at 0.33 and 1 at 0; the clamp keeps ratios below zero at
        // 1.
        val severity = ((0.66f - hp) / 0.66f).coerceIn(0f, 1f)
        // The puff count runs 3..7: severity 0.5 gives 5 and severity 1 gives 7.
        val count = (3 + (severity * 4).toInt())
        for (i in 0 until count) {
            // Each puff's phase cycles every 70 / 0.04 = 1750 time units, offset by 18 per index
            // so the puffs are spread through the cycle.
            val phase = ((time * 0.04f + i * 18f) % 70f) / 70f
            // The sideways drift is a sine of index and phase, up to 0.06 s either side.
            val offset = sin(i + phase * 5f) * s * 0.06f
            val rise = phase * s
            val px = cx + offset
            // Puffs start 0.4 s above the centre and climb a further 0.55 s as phase reaches 1.
            val py = cy - s * 0.4f - rise * 0.55f
            // The radius grows from 0.04 s to 0.12 s over a cycle.
            val r = s * 0.04f + rise * 0.08f
            // Alpha falls to zero as phase reaches 1 and scales with severity, so just under 0.66
            // the three puffs are nearly invisible.
            val a = ((1f - phase) * 0.55f * severity).coerceIn(0f, 1f)
            paint.color = SpritePalette.rgba(60, 50, 50, a)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(px, py, r, paint)
        }
        // Red tint when badly damaged
        if (hp < 0.33f) {
            // Below 0.33 severity exceeds 0.5, so this tint runs from alpha about 0.09 up to 0.18
            // at zero health; it reuses the FILL style the loop set.
            paint.color = SpritePalette.rgba(160, 0, 0, 0.18f * severity)
            canvas.drawCircle(cx, cy, s * 0.42f, paint)
        }
    }

    // ===================================================================
    // SPRITE PRIMITIVES
    // ===================================================================

    /** Sandbag — used around the HQ and the turret. */
    private fun drawSandbag(canvas: Canvas, paint: Paint, x: Float, y: Float, w: Float, h: Float) {
        // The diagonal gradient runs from (x − w, y) to (x + w, y + h), past the oval's 0.85 w
        // half-width, so the oval shows only the middle of the ramp.
        paint.shader = LinearGradient(
            x - w, y, x + w, y + h,
            intArrayOf(SpritePalette.DIRT_4, SpritePalette.DIRT_3, SpritePalette.DIRT_2),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        paint.style = Paint.Style.FILL
        // The oval's half-extents are 0.85 w and 0.95 h, so w 7 and h 4 give a bag 11.9 by 7.6
        // units.
        canvas.drawOval(x - w * 0.85f, y - h * 0.95f, x + w * 0.85f, y + h * 0.95f, paint)
        paint.shader = null
        // shading and highlight
        paint.color = 0x4D000000
        // The shadow covers the lower half, from y down to 0.8 h.
        canvas.drawOval(x - w * 0.7f, y, x + w * 0.7f, y + h * 0.8f, paint)
        paint.color = 0x2EFFEAB4
        // The highlight sits in the upper left, from −0.7 w to 0.1 w across and from −0.6 h down
        // to y.
        canvas.drawOval(x - w * 0.7f, y - h * 0.6f, x + w * 0.1f, y, paint)
        // tie line
        paint.style = Paint.Style.STROKE
        paint.color = 0x66000000
        paint.strokeWidth = 0.4f
        canvas.drawLine(x - w * 0.7f, y, x + w * 0.7f, y, paint)
        // Style goes back to FILL because callers keep drawing filled shapes with the same Paint.
        paint.style = Paint.Style.FILL
    }

    /** Glowing slit for windows / loopholes / beacons. */
    private fun drawSlit(
        canvas: Canvas, paint: Paint,
        x: Float, y: Float, w: Float, h: Float,
        color: Int, intensity: Float,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = 0xFF0A0604.toInt()
        // The dark backing is 0.5 larger on each side, leaving a frame around the glowing part.
        canvas.drawRect(x - w / 2 - 0.5f, y - h / 2 - 0.5f, x + w / 2 + 0.5f, y + h / 2 + 0.5f, paint)
        // The gradient's end colors are fixed transparent values, not derived from color, so only
        // the middle takes the given color.
        paint.shader = LinearGradient(
            x - w / 2, y, x + w / 2, y,
            intArrayOf(0x00FF8C28, color, 0x00FF8C28),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, paint)
        paint.shader = null
        // The glow radius is 4 × intensity, at least 0.5; the floor keeps it above zero, where
        // setShadowLayer would remove the shadow.
        paint.setShadowLayer((intensity * 4f).coerceAtLeast(0.5f), 0f, 0f, SpritePalette.GLOW_ORANGE)
        paint.color = color
        // A flat pass of the same color over the gradient; with translucent colors, such as the HQ
        // windows' alpha of 0.58..0.9, both layers show.
        canvas.drawRect(x - w / 2, y - h / 2, x + w / 2, y + h / 2, paint)
        paint.clearShadowLayer()
    }

    /**
     * Builds a closed polygon from x,y pairs: the first pair starts the path and each later pair
     * adds a straight line. An odd count throws when the last x has no y; no values give an empty
     * path.
     */
    private fun pathOf(vararg p: Float): Path {
        val path = Path()
        var i = 0
        while (i < p.size) {
            if (i == 0) path.moveTo(p[i], p[i + 1]) else path.lineTo(p[i], p[i + 1])
            i += 2
        }
        path.close()
        return path
    }

    // ===================================================================
    // DRAW HQ — with evolution by level
    // 2: watchtower with antenna and beacon · 3: flagpole, more windows
    // 4: chimney · 6: dark stains · 7: barbed wire
    // ===================================================================

    private fun drawHQBase(canvas: Canvas, paint: Paint, level: Int) {
        val lvl = level.toFloat()
        // Wall height grows 1.4 per level and stops at 36 from level 10: level 1 gives 23.4, level
        // 5 gives 29. drawHQOverlay repeats this formula to place the windows and the beacon.
        val h = 22f + min(lvl * 1.4f, 14f)

        // ── Ground slab (always present) ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.STONE_DARK
        // The ground diamond spans −26..26 across and 6..30 down; the two faces below cover its
        // front half.
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 26f, 18f, 0f, 6f), paint)
        paint.shader = LinearGradient(
            0f, 6f, 0f, 22f,
            intArrayOf(SpritePalette.STONE_3, SpritePalette.STONE_DARK),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 0f, 22f, -26f, 10f), paint)
        paint.shader = LinearGradient(
            0f, 6f, 0f, 22f,
            intArrayOf(SpritePalette.STONE_4, SpritePalette.STONE_1),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(pathOf(0f, 30f, 26f, 18f, 26f, 10f, 0f, 22f), paint)
        paint.shader = null

        // ── Sandbag ring around HQ (level 1+, increases with level) ──
        val sandbagCount = 6 + (lvl * 0.4f).toInt()
        for (k in 0 until sandbagCount) {
            val t = k.toFloat() / sandbagCount
            // Angles start at the top of an ellipse with radii 24 and 11 centred at (0, 8) and
            // step evenly through 1.2π clockwise, so the bags wrap the right side and the front,
            // never a full circle.
            val a = -PI / 2 + t * PI * 1.2
            val sx = cos(a).toFloat() * 24f
            val sy = sin(a).toFloat() * 11f + 8f
            drawSandbag(canvas, paint, sx, sy, 7f, 4f)
        }

        // ── Main body — walls grow with level ──
        val baseY = -h + 10f
        paint.shader = LinearGradient(
            0f, baseY, 22f, baseY + h,
            intArrayOf(SpritePalette.STONE_3, SpritePalette.STONE_DARK),
            null,
            Shader.TileMode.CLAMP,
        )
        // Each wall's front edge at x 0 runs from baseY to baseY + h + 4 and its side edge from
        // baseY + 8 to baseY + h, so the front corner reaches lower than the sides.
        canvas.drawPath(pathOf(0f, baseY, 20f, baseY + 8f, 20f, baseY + h, 0f, baseY + h + 4f), paint)
        paint.shader = LinearGradient(
            -20f, baseY, 0f, baseY + h,
            intArrayOf(SpritePalette.STONE_HI, SpritePalette.STONE_2),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(pathOf(0f, baseY, -20f, baseY + 8f, -20f, baseY + h, 0f, baseY + h + 4f), paint)
        paint.shader = LinearGradient(
            -20f, baseY - 2f, 20f, baseY + 8f,
            intArrayOf(SpritePalette.STONE_4, SpritePalette.STONE_2),
            null,
            Shader.TileMode.CLAMP,
        )
        // The roof rhombus has its back corner at baseY − 4, its side corners at baseY + 8 and its
        // front at baseY.
        canvas.drawPath(pathOf(0f, baseY - 4f, 20f, baseY + 8f, 0f, baseY, -20f, baseY + 8f), paint)
        paint.shader = null

        // ── Horizontal seams ──
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.STONE_DARK
        paint.strokeWidth = 0.6f
        for (j in 1..3) {
            // Seams fall at a quarter, half and three quarters of the height plus 4; each is a
            // chevron dipping 4 units at the front edge, inset 0.5 per seam at the sides.
            val sy = baseY + (j.toFloat() / 4f) * h + 4f
            canvas.drawPath(
                Path().apply {
                    moveTo(-20f + j * 0.5f, sy - 2f)
                    lineTo(0f, sy + 2f)
                    lineTo(20f - j * 0.5f, sy - 2f)
                },
                paint,
            )
        }
        paint.style = Paint.Style.FILL

        // ── Entrance door ──
        paint.color = SpritePalette.METAL_DARK
        // The door sits just below the wall's front bottom at baseY + h, with its knob 3 units
        // lower.
        canvas.drawPath(pathOf(-3f, baseY + h, 3f, baseY + h + 1.2f, 3f, baseY + h + 6f, -3f, baseY + h + 5f), paint)
        paint.color = SpritePalette.METAL_3
        canvas.drawCircle(0f, baseY + h + 3f, 0.6f, paint)

        // ── LEVEL 2+: Watchtower on the roof ──
        if (level >= 2) {
            val tw = 9f
            // Tower height grows 1.2 per level with no cap. ty, its top, equals baseY − 8 − 1.2
            // lvl, the value drawHQOverlay computes as beaconY: level 2 gives −25.2, level 10
            // gives −46.
            val th = 8f + lvl * 1.2f
            val ty = baseY - th
            // tower base
            paint.color = SpritePalette.STONE_2
            canvas.drawPath(pathOf(-tw, ty + th, 0f, ty + th + 3f, tw, ty + th, 0f, ty + th - 3f), paint)
            // tower body
            paint.shader = LinearGradient(
                -tw, ty, tw, ty + th,
                intArrayOf(SpritePalette.STONE_HI, SpritePalette.STONE_3, SpritePalette.STONE_DARK),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            val topY = ty - 3f
            // The tower body is a hexagon with a peak 3 above ty, sides from ty to ty + th and a
            // bottom point 3 below.
            canvas.drawPath(pathOf(-tw, ty, 0f, topY, tw, ty, tw, ty + th, 0f, ty + th + 3f, -tw, ty + th), paint)
            paint.shader = null
            // merlons
            paint.color = SpritePalette.STONE_1
            for (k in -2..2) {
                // Five merlons at x −6..6 in steps of 3, each 2 units tall above ty.
                canvas.drawRect(k * 3f - 1f, ty - 2f, k * 3f + 0.8f, ty, paint)
            }
            // antenna mast
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_DARK
            paint.strokeWidth = 0.6f
            // The mast top is at ty − 12 − 0.5 lvl, where the overlay places its blinking light;
            // level 10 puts it at −63.
            canvas.drawLine(-6f, ty - 1f, -6f, ty - 12f - lvl * 0.5f, paint)
            paint.strokeWidth = 0.4f
            // antenna cross bars
            for (k in 0..2) {
                // Three bars 2 apart, starting 6 above ty.
                canvas.drawLine(-7f, ty - 6f - k * 2f, -5f, ty - 6f - k * 2f, paint)
            }
            paint.style = Paint.Style.FILL

            // LEVEL 3+: Flagpole
            if (level >= 3) {
                paint.style = Paint.Style.STROKE
                paint.color = SpritePalette.METAL_DARK
                paint.strokeWidth = 0.8f
                // The pole top is at ty − 14 − 0.5 lvl, the height the overlay's flag hangs from;
                // level 10 gives −65, inside the bitmap's −96 upper limit.
                canvas.drawLine(6f, ty - 1f, 6f, ty - 14f - lvl * 0.5f, paint)
                paint.style = Paint.Style.FILL
            }

            // Beacon mount on top of the tower
            paint.color = SpritePalette.METAL_2
            // The mount spans ty − 3.5..ty − 1.5; the overlay's beam pivots at ty − 2, inside it.
            canvas.drawRect(-2f, ty - 2f - 1.5f, 2f, ty - 2f + 0.5f, paint)
        }

        // ── LEVEL 4+: Chimney/smokestack ──
        if (level >= 4) {
            paint.color = SpritePalette.STONE_DARK
            // The chimney spans x −16..−13 with its cap at baseY + 2; the overlay's smoke starts
            // from x −14.5 at baseY + 2.
            canvas.drawRect(-16f, baseY + 3f, -13f, baseY + 11f, paint)
            paint.color = SpritePalette.STONE_2
            canvas.drawRect(-16f, baseY + 2f, -13f, baseY + 3.2f, paint)
        }

        // ── LEVEL 6+: Dark stains on the ground ──
        if (level >= 6) {
            paint.color = SpritePalette.rgba(SpritePalette.BLOOD, 0.55f)
            canvas.save()
            // Each stain is rotated about its own centre, (−18, 16) and (20, 17), so it tilts in
            // place.
            canvas.rotate(17.2f, -18f, 16f)
            canvas.drawOval(-21f, 14.8f, -15f, 17.2f, paint)
            canvas.restore()
            canvas.save()
            canvas.rotate(-11.5f, 20f, 17f)
            canvas.drawOval(17.5f, 16f, 22.5f, 18f, paint)
            canvas.restore()
        }

        // ── LEVEL 7+: Barbed wire in front of the walls ──
        if (level >= 7) {
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_HI
            paint.strokeWidth = 0.4f
            // Seven crosses at x −12..12 every 4 units, each 2 wide and 2 tall, along y 4.
            for (k in -3..3) {
                val wx = k * 4f
                canvas.drawLine(wx - 1f, 4f, wx + 1f, 4f, paint)
                canvas.drawLine(wx, 3f, wx, 5f, paint)
            }
            paint.style = Paint.Style.FILL
        }
    }

    // ===== HQ OVERLAY — Animated =====

    private fun drawHQOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val lvl = level.toFloat()
        // Same height and baseY formulas as drawHQBase; changing one without the other moves the
        // windows and beacon off the base.
        val h = 22f + min(lvl * 1.4f, 14f)
        val baseY = -h + 10f

        // ── Animated windows (level 1+) ──
        val t = time.toFloat()
        // The product of two sines at different rates gives an irregular flicker between 0.2 and
        // 1.0.
        val flow = 0.6f + 0.4f * sin(t * 0.012f) * sin(t * 0.027f + 1.3f)
        // Alpha is 0.5 + 0.4 × flow, so 0.58..0.9.
        val windowGlow = SpritePalette.rgba(255, 170, 80, 0.5f + flow * 0.4f)
        // front row
        drawSlit(canvas, paint, -10f, baseY + h * 0.45f, 4f, 1.2f, windowGlow, flow)
        drawSlit(canvas, paint, -2f, baseY + h * 0.45f, 4f, 1.2f, windowGlow, flow * 0.85f)
        drawSlit(canvas, paint, 8f, baseY + h * 0.45f + 2f, 4f, 1.2f, windowGlow, flow)
        // upper row (level 3+)
        if (level >= 3) {
            // This second row sits at 0.7 of the height, below the row at 0.45, with narrower 3.5
            // by 1.0 slits near the wall ends.
            drawSlit(canvas, paint, -14f, baseY + h * 0.7f, 3.5f, 1.0f, windowGlow, flow * 0.7f)
            drawSlit(canvas, paint, 12f, baseY + h * 0.7f + 2f, 3.5f, 1.0f, windowGlow, flow)
        }

        // ── Beacon (level 2+) ──
        if (level >= 2) {
            // Equals ty in drawHQBase, the tower top.
            val beaconY = baseY - 8f - lvl * 1.2f
            // The flicker runs between 0.4 and 1.0.
            val beaconFlicker = 0.7f + 0.3f * sin(t * 0.015f + 2f)
            // The slit is placed at ty plus half the tower height, the middle of the tower body.
            drawSlit(canvas, paint, 0f, beaconY + (8f + lvl * 1.2f) * 0.5f, 3f, 1f, SpritePalette.rgba(255, 180, 90, 0.5f + beaconFlicker * 0.4f), beaconFlicker)
            // sweeping light beam
            val beamSway = 0.7f * sin(t * 0.0015f)
            canvas.save()
            // The beam's pivot is ty − 2, inside the beacon mount.
            canvas.translate(0f, beaconY - 2f)
            canvas.save()
            canvas.rotate(Math.toDegrees(beamSway.toDouble()).toFloat())
            // The gradient runs 28 units along the beam from translucent to transparent, matching
            // the trapezoid's length.
            paint.shader = LinearGradient(
                0f, 0f, 0f, -28f,
                intArrayOf(SpritePalette.rgba(255, 240, 180, 0.55f), SpritePalette.rgba(255, 240, 180, 0f)),
                null,
                Shader.TileMode.CLAMP,
            )
            paint.style = Paint.Style.FILL
            // The trapezoid widens from 3 at the pivot to 14 at the far end.
            canvas.drawPath(pathOf(-1.5f, 0f, -7f, -28f, 7f, -28f, 1.5f, 0f), paint)
            paint.shader = null
            // beacon core
            paint.color = 0xFFFFF5CC.toInt()
            paint.setShadowLayer(6f, 0f, 0f, 0xFFFFE680.toInt())
            canvas.drawCircle(0f, -1f, 1.4f, paint)
            paint.clearShadowLayer()
            canvas.restore()
            // The two restores match the two saves above: first the rotation, then the
            // translation.
            canvas.restore()
        }

        // ── Antenna blink (level 2+) ──
        if (level >= 2) {
            val beaconY = baseY - 8f - lvl * 1.2f
            // |sin| repeats every π / 0.005 ≈ 628 time units; blink runs 0.4..1.0 and also drives
            // the glow radius, 0.9..4.5.
            val blink = 0.4f + 0.6f * abs(sin(t * 0.005f))
            paint.color = SpritePalette.rgba(255, 60, 60, blink)
            paint.setShadowLayer(0.5f + blink * 4f, 0f, 0f, SpritePalette.GLOW_RED)
            // Same point as the antenna mast top in drawHQBase.
            canvas.drawCircle(-6f, beaconY - 12f - lvl * 0.5f, 0.9f, paint)
            paint.clearShadowLayer()
        }

        // ── LEVEL 3+: Waving flag ──
        if (level >= 3) {
            val flagX = 6f
            // Equals the flagpole top in drawHQBase: at level 3, baseY is −16.2 and flagY is
            // −43.3.
            val flagY = baseY - 8f - lvl * 1.2f - 14f - lvl * 0.5f
            paint.color = 0xFFA81E1E.toInt()
            paint.style = Paint.Style.FILL
            val flagPath = Path().apply {
                moveTo(flagX, flagY)
                // wavy edges
                lineTo(flagX + 4f, flagY + 0.5f + hqWave(t, 0f))
                lineTo(flagX + 8f, flagY + 1f + hqWave(t, 0.7f))
                lineTo(flagX + 11f, flagY + 1.5f + hqWave(t, 1.3f))
                lineTo(flagX + 10.5f, flagY + 5f)
                lineTo(flagX + 7.5f, flagY + 5f + hqWave(t, 0.5f))
                lineTo(flagX + 4f, flagY + 5f + hqWave(t, -0.2f))
                lineTo(flagX, flagY + 5f)
                close()
            }
            canvas.drawPath(flagPath, paint)
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF3A0606.toInt()
            paint.strokeWidth = 0.4f
            canvas.drawPath(flagPath, paint)
            paint.style = Paint.Style.FILL
            // shaded stripe on the flag
            paint.color = 0x40000000
            // The stripe's first two points reuse the exact wave calls at x + 4, so its left edge
            // follows the flag's outline every frame.
            canvas.drawPath(pathOf(
                flagX + 4f, flagY + 0.5f + hqWave(t, 0f),
                flagX + 4f, flagY + 5f + hqWave(t, -0.2f),
                flagX + 5f, flagY + 5f,
                flagX + 5f, flagY + 1f,
            ), paint)
            // small white emblem
            paint.color = 0xFFFFFFFF.toInt()
            // The emblem is centred on the stripe's left edge at mid-height.
            canvas.drawCircle(flagX + 4f, flagY + 2.7f, 0.8f, paint)
        }

        // ── LEVEL 4+: Chimney smoke ──
        if (level >= 4) {
            for (k in 0..3) {
                val ky = baseY + 2f
                // Smoke cycles every 70 / 0.04 = 1750 time units, with four puffs offset 18 apart.
                val rise = ((t * 0.04f + k * 18f) % 70f) / 70f
                // Puffs sway ±2.2 around x −14.5, the chimney's middle, and climb 22 units while
                // alpha falls from 0.4 to 0.
                val px = -14.5f + sin(rise * 5f + k) * 2.2f
                val py = ky - rise * 22f
                val sz = 1.5f + rise * 3.5f
                paint.color = SpritePalette.rgba(180, 170, 160, (1f - rise) * 0.4f)
                canvas.drawCircle(px, py, sz, paint)
            }
        }
    }

    /**
     * Vertical flag offset of ±1.2 units with a period of 2π / 0.008 ≈ 785 time units; phase
     * shifts each vertex along the wave.
     */
    private fun hqWave(t: Float, phase: Float): Float =
        sin(t * 0.008f + phase) * 1.2f

    // ===================================================================
    // DRAW SAWMILL — log cabin with a circular saw
    // ===================================================================

    private fun drawSawmillBase(canvas: Canvas, paint: Paint, level: Int) {
        val lvl = level.toFloat()

        // ── Ground platform ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.DIRT_2
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 26f, 18f, 0f, 6f), paint)

        // ── LEVEL 1+: log pile (grows with level) ──
        drawLogStack(canvas, paint, -16f, 14f, 3 + min(level, 5))

        // ── Main building (grows with level) ──
        val h = 18f + min(lvl * 1.2f, 10f)
        // Height grows 1.2 per level up to 28 at level 9 (10 / 1.2 ≈ 8.3); level 1 gives 19.2 and
        // baseY −11.2. drawSawmillOverlay uses the same formulas.
        val baseY = -h + 8f
        val w = 18f
        // right wall of vertical logs
        val logSeg = 7
        // Seven vertical strips across the 18-wide right face; each strip's top edge drops with
        // the 8-unit slope across the width, and each is h + 4 tall.
        for (k in 0 until logSeg) {
            val t = k.toFloat() / logSeg
            val x = t * w
            val y = baseY + t * 8f
            // The darken amount alternates 0.35 and 0.50 by strip parity, giving neighbouring logs
            // different shades.
            paint.shader = LinearGradient(
                x, y, (k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f,
                intArrayOf(SpritePalette.WOOD_3, SpriteMath.darken(SpritePalette.WOOD_2, 0.35f + (k % 2) * 0.15f)),
                null,
                Shader.TileMode.CLAMP,
            )
            canvas.drawPath(pathOf(x, y, (k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f, (k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f, x, baseY + t * 8f + h + 4f), paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.WOOD_DARK
            paint.strokeWidth = 0.3f
            // A dark line along each strip's right edge separates the logs.
            canvas.drawLine((k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f, (k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f, paint)
            paint.style = Paint.Style.FILL
        }
        // left side (lighter)
        for (k in 0 until logSeg) {
            val t = k.toFloat() / logSeg
            val x = -t * w
            val y = baseY + t * 8f
            paint.shader = LinearGradient(x, y, -(k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f, intArrayOf(SpritePalette.WOOD_HI, SpritePalette.WOOD_3), null, Shader.TileMode.CLAMP)
            canvas.drawPath(pathOf(x, y, -(k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f, -(k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f, x, baseY + t * 8f + h + 4f), paint)
            paint.shader = null
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.WOOD_DARK
            paint.strokeWidth = 0.3f
            canvas.drawLine(-(k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f, -(k + 1f) / logSeg * w, baseY + (k + 1f) / logSeg * 8f + h + 4f, paint)
            paint.style = Paint.Style.FILL
        }

        // ── Gabled roof ──
        val roofY = baseY - 6f
        paint.shader = LinearGradient(
            0f, roofY, 22f, baseY + 8f,
            intArrayOf(SpritePalette.METAL_4, SpritePalette.METAL_2),
            null,
            Shader.TileMode.CLAMP,
        )
        // The roof halves meet at the ridge (0, roofY) and slope down 14 units to x ±22,
        // overhanging the 18-wide walls by 4.
        canvas.drawPath(pathOf(0f, roofY, 22f, baseY + 8f, 20f, baseY + 9f, 0f, roofY + 2f), paint)
        paint.shader = LinearGradient(
            -22f, baseY + 8f, 0f, roofY,
            intArrayOf(SpritePalette.METAL_3, SpritePalette.METAL_HI),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawPath(pathOf(0f, roofY, -22f, baseY + 8f, -20f, baseY + 9f, 0f, roofY + 2f), paint)
        paint.shader = null
        // tile texture
        paint.style = Paint.Style.STROKE
        paint.color = 0x4D000000
        paint.strokeWidth = 0.25f
        for (k in 1..5) {
            // Five short strokes per side at sixths of the slope, both following the roof line.
            val tx = (k.toFloat() / 6f) * 22f
            val ty1 = roofY + (k.toFloat() / 6f) * (baseY + 8f - roofY)
            canvas.drawLine(tx, ty1, tx - 0.6f, ty1 + 1.2f, paint)
            canvas.drawLine(-tx, ty1, -tx + 0.6f, ty1 + 1.2f, paint)
        }
        paint.style = Paint.Style.FILL

        // ── Chimney ──
        paint.color = SpritePalette.BRICK_2
        // The chimney's rim top is at roofY − 8, where the overlay's smoke starts; its middle, x
        // 9.5, is the smoke's sway centre.
        canvas.drawRect(8f, roofY - 7f, 11f, roofY + 1f, paint)
        paint.color = SpritePalette.BRICK_3
        canvas.drawRect(7.5f, roofY - 8f, 11.5f, roofY - 6.8f, paint)

        // ── Saw bench below the blade ──
        val bladeR = 5f + min(lvl * 0.4f, 3f)
        // bladeR equals the blade radius in drawSawmillOverlay, so the bench top meets the bottom
        // of the blade at bladeY + bladeR − 1.
        paint.color = SpritePalette.WOOD_2
        canvas.drawRect(-7f, baseY + h * 0.6f + bladeR - 1f, 7f, baseY + h * 0.6f + bladeR + 1f, paint)
        canvas.drawRect(-6f, baseY + h * 0.6f + bladeR + 1f, 6f, baseY + h * 0.6f + bladeR + 5f, paint)

        // ── LEVEL 2+: Window ──
        if (level >= 2) {
            // The window spans x −12..−8 and 3 units down from 0.35 of the height;
            // drawSawmillOverlay lights a rectangle 0.3 inside it.
            paint.color = 0xFF1A0A02.toInt()
            canvas.drawRect(-12f, baseY + h * 0.35f, -8f, baseY + h * 0.35f + 3f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF1A0A02.toInt()
            paint.strokeWidth = 0.4f
            canvas.drawLine(-10f, baseY + h * 0.35f, -10f, baseY + h * 0.35f + 3f, paint)
            canvas.drawLine(-12f, baseY + h * 0.35f + 1.5f, -8f, baseY + h * 0.35f + 1.5f, paint)
            paint.style = Paint.Style.FILL
        }

        // ── LEVEL 1+: Axe ──
        if (level >= 1) {
            // The axe pivots at (−19, 8) and tilts −0.3 rad, about −17°.
            val axeX = -19f
            val axeY = 8f
            canvas.save()
            canvas.translate(axeX, axeY)
            canvas.rotate(Math.toDegrees(-0.3).toFloat())
            // handle
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.WOOD_2
            paint.strokeWidth = 1f
            canvas.drawLine(0f, 0f, 0f, -8f, paint)
            paint.style = Paint.Style.FILL
            // head
            paint.color = SpritePalette.METAL_3
            canvas.drawPath(pathOf(-2.5f, -8f, 2.5f, -8f, 3f, -6f, -3f, -6f), paint)
            paint.color = SpritePalette.METAL_HI
            canvas.drawRect(-2f, -8f, 2f, -7.5f, paint)
            canvas.restore()
        }
    }

    // ===== SAWMILL OVERLAY =====

    private fun drawSawmillOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()
        // Same height as drawSawmillBase; the Int level times 1.2 gives the same Float result.
        val h = 18f + min(level * 1.2f, 10f)
        val baseY = -h + 8f
        val roofY = baseY - 6f

        // ── Chimney smoke ──
        for (k in 0..5) {
            val ky = roofY - 8f // chimney top
            // Six puffs cycling every 80 / 0.05 = 1600 time units, offset 14 apart.
            val rise = ((t * 0.05f + k * 14f) % 80f) / 80f
            // Puffs sway ±2.5 around x 9.5 while rising 26 units.
            val px = 9.5f + sin(rise * 4.5f + k * 0.7f) * 2.5f
            val py = ky - rise * 26f
            val sz = 1.6f + rise * 3.5f
            paint.color = SpritePalette.rgba(190, 180, 170, (1f - rise) * 0.45f)
            paint.style = Paint.Style.FILL
            canvas.drawCircle(px, py, sz, paint)
        }

        // ── Rotating saw blade ──
        val bladeY = baseY + h * 0.6f
        // Blade radius is 5 + 0.4 per level, capped at 8 from level 8; level 1 gives 5.4. It has
        // to equal bladeR in drawSawmillBase for the bench to meet the blade.
        val bladeR = 5f + min(level * 0.4f, 3f)
        // One turn every 2π / 0.02 ≈ 314 time units.
        val rot = (t * 0.02f) % (2f * PI.toFloat())
        canvas.save()
        canvas.translate(0f, bladeY)
        canvas.rotate(Math.toDegrees(rot.toDouble()).toFloat())
        // glinting blade
        paint.shader = RadialGradient(
            0f, 0f, bladeR,
            intArrayOf(SpritePalette.METAL_HI, SpritePalette.METAL_3, SpritePalette.METAL_DARK),
            floatArrayOf(0f, 0.7f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(0f, 0f, bladeR, paint)
        paint.shader = null
        // teeth
        paint.color = SpritePalette.METAL_DARK
        // Sixteen triangular teeth: a rim point at a, a tip 1 unit out at a + 0.15, and back to
        // the rim at a + 0.3, leaving about 0.09 rad before the next tooth.
        for (i in 0 until 16) {
            val a = 2f * PI.toFloat() * i / 16f
            val tx = cos(a) * bladeR
            val ty = sin(a) * bladeR
            val tip = cos(a + 0.15f) * (bladeR + 1f) to sin(a + 0.15f) * (bladeR + 1f)
            canvas.drawPath(pathOf(tx, ty, tip.first, tip.second, cos(a + 0.3f) * bladeR, sin(a + 0.3f) * bladeR), paint)
        }
        // hub
        paint.color = SpritePalette.METAL_DARK
        canvas.drawCircle(0f, 0f, bladeR * 0.25f, paint)
        // spokes
        paint.style = Paint.Style.STROKE
        paint.color = 0x4DFFFFFF
        paint.strokeWidth = 0.3f
        for (i in 0..3) {
            val a = i.toFloat() / 4f * 2f * PI.toFloat()
            // Four faint spokes reaching 0.85 of the radius, turning with the canvas.
            canvas.drawLine(0f, 0f, cos(a) * bladeR * 0.85f, sin(a) * bladeR * 0.85f, paint)
        }
        paint.style = Paint.Style.FILL
        // Restored before the sparks, which compute their own rotated positions from rot.
        canvas.restore()

        // ── Sparks when sawing ──
        if (((t * 0.04f).toInt()) % 3 == 0) {
            for (i in 0..2) {
                // Three sparks 1.2 rad apart and 1.5 beyond the rim, following the blade's
                // rotation.
                val a = rot + i * 1.2f
                val sx = cos(a) * (bladeR + 1.5f)
                val sy = bladeY + sin(a) * (bladeR + 1.5f)
                paint.color = SpritePalette.GLOW_YELLOW
                paint.setShadowLayer(3f, 0f, 0f, 0xFFFFAA44.toInt())
                canvas.drawCircle(sx, sy, 0.6f, paint)
                paint.clearShadowLayer()
            }
        }

        // ── LEVEL 2+: lit window ──
        if (level >= 2) {
            // lampY matches the window top in drawSawmillBase; the lit rectangle is inset 0.3 on
            // each side of the 4 by 3 window.
            val lampY = baseY + h * 0.35f
            val glow = 0.7f + 0.3f * sin(t * 0.008f)
            paint.color = SpritePalette.rgba(255, 180, 80, 0.5f + glow * 0.4f)
            paint.setShadowLayer(0.1f + glow * 3f, 0f, 0f, SpritePalette.GLOW_ORANGE)
            canvas.drawRect(-11.7f, lampY + 0.3f, -8.3f, lampY + 2.7f, paint)
            paint.clearShadowLayer()
        }
    }

    /**
     * Lays count logs in rows of up to four, each row shifted 1.5 left and 2.6 up; count 8 gives
     * two rows of four. Zero or negative counts draw nothing, and cols is only used inside the
     * loop, so no division by zero occurs.
     */
    private fun drawLogStack(canvas: Canvas, paint: Paint, x: Float, y: Float, count: Int) {
        val cols = min(count, 4)
        for (i in 0 until count) {
            val col = i % cols
            val row = i / cols
            val lx = x + col * 3.2f - row * 1.5f
            val ly = y - row * 2.6f
            paint.shader = LinearGradient(
                lx, ly - 1.5f, lx, ly + 1.5f,
                intArrayOf(SpritePalette.WOOD_HI, SpritePalette.WOOD_3, SpritePalette.WOOD_1),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP,
            )
            paint.style = Paint.Style.FILL
            canvas.drawRect(lx - 1.5f, ly - 1.5f, lx + 1.5f, ly + 1.5f, paint)
            paint.shader = null
            paint.color = SpritePalette.WOOD_4
            // The log end is an oval at the block's right side, with a ring stroked inside it.
            canvas.drawOval(lx + 0.8f, ly - 1.5f, lx + 2.2f, ly + 1.5f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.WOOD_1
            paint.strokeWidth = 0.2f
            canvas.drawOval(lx + 1.1f, ly - 1f, lx + 1.9f, ly + 1f, paint)
            paint.style = Paint.Style.FILL
        }
    }

    // ===================================================================
    // DRAW MINE — mine entrance in a hillside
    // ===================================================================

    private fun drawMineBase(canvas: Canvas, paint: Paint, level: Int) {
        // The hill peak sits at y = −14 − lvl with no cap, so by level 18 it reaches −32, the top
        // of the bitmap's lower square; the bitmap itself extends up to −96.
        val lvl = level.toFloat()

        // ── Hill ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.STONE_DARK
        val mountPath = Path()
        mountPath.moveTo(-22f, 4f)
        // Both cubics meet at the peak (0, −14 − lvl); level 3 puts it at −17.
        mountPath.cubicTo(-22f, -10f - lvl * 0.6f, -10f, -16f - lvl, 0f, -14f - lvl)
        mountPath.cubicTo(10f, -16f - lvl, 22f, -10f - lvl * 0.6f, 22f, 4f)
        mountPath.lineTo(0f, 14f)
        mountPath.close()
        canvas.drawPath(mountPath, paint)

        // highlight edge
        paint.shader = LinearGradient(
            -15f, -16f, 15f, 4f,
            intArrayOf(SpritePalette.STONE_3, SpritePalette.STONE_2, SpritePalette.STONE_1),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The highlight band follows the hill outline and then returns along a lower curve ending
        // at y 0 on both sides, so only the upper slope is lit.
        val mountHiPath = Path().apply {
            moveTo(-22f, 4f)
            cubicTo(-22f, -10f - lvl * 0.6f, -10f, -16f - lvl, 0f, -14f - lvl)
            cubicTo(10f, -16f - lvl, 22f, -10f - lvl * 0.6f, 22f, 4f)
            lineTo(22f, 0f)
            cubicTo(10f, -12f - lvl, 0f, -10f - lvl, -22f, 0f)
            close()
        }
        canvas.drawPath(mountHiPath, paint)
        paint.shader = null

        // rock layers
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.STONE_DARK
        paint.strokeWidth = 0.4f
        // Four arcs starting at y −2, −4, −6 and −8, with control points 4 + 0.3 lvl above, each
        // inset one unit more at the ends.
        for (i in 0..3) {
            val sy = -2f - i * 2f
            canvas.drawPath(
                Path().apply {
                    moveTo(-20f + i, sy)
                    cubicTo(-10f, sy - 4f - 0.3f * lvl, 10f, sy - 4f - 0.3f * lvl, 20f - i, sy)
                },
                paint,
            )
        }
        paint.style = Paint.Style.FILL

        // ── Mine entrance ──
        paint.color = 0xFF0A0604.toInt()
        // The dark arched frame behind the posts; the void drawn later is narrower, so this part
        // shows as an edge.
        val entrancePath = Path().apply {
            moveTo(-11f, 6f)
            lineTo(-11f, -3f)
            cubicTo(-11f, -7f, 11f, -7f, 11f, -3f)
            lineTo(11f, 6f)
            close()
        }
        canvas.drawPath(entrancePath, paint)

        // side posts
        paint.color = SpritePalette.WOOD_2
        // The left post gets a lit gradient strip; the right post is one darker flat color.
        canvas.drawPath(pathOf(-12f, 8f, -12f, -4f, -9.5f, -3.5f, -9.5f, 8f), paint)
        paint.shader = LinearGradient(
            -12f, 0f, -9.5f, 0f,
            intArrayOf(SpritePalette.WOOD_HI, SpritePalette.WOOD_2),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(-12f, -4f, -10.8f, 8f, paint)
        paint.shader = null
        paint.color = SpritePalette.WOOD_1
        canvas.drawPath(pathOf(12f, 8f, 12f, -4f, 9.5f, -3.5f, 9.5f, 8f), paint)

        // lintel
        paint.color = SpritePalette.WOOD_3
        // The lintel is a curved band between two cubics following the arch top.
        val lintelPath = Path().apply {
            moveTo(-12f, -4f)
            cubicTo(-11f, -8f, 11f, -8f, 12f, -4f)
            lineTo(9.5f, -3f)
            cubicTo(10f, -6.5f, -10f, -6.5f, -9.5f, -3f)
            close()
        }
        canvas.drawPath(lintelPath, paint)
        // corner braces
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_1
        paint.strokeWidth = 0.6f
        canvas.drawLine(-9.5f, 1.2f, -7f, -2.4f, paint)
        canvas.drawLine(9.5f, 1.2f, 7f, -2.4f, paint)
        paint.style = Paint.Style.FILL

        // void inside
        paint.shader = RadialGradient(
            0f, 0f, 11f,
            intArrayOf(0xFF1A0A05.toInt(), 0xFF0A0402.toInt(), 0xFF000000.toInt()),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The void spans x ±9.5, inside the posts; its radial gradient, centred at (0, 0) with
        // radius 11, darkens outward.
        val voidPath = Path().apply {
            moveTo(-9.5f, 8f)
            lineTo(-9.5f, -4f)
            cubicTo(-9.5f, -6.5f, 9.5f, -6.5f, 9.5f, -4f)
            lineTo(9.5f, 8f)
            close()
        }
        canvas.drawPath(voidPath, paint)
        paint.shader = null

        // rail tracks in tunnel
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_2
        paint.strokeWidth = 0.8f
        // Each rail narrows from x ±3 at y 22 to ±2 at y 7, then runs straight up to y 2, receding
        // into the tunnel.
        canvas.drawLine(-3f, 22f, -2f, 7f, paint)
        canvas.drawLine(-2f, 7f, -2f, 2f, paint)
        canvas.drawLine(3f, 22f, 2f, 7f, paint)
        canvas.drawLine(2f, 7f, 2f, 2f, paint)
        // sleepers
        paint.color = SpritePalette.WOOD_1
        paint.strokeWidth = 0.6f
        // Five sleepers from y 22 up to 10.8, shrinking from 8 to 4.8 wide.
        for (i in 0..4) {
            val t = i / 5f
            val sy = 22f - t * 14f
            canvas.drawLine(-4f + t * 2f, sy, 4f - t * 2f, sy, paint)
        }
        paint.style = Paint.Style.FILL

        // signal lamp mount
        paint.color = SpritePalette.METAL_DARK
        // The overlay's signal light at (0, −5.5) sits on this mount, which spans −7..−5.
        canvas.drawRect(-0.5f, -7f, 0.5f, -5f, paint)

        // ── Pickaxe near entrance ──
        canvas.save()
        canvas.translate(-15f, 8f)
        // The pickaxe sits at (−15, 8), tilted −0.4 rad, about −23°.
        canvas.rotate(Math.toDegrees(-0.4).toFloat())
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_2
        paint.strokeWidth = 0.9f
        canvas.drawLine(0f, 0f, 0f, -7f, paint)
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.METAL_2
        canvas.drawPath(pathOf(-3f, -7f, 3f, -7f, 3.5f, -6f, -3.5f, -6f), paint)
        canvas.restore()

        // ── LEVEL 3+: Ore/gem pile ──
        if (level >= 3) {
            drawOrePile(canvas, paint, 14f, 12f, level)
        }

        // ── LEVEL 5+: Hoisting winch ──
        if (level >= 5) {
            // The winch apex rises 0.3 per level: level 5 puts it at (−14, −9.5).
            drawWinch(canvas, paint, -14f, -8f - lvl * 0.3f, level)
        }
    }

    // ===== MINE OVERLAY =====

    private fun drawMineOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()
        // mine cart progress
        val progress = (sin(t * 0.0012f) + 1f) / 2f
        // progress runs 0..1 with a period of 2π / 0.0012 ≈ 5236 time units; the wagon moves from
        // y 2 in the entrance to 20 on the rails and grows from scale 0.6 to 1.
        drawWagon(canvas, paint, 0f, 2f + progress * 18f, 0.6f + progress * 0.4f)

        // signal light
        val sigBlink = 0.4f + 0.6f * abs(sin(t * 0.004f))
        // The blink runs 0.4..1.0 and repeats every π / 0.004 ≈ 785 time units.
        paint.color = SpritePalette.rgba(255, 40, 40, sigBlink)
        paint.setShadowLayer(0.5f + sigBlink * 4f, 0f, 0f, SpritePalette.GLOW_RED)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(0f, -5.5f, 1.2f, paint)
        paint.clearShadowLayer()

        // ── LEVEL 2+: Dust cloud in the entrance ──
        if (level >= 2) {
            for (i in 0..4) {
                // Each dust cycle takes 60 / 0.03 = 2000 time units. fade shrinks both the sway and
                // the alpha as phase grows.
                val phase = ((t * 0.03f + i * 17f) % 60f) / 60f
                val fade = 1f - phase
                val dx = sin(phase * 4f + i) * fade * 6f
                // Dust rises from y 4 to −4 and grows from radius 0.8 to 2.3.
                val dy = 4f - phase * 8f
                paint.color = SpritePalette.rgba(140, 120, 90, fade * 0.35f)
                canvas.drawCircle(dx, dy, 0.8f + phase * 1.5f, paint)
            }
        }
    }

    /**
     * Draws a small cart around (x, y) in its own scaled frame; save and restore leave the
     * caller's transform unchanged.
     */
    private fun drawWagon(canvas: Canvas, paint: Paint, x: Float, y: Float, scale: Float) {
        canvas.save()
        canvas.translate(x, y)
        canvas.scale(scale, scale)
        paint.shader = LinearGradient(
            0f, -3f, 0f, 2f,
            intArrayOf(SpritePalette.METAL_4, SpritePalette.METAL_2, SpritePalette.METAL_DARK),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        paint.style = Paint.Style.FILL
        // The body trapezoid widens from 8 at the top to 10 at y 1, with wheels at x ±3 below.
        canvas.drawPath(pathOf(-4f, -3f, 4f, -3f, 5f, 1f, -5f, 1f), paint)
        paint.shader = null
        paint.color = SpritePalette.METAL_DARK
        canvas.drawRect(-4f, -3f, 4f, -2.4f, paint)
        // minerals in the wagon
        paint.color = SpritePalette.STONE_3
        canvas.drawCircle(-1.5f, -2.2f, 1f, paint)
        canvas.drawCircle(1.2f, -2.5f, 1.2f, paint)
        canvas.drawCircle(2.5f, -2.1f, 0.9f, paint)
        // wheels
        paint.color = SpritePalette.METAL_DARK
        canvas.drawCircle(-3f, 1.5f, 1.2f, paint)
        canvas.drawCircle(3f, 1.5f, 1.2f, paint)
        paint.color = SpritePalette.METAL_3
        canvas.drawCircle(-3f, 1.5f, 0.5f, paint)
        canvas.drawCircle(3f, 1.5f, 0.5f, paint)
        canvas.restore()
    }

    private fun drawOrePile(canvas: Canvas, paint: Paint, x: Float, y: Float, level: Int) {
        // Pile size is 3 + 0.3 per level, capped at 5 from level 7; level 3 gives 3.9.
        val size = 3f + min(level * 0.3f, 2f)
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.STONE_DARK
        canvas.drawOval(x - size * 1.2f, y - size * 0.5f, x + size * 1.2f, y + size * 0.5f, paint)
        // The seed is level × 7 + 3, so level 3 uses 24.
        val rand = SeededRand(level * 7 + 3)
        // level + 6 ores; each takes four next() calls in a fixed order, so changing that order or
        // the count changes every later ore.
        val oreCount = level + 6
        for (i in 0 until oreCount) {
            val ox = x + (rand.next() - 0.5f) * size * 2f
            val oy = y - rand.next() * size
            val oreR = rand.next() * 1.2f + 0.6f
            val oreColor = if (rand.next() > 0.5f) SpritePalette.STONE_2 else SpritePalette.STONE_3
            paint.color = oreColor
            canvas.drawCircle(ox, oy, oreR, paint)
            paint.color = 0x2FFFFFFF
            // A small highlight up and left of each ore, 0.4 of its radius.
            canvas.drawCircle(ox - oreR * 0.3f, oy - oreR * 0.3f, oreR * 0.4f, paint)
        }
    }

    /**
     * An A-frame with legs from (±3, 14) to an apex at the local origin, where the winch wheel
     * sits.
     */
    private fun drawWinch(canvas: Canvas, paint: Paint, x: Float, y: Float, level: Int) {
        canvas.save()
        canvas.translate(x, y)
        // mast
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_DARK
        paint.strokeWidth = 0.8f
        canvas.drawLine(-3f, 14f, 0f, 0f, paint)
        canvas.drawLine(3f, 14f, 0f, 0f, paint)
        // crossbeams
        paint.strokeWidth = 0.4f
        // Three crossbeams at quarter heights, narrowing with the legs.
        for (i in 1..3) {
            val t = i / 4f
            canvas.drawLine(-3f + t * 3f, 14f - t * 14f, 3f - t * 3f, 14f - t * 14f, paint)
        }
        paint.style = Paint.Style.FILL
        // winch wheel
        paint.color = SpritePalette.METAL_3
        canvas.drawCircle(0f, 0f, 1.5f, paint)
        paint.color = SpritePalette.METAL_DARK
        canvas.drawCircle(0f, 0f, 0.5f, paint)
        canvas.restore()
    }

    // ===================================================================
    // DRAW QUARRY — quarry pit
    // ===================================================================

    private fun drawQuarryBase(canvas: Canvas, paint: Paint, level: Int) {
        // ── Ground ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.DIRT_2
        // terrain base
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 26f, 18f, 0f, 6f), paint)
        SpriteMath.noisePatch(canvas, paint, -25f, 7f, 50f, 22f, SpritePalette.DIRT_1, 0.5f, 13)

        // ── Pit ──
        val pitDepth = 6f + min(level * 0.5f, 5f)
        paint.color = SpritePalette.STONE_DARK
        // The pit is a diamond spanning ±18 and 8..22; the terraces are drawn on top.
        canvas.drawPath(pathOf(-18f, 14f, 0f, 22f, 18f, 14f, 0f, 8f), paint)

        // terraced stone walls
        for (t in 0..2) {
            // Terrace widths 16, 12 and 8 and heights 8, 6.5 and 5 shrink toward the bottom.
            val w = 16f - t * 4f
            val h = 8f - t * 1.5f
            // Terrace tops step down by a third of pitDepth; pitDepth is 6 + 0.5 per level capped
            // at 11, so level 1 gives 11, 13.17 and 15.33.
            val yy = 11f + t * (pitDepth / 3f)
            val tints = listOf(SpritePalette.STONE_2, SpritePalette.STONE_1, SpritePalette.STONE_DARK)
            paint.color = tints.getOrElse(t) { SpritePalette.STONE_DARK }
            canvas.drawPath(pathOf(-w, yy, 0f, yy + h, w, yy, 0f, yy - h * 0.6f), paint)
            paint.style = Paint.Style.STROKE
            // The edge stroke darkens the terrace's own tint by 0.3.
            paint.color = SpriteMath.darken(tints.getOrElse(t) { SpritePalette.STONE_DARK }, 0.3f)
            paint.strokeWidth = 0.3f
            canvas.drawPath(
                Path().apply {
                    moveTo(-w * 0.8f, yy - 0.5f)
                    lineTo(0f, yy + h * 0.7f)
                    lineTo(w * 0.8f, yy - 0.5f)
                },
                paint,
            )
            paint.style = Paint.Style.FILL
        }

        // dark hole at the bottom
        val holeY = 11f + pitDepth - 1f
        // holeY works out to 10 + pitDepth, so level 1 gives 16.5. The gradient radius of 8
        // exceeds the oval's 5 by 2 half-extents, so only the inner part of the ramp shows.
        paint.shader = RadialGradient(0f, holeY, 8f, intArrayOf(0xFF08070A.toInt(), SpritePalette.STONE_DARK), null, Shader.TileMode.CLAMP)
        canvas.drawOval(-5f, holeY - 2f, 5f, holeY + 2f, paint)
        paint.shader = null

        // ── Stacked stones ──
        drawStoneBlocks(canvas, paint, -16f, 12f, 3 + min(level, 5))

        // ── LEVEL 3+: More stones on the right ──
        if (level >= 3) {
            // The right pile has 2 blocks at level 3 and 6 from level 7.
            drawStoneBlocks(canvas, paint, 14f, 12f, 2 + min(level - 3, 4))
        }

        // ── LEVEL 4+: Rails on the edge ──
        if (level >= 4) {
            paint.color = SpritePalette.WOOD_1
            canvas.drawRect(-19f, 13f, -13f, 14.5f, paint)
            canvas.drawRect(13f, 13f, 19f, 14.5f, paint)
            paint.color = SpritePalette.WOOD_3
            canvas.drawRect(-19f, 13f, -13f, 13.4f, paint)
            canvas.drawRect(13f, 13f, 19f, 13.4f, paint)
        }

        // ── LEVEL 6+: Scaffold frame over the quarry ──
        if (level >= 6) {
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_DARK
            paint.strokeWidth = 0.8f
            // The frame posts at x ±15 rise to a beam at y −8, where the overlay's hoist cable
            // hangs from x 0.
            canvas.drawLine(-15f, 10f, -15f, -8f, paint)
            canvas.drawLine(-15f, -8f, 15f, -8f, paint)
            canvas.drawLine(15f, -8f, 15f, 10f, paint)
            paint.style = Paint.Style.FILL
        }
    }

    // ===== QUARRY OVERLAY =====

    private fun drawQuarryOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()

        // Swinging pickaxe
        val pickSwing = (sin(t * 0.005f) + 1f) / 2f
        // pickSwing runs 0..1, one swing every 2π / 0.005 ≈ 1257 time units. Over a swing the
        // pivot drops 5 units.
        canvas.save()
        // The pivot's y is 3 + 5 × pickSwing, so 3..8.
        canvas.translate(-3f, -3f + pickSwing * 5f + 6f)
        // The rotation is 0.5 + 0.5 × pickSwing rad, from about 29° to 57°.
        canvas.rotate(Math.toDegrees(pickSwing * 0.5 + 0.5).toFloat())
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_2
        paint.strokeWidth = 0.9f
        canvas.drawLine(0f, 0f, 0f, -8f, paint)
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.METAL_2
        canvas.drawPath(pathOf(-3f, -8f, 3f, -8f, 3.5f, -6.5f, -3.5f, -6.5f), paint)
        // bright edge of the head
        paint.color = SpritePalette.METAL_HI
        canvas.drawRect(-2.5f, -8f, 2.5f, -7.6f, paint)
        canvas.restore()

        // dust cloud when the pick strikes
        if (pickSwing > 0.7f) {
            // Dust appears only in the top 30 % of the swing, where dustPhase runs 0..1; a swing
            // of 0.85 gives 0.5.
            val dustPhase = (pickSwing - 0.7f) / 0.3f
            for (i in 0..3) {
                // Four puffs on angles 1.2 rad apart move outward up to 4 across and 3 up as
                // dustPhase reaches 1, while their alpha falls from 0.6 to 0.
                val ddx = -3f + cos(i * 1.2f) * dustPhase * 4f
                val ddy = 8f - sin(i * 1.2f) * dustPhase * 3f
                paint.color = SpritePalette.rgba(180, 160, 130, (1f - dustPhase) * 0.6f)
                canvas.drawCircle(ddx, ddy, 0.8f + dustPhase * 1.2f, paint)
            }
        }

        // flying chips
        for (i in 0..3) {
            // Chips cycle every 80 / 0.02 = 4000 time units, offset 22 apart.
            val cp = ((t * 0.02f + i * 22f) % 80f) / 80f
            // Even chips fly left and odd ones right, 5..10 units from the centre while rising
            // from y 12 to 2.
            val cpx = (if (i % 2 == 0) -1f else 1f) * (cp * 5f + 5f)
            val cpy = 12f - cp * 10f
            paint.color = SpritePalette.rgba(160, 140, 110, (1f - cp) * 0.3f)
            canvas.drawCircle(cpx, cpy, 0.6f + cp * 1f, paint)
        }

        // ── LEVEL 6+: Hoist cable ──
        if (level >= 6) {
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_DARK
            paint.strokeWidth = 0.3f
            // The cable runs from the scaffold beam at y −8 down to y 2..6, with a period of 2π /
            // 0.003 ≈ 2094 time units.
            val cableLen = 4f + sin(t * 0.003f) * 2f
            canvas.drawLine(0f, -8f, 0f, cableLen, paint)
            paint.style = Paint.Style.FILL
            paint.color = SpritePalette.METAL_3
            canvas.drawCircle(0f, cableLen, 0.7f, paint)
        }
    }

    /**
     * Rows of three blocks, each row 1.7 left and 2.8 up; 8 blocks give rows of 3, 3 and 2. Zero
     * or negative counts draw nothing.
     */
    private fun drawStoneBlocks(canvas: Canvas, paint: Paint, x: Float, y: Float, count: Int) {
        paint.style = Paint.Style.FILL
        for (i in 0 until count) {
            val col = i % 3
            val row = i / 3
            val sx = x + col * 3.5f - row * 1.7f
            val sy = y - row * 2.8f
            val w = 3f
            val h = 2.5f
            // iso block
            paint.shader = LinearGradient(
                sx, sy, sx + w, sy + h,
                intArrayOf(SpritePalette.STONE_4, SpritePalette.STONE_1),
                null,
                Shader.TileMode.CLAMP,
            )
            // The front face is 3 wide, and its top edge rises 0.5 toward the right.
            canvas.drawPath(pathOf(sx, sy, sx + w, sy - 0.5f, sx + w, sy + 2f, sx, sy + h), paint)
            paint.shader = null
            // top face
            paint.color = SpritePalette.STONE_HI
            // The top face reaches 4.5 right and 1.5 up, past the 3-unit front.
            canvas.drawPath(pathOf(sx, sy, sx + 1.5f, sy - 1f, sx + 4.5f, sy - 1.5f, sx + w, sy - 0.5f), paint)
            // side face
            paint.color = SpritePalette.STONE_2
            // The side face joins the front's right edge to the top's far corner at 4.5.
            canvas.drawPath(pathOf(sx + w, sy - 0.5f, sx + 4.5f, sy - 1.5f, sx + 4.5f, sy + 1f, sx + w, sy + 2f), paint)
            // contour
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.STONE_DARK
            paint.strokeWidth = 0.2f
            canvas.drawLine(sx, sy, sx + 1.5f, sy - 1f, paint)
            paint.style = Paint.Style.FILL
        }
    }

    // ===================================================================
    // DRAW FARM — rows of crops, granary
    // ===================================================================

    private fun drawFarmBase(canvas: Canvas, paint: Paint, level: Int) {
        // ── Ground — fertile field ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.DIRT_2
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 26f, 18f, 0f, 6f), paint)
        // crop rows
        val cropRows = 4 + min(level, 4)
        // Row count is 4 + min(level, 4), so 5 at level 1 and 8 from level 4; drawFarmOverlay uses
        // the same count and offsets, so the crops sit on these furrows.
        for (i in 0 until cropRows) {
            // Each row sits in the middle of its band: with 5 rows t is 0.1, 0.3, 0.5, 0.7 and
            // 0.9.
            val t = (i + 0.5f) / cropRows
            val x0 = -22f + t * 12f
            val y0 = 14f + t * 4f
            val x1 = x0 + 22f
            // Each furrow runs 22 right and 11 up from its start.
            val y1 = y0 - 11f
            paint.color = SpritePalette.DIRT_3
            // The strip is 1.5 wide, with a darker line along its upper edge.
            canvas.drawPath(pathOf(x0, y0, x1, y1, x1 + 1.5f, y1 + 0.5f, x0 + 1.5f, y0 + 0.5f), paint)
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.DIRT_4
            paint.strokeWidth = 0.3f
            canvas.drawLine(x0, y0, x1, y1, paint)
            paint.style = Paint.Style.FILL
        }

        // ── Granary (right wall) ──
        val bx = 8f
        val by = -2f
        val bw = 16f
        // The right wall runs from (8, −2) to (24, 3) at the top, down to y 12 on the right and 15
        // on the left.
        paint.shader = LinearGradient(bx, by, bx + bw, 12f, intArrayOf(0xFF7A1A14.toInt(), 0xFF4A0A08.toInt()), null, Shader.TileMode.CLAMP)
        canvas.drawPath(pathOf(bx, by, bx + bw, by + 5f, bx + bw, 12f, bx, 15f), paint)
        paint.shader = null
        // plank lines
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF3A0606.toInt()
        paint.strokeWidth = 0.3f
        for (i in 1..5) {
            val t = i / 6f
            val ox = bx + t * bw
            val oy = by + t * 5f
            // Planks stand at sixths of the wall width, each starting on the sloping top with
            // length 14 − 2t, shrinking slightly across the wall.
            canvas.drawLine(ox, oy, ox, oy + 14f - t * 2f, paint)
        }
        paint.style = Paint.Style.FILL

        // ── Left wall ──
        paint.shader = LinearGradient(-bx, by, bx, 12f, intArrayOf(0xFF5A1410.toInt(), 0xFF8A201A.toInt()), null, Shader.TileMode.CLAMP)
        // The left wall spans x 8 back to −8, sharing the corner at x 8 with the right wall.
        canvas.drawPath(pathOf(bx, by, -bx, by + 5f, -bx, 12f, bx, 15f), paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF3A0606.toInt()
        paint.strokeWidth = 0.3f
        for (i in 1..5) {
            val t = i / 6f
            // Mirrors the right-wall planks, stepping left from x 8.
            val ox = bx - t * bw
            val oy = by + t * 5f
            canvas.drawLine(ox, oy, ox, oy + 14f - t * 2f, paint)
        }
        paint.style = Paint.Style.FILL

        // ── Gabled roof ──
        paint.shader = LinearGradient(bx, -10f, bx, by + 5f, intArrayOf(SpritePalette.STONE_3, SpritePalette.STONE_1), null, Shader.TileMode.CLAMP)
        // The roof quad runs from the peak (8, −7) to the right eave (24, 3), the front point (8,
        // −2) and the left eave (−8, 3).
        canvas.drawPath(pathOf(bx, by - 5f, bx + bw, by + 5f, bx, by, -bx, by + 5f), paint)
        paint.shader = null

        // ── Door ──
        paint.color = 0xFF1A0A08.toInt()
        // The door quad, with two diagonal braces crossing it.
        canvas.drawPath(pathOf(3f, 11f, -3f, 13f, -3f, 16f, 3f, 14f), paint)
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_4
        paint.strokeWidth = 0.5f
        canvas.drawLine(3f, 11f, -3f, 16f, paint)
        canvas.drawLine(3f, 14f, -3f, 13f, paint)
        paint.style = Paint.Style.FILL
        // window
        paint.color = 0xFF1A0A02.toInt()
        // The window is 3 by 2.5; drawFarmOverlay lights the inner 2.4 by 2.1 and draws the
        // mullions.
        canvas.drawRect(1f, 1f, 4f, 3.5f, paint)

        // ── Chimney (level 2+) ──
        if (level >= 2) {
            paint.color = SpritePalette.BRICK_2
            // The chimney spans x 10..12.5 with its rim at −10..−9; the overlay's smoke starts at
            // (11.2, −10), the rim top.
            canvas.drawRect(10f, -9f, 12.5f, -2f, paint)
            paint.color = SpritePalette.BRICK_3
            canvas.drawRect(9.5f, -10f, 13f, -9f, paint)
        }

        // ── Fence ──
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_1
        paint.strokeWidth = 0.4f
        // Five posts every 4 units from x −18, each 2 tall and 0.4 higher per step, tied by one
        // rail.
        for (i in 0..4) {
            val fx = -18f + i * 4f
            val fy = 16f - i * 0.4f
            canvas.drawLine(fx, fy, fx, fy - 2f, paint)
        }
        canvas.drawLine(-18f, 14.5f, -2f, 13f, paint)
        paint.style = Paint.Style.FILL
    }

    // ===== FARM OVERLAY =====

    private fun drawFarmOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()

        // crops swaying in the wind
        val rows = 4 + min(level, 4)
        for (i in 0 until rows) {
            val tr = (i + 0.5f) / rows
            val cx0 = -22f + tr * 12f
            val cy0 = 14f + tr * 4f
            // Crops per row are 5 + level with no cap, so level 10 has 15.
            val crops = 5 + level
            for (j in 0 until crops) {
                val p = j.toFloat() / crops
                val cx = cx0 + p * 22f
                // Crops step evenly along the furrow's 22 across and 11 up, 0.3 below its line.
                val cy = cy0 - p * 11f + 0.3f
                // The sway is ±0.6 with a period of 2π / 0.003 ≈ 2094 time units; the j and row
                // terms put neighbours out of step.
                val sway = sin(t * 0.003f + j * 0.6f + i) * 0.6f
                paint.color = if (j % 3 == 0) SpritePalette.GREEN_3 else SpritePalette.GREEN_2
                paint.style = Paint.Style.FILL
                // Each blade is a thin quad rising 1.2 + 0.05 × level from the furrow, its tip
                // moved by the sway.
                canvas.drawPath(pathOf(cx, cy, cx + sway, cy - (1.2f + level * 0.05f), cx + 0.3f + sway, cy - (1f + level * 0.05f), cx + 0.5f, cy), paint)
            }
        }

        // lit window
        val glowPhase = t * 0.006f
        // The glow runs 0.4..1.0 with a period of 2π / 0.006 ≈ 1047 time units.
        val windowGlow = sin(glowPhase) * 0.3f + 0.7f
        paint.color = SpritePalette.rgba(255, 200, 100, 0.5f + windowGlow * 0.4f)
        paint.setShadowLayer(3f, 0f, 0f, 0xFFFFAA44.toInt())
        // Inset inside the base window at 1..4 across and 1..3.5 down.
        canvas.drawRect(1.3f, 1.2f, 3.7f, 3.3f, paint)
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF3A1A08.toInt()
        paint.strokeWidth = 0.3f
        canvas.drawLine(2.5f, 1f, 2.5f, 3.5f, paint)
        canvas.drawLine(1f, 2.2f, 4f, 2.2f, paint)
        paint.style = Paint.Style.FILL

        // ── LEVEL 2+: Smoke from the chimney ──
        if (level >= 2) {
            for (i in 0..3) {
                val mx = 11.2f
                val my = -10f
                // Four puffs cycling every 1750 time units, offset 16 apart, rising 22 from the
                // rim.
                val rise = ((t * 0.04f + i * 16f) % 70f) / 70f
                val px = mx + sin(rise * 5f + i) * 2f
                paint.color = SpritePalette.rgba(200, 190, 180, (1f - rise) * 0.4f)
                canvas.drawCircle(px, my - rise * 22f, 1.4f + rise * 3f, paint)
            }
        }

        // ── Scarecrow ──
        val scarecrowX = -10f
        val scarecrowY = 14f
        // The tilt is ±0.15 rad, about ±8.6°, with a period of 2π / 0.0025 ≈ 2513 time units.
        val bobble = sin(t * 0.0025f) * 0.15f
        canvas.save()
        // Translating to the post's foot first makes the rotation pivot there.
        canvas.translate(scarecrowX, scarecrowY)
        canvas.rotate(Math.toDegrees(bobble.toDouble()).toFloat())
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.WOOD_1
        paint.strokeWidth = 0.7f
        canvas.drawLine(0f, 0f, 0f, -10f, paint)
        canvas.drawLine(-3f, -7f, 3f, -7f, paint)
        paint.style = Paint.Style.FILL
        // head with eyes
        paint.color = SpritePalette.DIRT_4
        canvas.drawCircle(0f, -10f, 1.5f, paint)
        paint.color = 0xFF0A0604.toInt()
        canvas.drawRect(-0.8f, -10.4f, -0.4f, -10f, paint)
        canvas.drawRect(0.4f, -10.4f, 0.8f, -10f, paint)
        // mouth
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.2f
        canvas.drawLine(-0.5f, -9.5f, 0.5f, -9.5f, paint)
        paint.style = Paint.Style.FILL
        // jacket
        paint.color = 0xFF5A3A2A.toInt()
        canvas.drawPath(pathOf(-2.5f, -8f, 2.5f, -8f, 2f, -3f, -2f, -3f), paint)
        // straw
        paint.style = Paint.Style.STROKE
        paint.color = 0xFF3A1A14.toInt()
        paint.strokeWidth = 0.2f
        canvas.drawLine(-2.5f, -8f, -1.7f, -3.3f, paint)
        canvas.drawLine(2.5f, -8f, 2f, -3.5f, paint)
        paint.color = SpritePalette.WOOD_HI
        // Four short light strokes 0.5 apart at the collar.
        for (i in 0..3) {
            val hx = -1f + i * 0.5f
            canvas.drawLine(hx, -8f, hx + 0.3f, -7f, paint)
        }
        paint.style = Paint.Style.FILL
        canvas.restore()

        // ── LEVEL 4+: Tractor ──
        if (level >= 4) {
            // The tractor sits at (−16, 22), in front of the field.
            drawTractor(canvas, paint, -16f, 22f, time)
        }
    }

    private fun drawTractor(canvas: Canvas, paint: Paint, x: Float, y: Float, time: Long) {
        val t = time.toFloat()
        canvas.save()
        canvas.translate(x, y)
        paint.style = Paint.Style.FILL
        // body
        paint.color = 0xFF4A7A2A.toInt()
        canvas.drawRect(-3f, -3f, 3f, 0f, paint)
        // cabin
        canvas.drawRect(-2f, -5f, 1f, -2.5f, paint)
        // stack
        paint.color = SpritePalette.METAL_DARK
        canvas.drawRect(0.5f, -6f, 1.1f, -4.5f, paint)
        // smoke
        val smokePhase = ((t * 0.05f) % 30f) / 30f
        paint.color = SpritePalette.rgba(180, 170, 160, (1f - smokePhase) * 0.4f)
        canvas.drawCircle(0.8f + smokePhase * 1.5f, -6f - smokePhase * 4f, 0.6f + smokePhase * 0.8f, paint)
        // wheels
        paint.color = SpritePalette.METAL_DARK
        canvas.drawCircle(-2f, 0f, 1.4f, paint)
        canvas.drawCircle(2.5f, 0f, 2f, paint)
        paint.color = SpritePalette.METAL_3
        canvas.drawCircle(-2f, 0f, 0.6f, paint)
        canvas.drawCircle(2.5f, 0f, 0.9f, paint)
        // rotating spoke on the front wheel
        val ang = (t * 0.005f) % (2f * PI.toFloat())
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_4
        paint.strokeWidth = 0.25f
        // A line through the wheel centre (−2, 0) with its ends at ang and ang + π, one unit out
        // on each side, inside the 1.4 wheel.
        canvas.drawLine(-2f + cos(ang), sin(ang), -2f + cos(ang + PI.toFloat()), sin(ang + PI.toFloat()), paint)
        paint.style = Paint.Style.FILL
        // headlight
        paint.color = 0xFFFFF5CC.toInt()
        canvas.drawCircle(-2.5f, -3f, 0.5f, paint)
        canvas.restore()
    }

    // ===================================================================
    // DRAW WALL — fortress walls with merlons
    // ===================================================================

    private fun drawWallBase(canvas: Canvas, paint: Paint, level: Int) {
        // Wall height is 12 + 0.8 per level, capped at 18 from level 8; level 1 gives 12.8 and
        // baseY −4.8. drawWallOverlay repeats both formulas.
        val h = 12f + min(level * 0.8f, 6f)
        val baseY = -h + 8f

        // ── Ground ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.STONE_DARK
        canvas.drawPath(pathOf(-26f, 18f, 0f, 30f, 26f, 18f, 0f, 6f), paint)
        // right face
        paint.shader = LinearGradient(0f, baseY, 24f, baseY + h + 4f, intArrayOf(SpritePalette.STONE_3, SpritePalette.STONE_DARK), null, Shader.TileMode.CLAMP)
        // The right face runs from the front top (0, baseY) to (24, baseY + 8), with its bottom at
        // baseY + h at the front and baseY + h + 4 at the side.
        canvas.drawPath(pathOf(0f, baseY, 24f, baseY + 8f, 24f, baseY + h + 4f, 0f, baseY + h), paint)
        paint.shader = null

        // brick joints (right)
        drawBricks(canvas, paint, 0f, 24f, baseY, baseY + h + 4f, "right")
        // (left)
        paint.shader = LinearGradient(-24f, baseY + 8f, 0f, baseY, intArrayOf(SpritePalette.STONE_2, SpritePalette.STONE_HI), null, Shader.TileMode.CLAMP)
        canvas.drawPath(pathOf(0f, baseY, -24f, baseY + 8f, -24f, baseY + h + 4f, 0f, baseY + h), paint)
        paint.shader = null
        // drawBricks gets the face's x range and the vertical range baseY..baseY + h + 4.
        drawBricks(canvas, paint, -24f, 0f, baseY, baseY + h + 4f, "left")

        // top of the wall
        paint.color = SpritePalette.STONE_4
        canvas.drawPath(pathOf(0f, baseY - 2f, 24f, baseY + 8f, 0f, baseY, -24f, baseY + 8f), paint)
        // capstones
        paint.color = SpritePalette.STONE_HI
        for (i in -3..3) {
            // Seven capstones at x −24..24 every 8 units; by lifts 1.5 per step away from the
            // centre, so the end ones are 4.5 above the middle one.
            val bx = (i + 3) / 6f * 48f - 24f
            val by = baseY + 8f - abs(i) * 1.5f
            val capHalfW = 2f
            canvas.drawPath(
                pathOf(bx - capHalfW, by, bx, by - 1.2f, bx + capHalfW, by, bx, by + 0.5f),
                paint,
            )
        }

        // merlons
        for (i in 0..4) {
            val t = i.toFloat() / 4f
            val lx = -22f + t * 44f
            // Five merlons at x −22, −11, 0, 11 and 22; ly lifts the end ones 2 above the middle.
            val ly = baseY + 8f - abs(t - 0.5f) * 4f
            paint.color = SpritePalette.STONE_2
            canvas.drawRect(lx - 1.5f, ly - 3f, lx + 1.5f, ly, paint)
            paint.color = SpritePalette.STONE_HI
            canvas.drawRect(lx - 1.5f, ly - 3f, lx + 1.5f, ly - 2.4f, paint)
            paint.color = SpritePalette.STONE_DARK
            canvas.drawRect(lx + 1.2f, ly - 3f, lx + 1.5f, ly, paint)
        }

        // ── LEVEL 1+: Moss ──
        if (level >= 1) {
            val mossC = SpritePalette.rgba(70, 100, 50, 0.4f)
            SpriteMath.noisePatch(canvas, paint, -22f, baseY + h * 0.3f, 14f, h * 0.7f, mossC, 1.2f, 71)
            SpriteMath.noisePatch(canvas, paint, 8f, baseY + h * 0.3f, 14f, h * 0.7f, SpritePalette.rgba(60, 85, 45, 0.4f), 1f, 53)
        }

        // ── LEVEL 2+: Dark stains ──
        if (level >= 2) {
            paint.color = SpritePalette.rgba(SpritePalette.BLOOD, 0.65f)
            canvas.save()
            // Rotating about (−8, baseY + h/2), the oval's own centre, tilts it in place.
            canvas.rotate(11.5f, -8f, baseY + h * 0.5f)
            canvas.drawOval(-10.5f, baseY + h * 0.5f - 4f, -5.5f, baseY + h * 0.5f + 4f, paint)
            canvas.restore()
            // crack
            val ckY = baseY + h * 0.55f
            // The crack reuses the stain's color and runs 0.3 h down from 0.55 h.
            canvas.drawPath(pathOf(-9f, ckY, -8.5f, ckY + h * 0.3f, -7.8f, ckY + h * 0.3f, -8.2f, ckY), paint)
            paint.color = SpritePalette.rgba(0x460810, 0.7f)
            canvas.save()
            // The second stain turns about its own centre, (12, baseY + 0.7 h).
            canvas.rotate(-17.2f, 12f, baseY + h * 0.7f)
            canvas.drawOval(10.5f, baseY + h * 0.7f - 2.5f, 13.5f, baseY + h * 0.7f + 2.5f, paint)
            canvas.restore()
        }

        // ── LEVEL 3+: Barbed wire along the top ──
        if (level >= 3) {
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_HI
            paint.strokeWidth = 0.3f
            val wirePath = Path().apply {
                moveTo(-22f, baseY - 1f)
                for (i in 0..10) {
                    val t = i / 10f
                    // The wire's y is baseY − 1 with a ±0.5 sine ripple, lifted by up to 1 toward
                    // both ends.
                    lineTo(-22f + t * 44f, baseY - 1f + sin(t * 6f) * 0.5f - abs(t - 0.5f) * 2f)
                }
            }
            canvas.drawPath(wirePath, paint)
            // barbs
            for (i in 0..11) {
                val t = i / 11f
                // Twelve barbs 4 units apart use the wire's y formula, so they sit on the wire,
                // though not on its vertices, which are 4.4 apart.
                val cx = -22f + t * 44f
                val cy = baseY - 1f + sin(t * 6f) * 0.5f - abs(t - 0.5f) * 2f
                canvas.drawLine(cx - 0.6f, cy - 0.6f, cx + 0.6f, cy + 0.6f, paint)
                canvas.drawLine(cx + 0.6f, cy - 0.6f, cx - 0.6f, cy + 0.6f, paint)
            }
            paint.style = Paint.Style.FILL
        }

        // ── LEVEL 5+: Torches ──
        if (level >= 5) {
            val torchPositions = floatArrayOf(-15f, 0f, 15f)
            for (tx in torchPositions) {
                // Same torch y as drawWallOverlay: x ±15 gives baseY + 2.75 and x 0 gives baseY +
                // 4; each bracket spans 0.5..1.5 below the flame's centre.
                val ty = baseY + 8f - abs((tx + 24f) / 48f - 0.5f) * 4f - 4f
                paint.color = SpritePalette.METAL_DARK
                canvas.drawRect(tx - 0.3f, ty + 0.5f, tx + 0.3f, ty + 1.5f, paint)
            }
        }
    }

    /** Mortar lines on one wall face; the "left" face slopes the other way. */
    private fun drawBricks(canvas: Canvas, paint: Paint, x1: Float, x2: Float, y1: Float, y2: Float, side: String) {
        // w and h are the face's full width and the height y2 − y1, which includes the extra 4 at
        // the side.
        val w = x2 - x1
        val h = y2 - y1
        paint.style = Paint.Style.STROKE
        paint.color = 0x66000000
        paint.strokeWidth = 0.25f
        // horizontal mortar lines
        for (i in 1..3) {
            val t = i / 4f
            if (side == "left") {
                // The two sides swap the line ends, so their mortar slopes mirror each other.
                canvas.drawLine(x1, y1 + 8f - t * h * 0.3f, x2, y1 + t * 8f, paint)
            } else {
                canvas.drawLine(x1, y1 + t * 8f, x2, y1 + 8f - t * h * 0.3f, paint)
            }
        }
        // vertical joints, staggered every other row
        for (row in 0 until 4) {
            val r0 = row / 4f
            val r1 = (row + 1) / 4f
            val offset = (row % 2) * 0.5f
            for (col in 0 until 6) {
                val u = (col + offset) / 6f
                if (u < 0f || u > 1f) continue
                val jx = x1 + u * w
                // slope follows the face's top edge, 8 units lower at the outer end (u 1 on the
                // right face, u 0 on the left), so each joint starts on the face.
                val slope = if (side == "left") (1f - u) * 8f else u * 8f
                val top = y1 + slope
                val span = h - slope
                // Each joint covers its band's share of top..y2; since top + span equals y2 for
                // every joint, all bands end on the same bottom line.
                canvas.drawLine(jx, r0 * span + top, jx, top + span * r1, paint)
            }
        }
        paint.style = Paint.Style.FILL
    }

    // ===== WALL OVERLAY =====

    private fun drawWallOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()
        val h = 12f + min(level * 0.8f, 6f)
        // Has to match drawWallBase so the flames sit on the base's brackets.
        val baseY = -h + 8f

        // torches flicker
        if (level >= 5) {
            val torchPositions = floatArrayOf(-15f, 0f, 15f)
            for ((idx, tx) in torchPositions.withIndex()) {
                // The flicker runs 0.4..1.0; the 1.7 phase per index keeps the three torches out
                // of step.
                val flicker = abs(sin(t * 0.004f + idx * 1.7f)) * 0.6f + 0.4f
                val ty = baseY + 8f - abs((tx + 24f) / 48f - 0.5f) * 4f - 4f
                paint.color = SpritePalette.rgba(255, 40, 40, flicker)
                paint.setShadowLayer(0.3f + flicker * 4f, 0f, 0f, SpritePalette.GLOW_RED)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(tx, ty, 0.8f, paint)
                paint.clearShadowLayer()
            }
        }

        // ── LEVEL 8+: Electric zigzags on the ramparts ──
        if (level >= 8) {
            // The sine exceeds 0.4 for about 37% of each 2π / 0.018 ≈ 349 time-unit period, so the
            // bolts flash on and off.
            val zapWave = sin(t * 0.018f)
            if (zapWave > 0.4f) {
                paint.style = Paint.Style.STROKE
                paint.color = SpritePalette.NEON
                paint.strokeWidth = 0.5f
                paint.setShadowLayer(4f, 0f, 0f, SpritePalette.TESLA)
                for (fi in 0..2) {
                    // Three bolts at x −10, 0 and 10, just above the wall top.
                    val fx = -10f + fi * 10f
                    val fy = baseY - 0.5f
                    canvas.drawPath(
                        Path().apply {
                            moveTo(fx, fy)
                            lineTo(fx + 2f, fy - 1.5f)
                            lineTo(fx - 1f, fy - 2.5f)
                            lineTo(fx + 3f, fy - 3.5f)
                        },
                        paint,
                    )
                }
                paint.clearShadowLayer()
                paint.style = Paint.Style.FILL
            }
        }
    }

    // ===================================================================
    // DRAW TURRET — turret with swaying barrel
    // ===================================================================

    private fun drawTurretBase(canvas: Canvas, paint: Paint, level: Int) {
        val lvl = level.toFloat()

        // ── Ground slab ──
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.METAL_1
        // The slab diamond spans ±22 across and 6..26 down.
        canvas.drawPath(pathOf(-22f, 16f, 0f, 26f, 22f, 16f, 0f, 6f), paint)
        // diagonal grating
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_3
        paint.strokeWidth = 0.3f
        // Sixteen parallel diagonals stepping 3 across and 0.5 up.
        for (i in -8..7) {
            canvas.drawLine(i * 3f - 3f, 22f - i * 0.5f, i * 3f + 3f, 16f - i * 0.5f, paint)
        }
        paint.color = SpritePalette.METAL_DARK
        paint.strokeWidth = 0.6f
        canvas.drawPath(
            Path().apply {
                moveTo(-22f, 16f)
                lineTo(0f, 26f)
                lineTo(22f, 16f)
            },
            paint,
        )
        paint.style = Paint.Style.FILL

        // bolts
        paint.color = SpritePalette.METAL_HI
        for (i in 0..5) {
            val a = i / 6f * 2f * PI.toFloat()
            // Six bolts on an ellipse with radii 16 and 7, centred at (0, 16).
            canvas.drawCircle(cos(a) * 16f, 16f + sin(a) * 7f, 0.4f, paint)
        }

        // sandbags left/right
        for (i in -1..1 step 2) {
            drawSandbag(canvas, paint, i * 18f, 13f, 5f, 3f)
            drawSandbag(canvas, paint, i * 16f, 9f, 5f, 3f)
        }

        // ── Turret base ring ──
        paint.color = SpritePalette.METAL_DARK
        // The dark ring under the dome forms a rim below the housing base.
        canvas.drawOval(-8f, 1.5f, 8f, 6.5f, paint)
        // bottom surface
        paint.shader = LinearGradient(-8f, -2f, 8f, 4f, intArrayOf(SpritePalette.METAL_4, SpritePalette.METAL_2, SpritePalette.METAL_DARK), floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        val housePath = Path().apply {
            moveTo(-8f, 4f)
            cubicTo(-8f, -2f, 8f, -2f, 8f, 4f)
            lineTo(8f, 4f)
            cubicTo(8f, 6f, -8f, 6f, -8f, 4f)
            close()
        }
        canvas.drawPath(housePath, paint)
        paint.shader = null

        // Level-specific housing (static drawing — barrel drawn in Overlay)
        val houseH = 10f + min(lvl * 0.6f, 4f)
        // octagonal housing
        canvas.save()
        // The housing and its lamp sockets are drawn 3 units up; drawTurretOverlay applies the
        // same translate before drawing the lights.
        canvas.translate(0f, -3f)
        val faces = 8
        val fx = FloatArray(faces)
        val fy = FloatArray(faces)
        for (i in 0 until faces) {
            // Vertices start at −π/8 and step π/4, so each axis direction falls between two
            // vertices.
            val a = i.toFloat() / faces * 2f * PI.toFloat() - PI.toFloat() / 8f
            fx[i] = cos(a) * 7f
            // Halving y squashes the octagon into an ellipse with radii 7 and 3.5.
            fy[i] = sin(a) * 7f * 0.5f
        }
        // front faces brighter
        for (i in 0 until faces) {
            val next = (i + 1) % faces
            val a = (i + 0.5f) / faces * PI.toFloat() * 2f
            // shade is cos(a − 3π/4), in −1..1 and highest for faces near 135°; facetTone receives
            // it with the base, bright and dark colors.
            val shade = cos(a - PI.toFloat() * 0.75f)
            paint.color = SpriteMath.facetTone(SpritePalette.METAL_2, SpritePalette.METAL_HI, SpritePalette.METAL_DARK, shade)
            // Each face is the quad from its base edge straight up houseH; houseH is 10 + 0.6 per
            // level capped at 14, so level 1 gives 10.6.
            canvas.drawPath(
                pathOf(
                    fx[i],
                    fy[i],
                    fx[next],
                    fy[next],
                    fx[next],
                    fy[next] - houseH,
                    fx[i],
                    fy[i] - houseH,
                ),
                paint,
            )
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_DARK
            paint.strokeWidth = 0.25f
            canvas.drawLine(fx[i], fy[i], fx[i], fy[i] - houseH, paint)
            paint.style = Paint.Style.FILL
        }
        // top face
        val capPath = Path().apply {
            for (i in 0 until faces) {
                if (i == 0) moveTo(fx[i], fy[i] - houseH) else lineTo(fx[i], fy[i] - houseH)
            }
            close()
        }
        paint.color = SpritePalette.METAL_4
        canvas.drawPath(capPath, paint)
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_HI
        paint.strokeWidth = 0.3f
        canvas.drawPath(capPath, paint)
        paint.style = Paint.Style.FILL

        // ── Barrel (handled in Overlay, this is static part) ──
        // antenna
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_DARK
        paint.strokeWidth = 0.4f
        // The antenna top is at −houseH − 5 − 0.3 lvl in this translated frame; the overlay draws
        // its green light at the same point.
        canvas.drawLine(-4f, -houseH, -4f, -houseH - 5f - lvl * 0.3f, paint)
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.METAL_3
        canvas.drawCircle(-4f, -houseH - 5f - lvl * 0.3f, 0.5f, paint)
        // status lamp socket
        paint.color = 0xFF1A0A05.toInt()
        // The socket is at −0.6 houseH; the overlay draws its red blink on it.
        canvas.drawCircle(0f, -houseH * 0.6f, 1.5f, paint)
        canvas.restore()

        // ── LEVEL 2+: Ladder on the side ──
        if (level >= 2) {
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_DARK
            paint.strokeWidth = 0.3f
            // The ladder reaches 0.3 houseH above y −3: level 2 (houseH 11.2) gives about 3.36.
            val ladderRise = houseH * 0.3f
            canvas.drawLine(-7f, 6f, -7f, -3f - ladderRise, paint)
            canvas.drawLine(-8.2f, 6f, -8.2f, -3f - ladderRise, paint)
            for (i in 0..4) {
                // Five rungs from y 5 upward, spaced (9 + ladderRise) / 5 apart.
                val ay = 5f - i * (9f + ladderRise) / 5f
                canvas.drawLine(-8.2f, ay, -7f, ay, paint)
            }
            paint.style = Paint.Style.FILL
        }

        // ── LEVEL 4+: Scattered shell casings ──
        if (level >= 4) {
            // The seed is 17 at every level, unlike the ore pile's level-based seed.
            val rand = SeededRand(17)
            for (i in 0..9) {
                val sx = -10f + rand.next() * 20f
                val sy = 13f + rand.next() * 6f
                paint.color = 0xFFC9A346.toInt()
                canvas.drawRect(sx, sy, sx + 0.8f, sy + 0.3f, paint)
                paint.color = 0xFF7A6020.toInt()
                canvas.drawRect(sx, sy + 0.3f, sx + 0.8f, sy + 0.4f, paint)
            }
        }
    }

    // ===== TURRET OVERLAY =====

    private fun drawTurretOverlay(canvas: Canvas, paint: Paint, level: Int, time: Long) {
        val t = time.toFloat()
        val lvl = level.toFloat()

        // Same houseH as drawTurretBase, needed to land on the socket and the antenna top.
        val houseH = 10f + min(lvl * 0.6f, 4f)
        // blinking
        canvas.save()
        // Matches the base's translate of 3 units up.
        canvas.translate(0f, -3f)
        // Red runs 0.6..1.0 on the status socket, with a period of π / 0.008 ≈ 393 time units.
        val redBlink = 0.6f + 0.4f * abs(sin(t * 0.008f))
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.rgba(255, 80, 80, redBlink)
        paint.setShadowLayer(0.3f + redBlink * 3f, 0f, 0f, SpritePalette.GLOW_RED)
        canvas.drawCircle(0f, -houseH * 0.6f, 0.9f, paint)
        paint.clearShadowLayer()
        // Green runs 0.4..1.0 at the antenna tip, with a period of π / 0.005 ≈ 628.
        val greenBlink = 0.4f + 0.6f * abs(sin(t * 0.005f))
        paint.color = SpritePalette.rgba(120, 255, 120, greenBlink)
        paint.setShadowLayer(0.3f + greenBlink * 3f, 0f, 0f, SpritePalette.GLOW_GREEN)
        canvas.drawCircle(-4f, -houseH - 5f - lvl * 0.3f, 0.3f, paint)
        paint.clearShadowLayer()
        canvas.restore()

        // ── Swaying barrel (turret heading) ──
        val headingAngle = sin(t * 0.0015f) * 0.7f
        // Multiplication and % bind left to right, so this is (t × 0.006) mod 1, one cycle every 1
        // / 0.006 ≈ 167 time units.
        val firePhase = t * 0.006f % 1f
        // Over the first 0.15 of the cycle the barrel pulls back by up to 1.2 units (0.1 gives
        // −0.8), then snaps forward for the rest.
        val recoil = if (firePhase < 0.15f) -firePhase * 8f else 0f
        canvas.save()
        // The pivot is at −3 − 0.55 houseH, about the middle of the housing in the base's
        // translated frame.
        canvas.translate(0f, -3f - houseH * 0.55f)
        canvas.rotate(Math.toDegrees(headingAngle.toDouble()).toFloat())

        // yoke
        paint.color = SpritePalette.METAL_2
        canvas.drawRect(-2f, -1.5f, 2f, 1.5f, paint)
        paint.color = SpritePalette.METAL_DARK
        canvas.drawRect(-2f, -1.5f, 2f, -0.9f, paint)
        canvas.drawRect(-2f, 1f, 2f, 1.5f, paint)

        // barrel length (scales with level)
        val barrelLen = 11f + min(lvl * 0.5f, 3f)
        paint.color = SpritePalette.METAL_DARK
        // The barrel starts 2 from the pivot and is 11 + 0.5 per level long, capped at 14 from
        // level 6; recoil shifts both ends.
        canvas.drawRect(2f + recoil, -0.8f, 2f + barrelLen + recoil, 0.8f, paint)
        paint.color = SpritePalette.METAL_4
        canvas.drawRect(2f + recoil, -0.8f, 2f + barrelLen + recoil, -0.4f, paint)

        // recoil spring
        paint.style = Paint.Style.STROKE
        paint.color = SpritePalette.METAL_HI
        paint.strokeWidth = 0.2f
        for (i in 0..4) {
            val sx = 3f + recoil + i * 1.6f
            canvas.drawLine(sx, -1f, sx, 1f, paint)
        }
        paint.style = Paint.Style.FILL

        // muzzle
        paint.color = 0xFF0A0604.toInt()
        canvas.drawCircle(2f + barrelLen + recoil, 0f, 0.7f, paint)

        // flash
        if (firePhase < 0.1f) {
            // The flash lasts the first 0.1 of the cycle; fa falls from 1 to 0 and the radius from
            // 3 to 1.5, just beyond the muzzle.
            val fa = (0.1f - firePhase) / 0.1f
            paint.color = SpritePalette.rgba(255, 220, 120, fa)
            paint.setShadowLayer(8f, 0f, 0f, 0xFFFFAA44.toInt())
            canvas.drawCircle(2f + barrelLen + recoil + 1f, 0f, 1.5f + fa * 1.5f, paint)
            paint.clearShadowLayer()
        }

        // ── LEVEL 3+: Dual barrel ──
        if (level >= 3) {
            paint.color = SpritePalette.METAL_DARK
            // The second barrel sits above the first at y −2.2..−0.9, with the same length and
            // recoil.
            canvas.drawRect(2f + recoil, -2.2f, 2f + barrelLen + recoil, -0.9f, paint)
            paint.color = SpritePalette.METAL_4
            canvas.drawRect(2f + recoil, -2.2f, 2f + barrelLen + recoil, -1.9f, paint)
            paint.color = 0xFF0A0604.toInt()
            canvas.drawCircle(2f + barrelLen + recoil, -1.6f, 0.5f, paint)
            // cooling ribs
            paint.style = Paint.Style.STROKE
            paint.color = SpritePalette.METAL_3
            paint.strokeWidth = 0.15f
            for (i in 0..3) {
                val rx = 3f + recoil + i * 2f
                canvas.drawLine(rx, -2.1f, rx, -1f, paint)
            }
            paint.style = Paint.Style.FILL
        }

        // ── LEVEL 7+: Armor plates along the barrels ──
        if (level >= 7) {
            paint.color = SpritePalette.METAL_DARK
            // The plates are 0.85 of the barrel length, one below the lower barrel and one above
            // the upper.
            val plateLen = barrelLen * 0.85f
            canvas.drawRect(2f + recoil, 1f, 2f + plateLen + recoil, 2f, paint)
            canvas.drawRect(2f + recoil, -3.2f, 2f + plateLen + recoil, -2.2f, paint)
        }

        // ammo drum
        if (level >= 5) {
            paint.color = 0xFF3A3A1A.toInt()
            // The drum box spans x 0.5..3 above the yoke and turns with the heading.
            canvas.drawRect(0.5f, -3.5f, 3f, -2f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = 0xFF7A7A3A.toInt()
            paint.strokeWidth = 0.2f
            canvas.drawRect(0.5f, -3.5f, 3f, -2f, paint)
            paint.style = Paint.Style.FILL
        }

        // One restore undoes both the translate and the rotation.
        canvas.restore()
    }

    // ===================================================================
    // FALLBACK
    // ===================================================================

    private fun drawGenericBase(canvas: Canvas, paint: Paint, level: Int) {
        paint.style = Paint.Style.FILL
        paint.color = SpritePalette.STONE_2
        // A plain diamond spanning ±20 across and ±16 down, the same at every level.
        canvas.drawPath(pathOf(0f, -16f, 20f, 0f, 0f, 16f, -20f, 0f), paint)
    }
}
