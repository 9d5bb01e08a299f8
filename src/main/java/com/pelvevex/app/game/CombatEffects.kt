/*
 * Keeps short-lived combat visuals as mutable records in six lists: fireMuzzleAt, explodeKill and
 * impactAt add records, update ages and moves them, and draw paints them. Each record counts its
 * own lifeMs up from zero, and update drops it once lifeMs passes maxLifeMs. Draw turns the ratio
 * lifeMs / maxLifeMs into fading alpha, growth or shrinkage. Draw only reads this state, so update
 * must be called with the elapsed milliseconds each frame for anything to move or expire. The
 * Paint objects are shared fields: draw overwrites their alpha for each item and then puts back
 * the defaults.
 */
package com.pelvevex.app.game

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Visual combat effects:
 *   • Muzzle flash radial burst and bullet trail (per shot)
 *   • Bullet impact spark with a small blood scatter
 *   • Blood splatter particles on kill
 *   • Smoke puffs on death
 *   • Lingering corpses
 */
class CombatEffects {

    /**
     * A muzzle flash lasting 120 ms, drawn as a glow, a core and `rays` dots spaced evenly around
     * the circle.
     */
    private data class Flash(
        var x: Float, var y: Float,
        var lifeMs: Long = 0,
        val maxLifeMs: Long = 120,
        val rays: Int = 6,
        val color: Int
    )

    /**
     * A straight line from the shooter to the target that fades out over 180 ms.
     */
    private data class Trail(
        var ax: Float, var ay: Float,  // start
        var bx: Float, var by: Float,  // end
        var lifeMs: Long = 0,
        val maxLifeMs: Long = 180
    )

    /**
     * An expanding ring with four rays, used for both kills and bullet impacts.
     */
    private data class KillSpark(
        var x: Float, var y: Float,
        var lifeMs: Long = 0,
        val maxLifeMs: Long = 350
    )

    /**
     * A blood droplet with a velocity in pixels per second; update applies gravity to vy.
     */
    private data class BloodPart(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var lifeMs: Long,
        val maxLifeMs: Long,
        val radius: Float
    )

    /**
     * A puff that grows and drifts upward, since y decreases over its 900 ms life.
     */
    private data class Smoke(
        var x: Float, var y: Float,
        var radius: Float,
        var lifeMs: Long = 0,
        val maxLifeMs: Long = 900
    )

    // Lingering dead-zombie remnants with a blood pool; they fade over their lifetime.
    private data class Corpse(
        val x: Float, val y: Float,
        val rotation: Float,
        var lifeMs: Long = 0,
        val maxLifeMs: Long = 8_000
    )

    /**
     * At most 31 flashes can exist at once, because fireMuzzleAt returns early when there are more
     * than 30.
     */
    private val flashes   = mutableListOf<Flash>()
    private val trails    = mutableListOf<Trail>()
    private val bloodParts= mutableListOf<BloodPart>()
    private val smokes    = mutableListOf<Smoke>()
    private val sparks    = mutableListOf<KillSpark>()
    /**
     * Capped at 60 by explodeKill.
     */
    private val corpses   = mutableListOf<Corpse>()

    private val flashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 220, 120)
        style = Paint.Style.FILL
        maskFilter = BlurMaskFilter(8f, BlurMaskFilter.Blur.NORMAL)
    }
    private val flashCorePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 255, 220)
        style = Paint.Style.FILL
    }
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 255, 200, 100)
        strokeWidth = 2.5f
        style = Paint.Style.STROKE
        maskFilter = BlurMaskFilter(2f, BlurMaskFilter.Blur.NORMAL)
    }
    private val bloodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(230, 168, 30, 30)
        style = Paint.Style.FILL
    }
    private val smokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(180, 80, 80, 85)
        style = Paint.Style.FILL
        maskFilter = BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL)
    }
    private val sparkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 80, 60)
        style = Paint.Style.STROKE
        strokeWidth = 2f
        maskFilter = BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL)
    }
    private val corpsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 25, 20, 22)
        style = Paint.Style.FILL
    }
    private val corpseBloodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 168, 30, 30)
        style = Paint.Style.FILL
    }

    private val rng = Random.Default

    // ---------- public effect API ----------

    fun fireMuzzleAt(bx: Float, by: Float, zx: Float, zy: Float) {
        // When the cap is hit, neither the flash nor its trail is added, so a trail is never
        // created without a flash.
        if (flashes.size > 30) return
        flashes += Flash(x = bx, y = by, color = Color.argb(255, 255, 200, 120))
        trails += Trail(bx, by, zx, zy)
    }

    fun explodeKill(x: Float, y: Float) {
        repeat(12) {
            // 6.28 is roughly 2π, so the angle is uniform over a full turn.
            val a = rng.nextFloat() * 6.28f
            val sp = 30f + rng.nextFloat() * 50f
            bloodParts += BloodPart(
                x = x, y = y,
                vx = cos(a) * sp,
                vy = sin(a) * sp - 20f,
                lifeMs = 0,
                maxLifeMs = 500L + rng.nextLong(400L),
                radius = 1.5f + rng.nextFloat() * 2.5f
            )
        }
        // The smoke and spark start 4 px above the kill point.
        smokes.add(Smoke(x, y - 4f, radius = 8f))
        sparks.add(KillSpark(x, y - 4f))
        // Leave a lingering corpse on the ground
        if (corpses.size < 60) corpses.add(Corpse(x, y, rotation = (rng.nextFloat() - 0.5f) * 80f))
    }

    fun impactAt(x: Float, y: Float) {
        sparks.add(KillSpark(x, y))
        // Small scatter of blood/debris
        repeat(4) {
            val a = rng.nextFloat() * 6.28f
            // Speeds are 15 to 40, about half of explodeKill's 30 to 80, so the impact scatter
            // stays small.
            val sp = 15f + rng.nextFloat() * 25f
            bloodParts += BloodPart(
                x = x, y = y,
                vx = cos(a) * sp,
                vy = sin(a) * sp - 10f,
                lifeMs = 0, maxLifeMs = 350,
                radius = 1f + rng.nextFloat() * 1.5f
            )
        }
    }

    // ---------- tick ----------

    fun update(deltaMs: Long) {
        // Converts milliseconds to seconds, because velocities, gravity and growth rates are all
        // per second.
        val dt = deltaMs / 1000f
        // The removeAll predicates both advance each record and decide whether to drop it, so
        // every element is aged exactly once per call. Removal uses a strict >, so a record whose
        // lifeMs equals its max survives one more frame and is drawn at t = 1, where its alpha is
        // 0.
        flashes.removeAll { it.apply { lifeMs += deltaMs }.lifeMs > it.maxLifeMs }
        trails.removeAll  { it.apply { lifeMs += deltaMs }.lifeMs > it.maxLifeMs }
        bloodParts.removeAll {
            it.lifeMs += deltaMs
            // Position moves with the velocity from before gravity is applied this step.
            it.x += it.vx * dt; it.y += it.vy * dt
            it.vy += 130f * dt   // gravity
            it.lifeMs > it.maxLifeMs
        }
        smokes.removeAll {
            it.lifeMs += deltaMs
            // Radius grows 25 px/s, so a puff reaches 8 + 22.5 = 30.5 at 900 ms. Draw then scales
            // it by (1 + t), giving about 61 px on screen.
            it.radius += 25f * dt
            it.y -= 10f * dt
            it.lifeMs > it.maxLifeMs
        }
        sparks.removeAll  { it.apply { lifeMs += deltaMs }.lifeMs > it.maxLifeMs }
        corpses.removeAll { it.apply { lifeMs += deltaMs }.lifeMs > it.maxLifeMs }
    }

    /**
     * Drops every effect at once, corpses included.
     */
    fun clear() {
        flashes.clear(); trails.clear(); bloodParts.clear()
        smokes.clear(); sparks.clear(); corpses.clear()
    }

    // ---------- render ----------

    fun draw(canvas: Canvas, @Suppress("UNUSED_PARAMETER") zoom: Float) {
        // ── Corpses ──────────────────────────────────────────────────────────
        for (cp in corpses) {
            // Corpses fade only to half strength. At 4000 of 8000 ms the fade is 0.75, giving
            // alpha 165; at the end it is 110.
            val fade = 1f - (cp.lifeMs.toFloat() / cp.maxLifeMs) * 0.5f
            val alpha = (220 * fade).toInt().coerceIn(0, 220)
            // Blood pool beneath corpse
            corpseBloodPaint.alpha = (alpha * 0.5f).toInt()
            // The pool is not rotated, and it is drawn before the body so the body sits on top.
            canvas.drawOval(cp.x - 18f, cp.y - 5f, cp.x + 18f, cp.y + 5f, corpseBloodPaint)
            // Body silhouette (top-down: oval rotated)
            corpsePaint.alpha = alpha
            // save and restore keep the translate and rotate from leaking into the other effects
            // drawn later.
            canvas.save()
            canvas.translate(cp.x, cp.y)
            canvas.rotate(cp.rotation)
            canvas.drawOval(-12f, -3f, 12f, 3f, corpsePaint)
            canvas.restore()
        }
        // Puts the default alphas back, because the shared paints keep the last corpse's values.
        corpsePaint.alpha = 220
        corpseBloodPaint.alpha = 140

        // ── Smoke ─────────────────────────────────────────────────────────────
        for (sm in smokes) {
            val t = sm.lifeMs.toFloat() / sm.maxLifeMs
            val alpha = (160 * (1f - t)).toInt().coerceIn(0, 160)
            smokePaint.alpha = alpha
            // Radius t scaling adds to the growth from update.
            canvas.drawCircle(sm.x, sm.y, sm.radius * (1f + t), smokePaint)
        }
        smokePaint.alpha = 180

        // ── Bullet trails ─────────────────────────────────────────────────────
        for (tr in trails) {
            val t = tr.lifeMs.toFloat() / tr.maxLifeMs
            val alpha = (220 * (1f - t)).toInt().coerceIn(0, 220)
            trailPaint.alpha = alpha
            canvas.drawLine(tr.ax, tr.ay, tr.bx, tr.by, trailPaint)
        }
        trailPaint.alpha = 220

        // ── Blood particles ───────────────────────────────────────────────────
        for (bp in bloodParts) {
            val t = bp.lifeMs.toFloat() / bp.maxLifeMs
            val alpha = (230 * (1f - t)).toInt().coerceIn(0, 230)
            bloodPaint.alpha = alpha
            canvas.drawCircle(bp.x, bp.y, bp.radius, bloodPaint)
        }
        bloodPaint.alpha = 230

        // ── Impact sparks ─────────────────────────────────────────────────────
        for (sp in sparks) {
            val t = sp.lifeMs.toFloat() / sp.maxLifeMs
            val alpha = (220 * (1f - t)).toInt().coerceIn(0, 220)
            sparkPaint.alpha = alpha
            // The ring grows from 4 to 20 px over the spark's life.
            val r = 4f + t * 16f
            canvas.drawCircle(sp.x, sp.y, r, sparkPaint)
            // Burst rays
            sparkPaint.strokeWidth = (3f - t * 2f).coerceAtLeast(0.5f)
            for (ri in 0 until 4) {
                // Four rays 90 degrees apart, which turn a further 30 degrees over the spark's
                // life. The value is converted to radians for cos and sin.
                val ang = (ri * 90f + t * 30f) * (PI / 180.0).toFloat()
                canvas.drawLine(
                    sp.x + cos(ang) * r * 0.8f, sp.y + sin(ang) * r * 0.8f,
                    sp.x + cos(ang) * r * 1.4f, sp.y + sin(ang) * r * 1.4f,
                    sparkPaint
                )
            }
        }
        sparkPaint.alpha = 220
        // The ray loop changed the stroke width, so both stroke width and alpha are reset here.
        sparkPaint.strokeWidth = 2f

        // ── Muzzle flashes (geometric rays) ──────────────────────────────────
        for (f in flashes) {
            // Here t runs down from 1 to 0. At 60 of 120 ms, t is 0.5: alpha is 127, and the ray
            // dots sit 8 px out with a 1.5 px radius.
            val t = 1f - f.lifeMs.toFloat() / f.maxLifeMs
            val a = (255 * t).toInt().coerceIn(0, 255)
            flashPaint.alpha = a
            // Blurred glow with a bright central core
            canvas.drawCircle(f.x, f.y, 10f, flashPaint)
            flashCorePaint.alpha = a
            canvas.drawCircle(f.x, f.y, 4f, flashCorePaint)
            // Radial rays
            flashPaint.alpha = (a * 0.7f).toInt()
            for (r in 0 until f.rays) {
                val ang = r * (360f / f.rays) * (PI / 180.0).toFloat()
                val len = 16f * t
                canvas.drawCircle(
                    f.x + cos(ang) * len,
                    f.y + sin(ang) * len,
                    3f * t,
                    flashPaint
                )
            }
        }
        flashPaint.alpha = 255
        flashCorePaint.alpha = 255
    }

    /**
     * Total number of live effect records across all six lists.
     */
    fun count(): Int = flashes.size + trails.size + bloodParts.size + smokes.size + sparks.size + corpses.size
}
