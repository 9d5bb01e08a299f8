/*
 * Draws animated zombie figures straight onto an Android Canvas from ovals, quadratic paths and
 * tapered quads, with no images. The public draw routes a type string to one of four body
 * builders, or to drawDead, which replays the same builder tipped on its side inside a translucent
 * layer. Each builder turns time and frame into sine phases, places feet, legs, torso, arms, neck
 * and head back to front so later shapes cover earlier ones, and calls shared helpers for limbs,
 * heads, hair, stains and tatters. Every call shares the single Paint and Path held by the object,
 * so drawing must happen from one thread at a time, with colour, style and alpha set just before
 * the shapes that need them.
 */
package com.pelvevex.app.sprites

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Vector zombie drawing without bitmaps. The horror is produced by organic curved shapes,
 * deep colour shading, irregular blood/wound details and asymmetry.
 */
object ZombieSprites {

    // Muted corpse greens
    private const val SKIN_LIGHT = 0xFF6E7A6F.toInt()
    private const val SKIN_MID = 0xFF566159.toInt()
    private const val SKIN_SHADOW = 0xFF3A4438.toInt()
    private const val SKIN_HL = 0xFF8A9489.toInt()
    private const val WOUND_DARK = 0xFF3A1010.toInt()
    private const val WOUND_MID = 0xFF5C1A1A.toInt()
    private const val BLOOD_DRY = 0xFF6B1F1A.toInt()
    private const val BLOOD_FRESH = 0xFFA81E1E.toInt()
    private const val EYE_GLOW = 0xFFFF3030.toInt()
    private const val EYE_RED = 0xFFA81E1E.toInt()       // glowing red iris
    private const val EYE_WHITE = 0xFFE8E4D4.toInt()
    private const val TEETH = 0xFF9E9685.toInt()
    private const val BONE = 0xFFC8BFA8.toInt()
    private const val BONE_SHADOW = 0xFF8A8270.toInt()
    private const val HAIR_DARK = 0xFF1A1612.toInt()
    /**
     * Each cloth colour is paired with an _HL shade, which the builders pass as the middle or
     * light tone of organicLimb or paint as a fold over the darker base.
     */
    private const val CLOTH1 = 0xFF2A2520.toInt()
    private const val CLOTH1_HL = 0xFF3A332C.toInt()
    private const val CLOTH2 = 0xFF453C38.toInt()
    private const val CLOTH2_HL = 0xFF564A44.toInt()
    private const val CLOTH3 = 0xFF1F2622.toInt()
    private const val CLOTH3_HL = 0xFF2C3530.toInt()

    /**
     * One Paint serves every shape; colour, alpha, style, stroke width and cap are overwritten
     * step by step, and steps that switch to STROKE or lower alpha switch back to FILL and 255
     * because the following steps assume them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = false
        isDither = true
    }
    /**
     * Scratch outline reused for every custom shape: each shape calls reset first, otherwise the
     * new outline would be appended to the previous one and both would be painted again.
     */
    private val path = Path()
    private val rect = RectF()

    /**
     * Main entry: draw a zombie at (x,y) = feet position.
     */
    fun draw(
        canvas: Canvas,
        type: String,
        x: Float,
        y: Float,
        size: Float = 32f,
        time: Long = 0L,
        frame: Int = 0,
        isDead: Boolean = false
    ) {
        // Checked before the type switch so a dead flag overrides it; drawDead does its own type
        // dispatch on the rotated canvas.
        if (isDead) {
            drawDead(canvas, type, x, y, size, time, frame)
            return
        }
        // Any unknown or misspelt type, including an empty string, falls through to the shambler.
        when (type) {
            "shambler" -> drawShambler(canvas, x, y, size, time, frame)
            "runner" -> drawRunner(canvas, x, y, size, time, frame)
            "brute" -> drawBrute(canvas, x, y, size, time, frame)
            "crawler" -> drawCrawler(canvas, x, y, size, time, frame)
            else -> drawShambler(canvas, x, y, size, time, frame)
        }
    }

    // ---------- shared helpers ----------

    /** ground shadow */
    private fun shadow(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, alpha: Float) {
        // The colour comes from SpritePalette.rgba and the alpha is then set again from the same
        // fraction scaled to 0..255 and clamped: 0.5 gives 127, 1.2 gives 255. It goes back to 255
        // afterwards since the next shape of every builder expects an opaque paint.
        paint.color = SpritePalette.rgba(0x000000, alpha)
        paint.style = Paint.Style.FILL
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        // w and h are half-extents, so the oval spans 2w by 2h around (x, y); the shambler at size
        // 32 passes w = 17.6 and h = 5.76.
        canvas.drawOval(x - w, y - h, x + w, y + h, paint)
        paint.alpha = 255
    }

    /**
     * Draw an organic limb between two points as a tapered shape.
     * Thickness at each end differs to feel organic, not stick-like.
     */
    private fun organicLimb(
        canvas: Canvas,
        ax: Float, ay: Float,
        bx: Float, by: Float,
        thickA: Float, thickB: Float,
        colShadow: Int, colMid: Int, colLight: Int
    ) {
        val dx = bx - ax
        val dy = by - ay
        // The length is floored at 0.001 so two identical endpoints do not divide by zero; in that
        // case the perpendicular is zero and all three quads collapse to nothing visible.
        val len = sqrt(dx * dx + dy * dy).coerceAtLeast(0.001f)
        // perpendicular
        val px = -dy / len
        val py = dx / len

        paint.style = Paint.Style.FILL
        // shadow edge
        path.reset()
        // Full-width quad from thickA at a to thickB at b in the shadow colour; only the strips
        // the mid layer leaves uncovered stay visible.
        path.moveTo(ax + px * thickA, ay + py * thickA)
        path.lineTo(bx + px * thickB, by + py * thickB)
        path.lineTo(bx - px * thickB, by - py * thickB)
        path.lineTo(ax - px * thickA, ay - py * thickA)
        path.close()
        paint.color = colShadow
        canvas.drawPath(path, paint)
        // mid
        path.reset()
        // The mid layer runs from +0.85 to -0.4 of the thickness, so with thickA 4 it covers +3.4
        // to -1.6, leaving a thin dark rim of 0.6 on the plus edge and a wide one of 2.4 on the
        // minus edge.
        path.moveTo(ax + px * thickA * 0.85f, ay + py * thickA * 0.85f)
        path.lineTo(bx + px * thickB * 0.85f, by + py * thickB * 0.85f)
        path.lineTo(bx - px * thickB * 0.4f, by - py * thickB * 0.4f)
        path.lineTo(ax - px * thickA * 0.4f, ay - py * thickA * 0.4f)
        path.close()
        paint.color = colMid
        canvas.drawPath(path, paint)
        // highlight
        path.reset()
        // The highlight lies wholly on the plus side, between 0.25 and 0.6 of the thickness, so
        // which side looks lit depends on the a-to-b direction; swapping the endpoints moves it to
        // the other edge.
        path.moveTo(ax + px * thickA * 0.6f, ay + py * thickA * 0.6f)
        path.lineTo(bx + px * thickB * 0.6f, by + py * thickB * 0.6f)
        path.lineTo(bx + px * thickB * 0.25f, by + py * thickB * 0.25f)
        path.lineTo(ax + px * thickA * 0.25f, ay + py * thickA * 0.25f)
        path.close()
        paint.color = colLight
        canvas.drawPath(path, paint)
    }

    /** head: bare skull-ish head + sunken eyes with glowing red irises + gaping jaw */
    private fun drawHead(canvas: Canvas, cx: Float, cy: Float, r: Float, lookDir: Float) {
        // skull
        paint.style = Paint.Style.FILL
        paint.color = SKIN_SHADOW
        // Shadow skull is 1.05r by 1.15r and shifted 0.1r right and 0.05r down, so a dark rim
        // shows on the lower right behind the mid oval drawn next.
        canvas.drawOval(cx - r * 1.05f + r * 0.1f, cy - r * 1.15f + r * 0.05f, cx + r * 1.05f + r * 0.1f, cy + r * 1.15f + r * 0.05f, paint)
        paint.color = SKIN_MID
        canvas.drawOval(cx - r * 0.95f, cy - r * 1.08f, cx + r * 0.95f, cy + r * 1.08f, paint)
        // lighter patch on the upper left
        paint.color = SKIN_LIGHT
        // Box centred at (cx - 0.15r, cy - 0.25r) with half sizes 0.6r by 0.5r, placing the light
        // patch up and to the left over the mid oval.
        canvas.drawOval(cx - r * 0.6f - r * 0.15f, cy - r * 0.5f - r * 0.25f, cx - r * 0.15f + r * 0.6f, cy - r * 0.25f + r * 0.5f, paint)
        // sunken, shadowed patch on the right side of the face
        path.reset()
        path.moveTo(cx + r * 0.5f, cy - r * 0.2f)
        path.quadTo(cx + r * 0.95f, cy + r * 0.1f, cx + r * 0.4f, cy + r * 0.6f)
        path.quadTo(cx + r * 0.3f, cy + r * 0.2f, cx + r * 0.5f, cy - r * 0.2f)
        paint.color = SKIN_SHADOW
        // Alpha is set after the colour because assigning a colour also replaces the alpha with
        // the colour's own; 140 of 255 lets the mid skin show through.
        paint.alpha = 140
        canvas.drawPath(path, paint)
        paint.alpha = 255
        // faint highlight on the left cheek
        paint.color = SKIN_HL
        paint.alpha = 115
        canvas.save()
        // The save and restore confine the -0.3 rad tilt, about -17 degrees, to this one oval,
        // turned about its own centre.
        canvas.rotate(Math.toDegrees(-0.3).toFloat(), cx - r * 0.35f, cy - r * 0.05f)
        canvas.drawOval(cx - r * 0.35f - r * 0.18f, cy - r * 0.05f - r * 0.13f, cx - r * 0.35f + r * 0.18f, cy - r * 0.05f + r * 0.13f, paint)
        canvas.restore()
        paint.alpha = 255

        // ---- EYEBALLS: sunken sockets, glowing RED irises ----
        // left eye
        paint.color = SKIN_SHADOW
        // Sockets are placed unevenly, the left centred 0.32r from cx and the right 0.28r, so the
        // face is lopsided; the left eye's white and iris use those offsets too, the right iris
        // does not.
        canvas.drawOval(cx - r * 0.32f - r * 0.24f, cy - r * 0.15f - r * 0.18f, cx - r * 0.32f + r * 0.24f, cy - r * 0.15f + r * 0.18f, paint)
        // right eye
        canvas.drawOval(cx + r * 0.28f - r * 0.24f, cy - r * 0.15f - r * 0.18f, cx + r * 0.28f + r * 0.24f, cy - r * 0.15f + r * 0.18f, paint)
        // white slivers (unhinged squint)
        paint.color = EYE_WHITE
        // lookDir slides the whites by 0.05r per unit and the irises below by 0.07r, so the irises
        // move further than the whites: with r = 10 and lookDir 0.5 the whites shift 0.25 and the
        // irises 0.35.
        val leftWhiteX = cx - r * 0.32f + lookDir * r * 0.05f
        canvas.drawOval(leftWhiteX - r * 0.13f, cy - r * 0.15f - r * 0.1f, leftWhiteX + r * 0.13f, cy - r * 0.15f + r * 0.1f, paint)
        val rightWhiteX = cx + r * 0.28f + lookDir * r * 0.05f
        canvas.drawOval(rightWhiteX - r * 0.13f, cy - r * 0.15f - r * 0.1f, rightWhiteX + r * 0.13f, cy - r * 0.15f + r * 0.1f, paint)
        // glowing red irises
        paint.color = EYE_RED
        // Iris centres sit 0.02r lower than the whites and at ±0.3r, so the right iris is 0.02r
        // off its socket centre.
        val leftIrisX = cx - r * 0.3f + lookDir * r * 0.07f
        canvas.drawOval(leftIrisX - r * 0.05f, cy - r * 0.13f - r * 0.06f, leftIrisX + r * 0.05f, cy - r * 0.13f + r * 0.06f, paint)
        val rightIrisX = cx + r * 0.3f + lookDir * r * 0.07f
        canvas.drawOval(rightIrisX - r * 0.05f, cy - r * 0.13f - r * 0.06f, rightIrisX + r * 0.05f, cy - r * 0.13f + r * 0.06f, paint)

        // rotted nose hole
        paint.color = SKIN_SHADOW
        path.reset()
        // Small filled triangle just below the eye line, pointing up.
        path.moveTo(cx - r * 0.05f, cy - r * 0.05f)
        path.lineTo(cx + r * 0.06f, cy + r * 0.18f)
        path.lineTo(cx - r * 0.1f, cy + r * 0.18f)
        path.close()
        canvas.drawPath(path, paint)

        // gaping sagging jaw + rotted teeth + tongue
        paint.color = WOUND_DARK
        // Two quadratic curves between the same end points make a thin crescent; the return
        // curve's control point is higher (0.5r against 0.55r), which keeps the opening narrow.
        path.reset()
        path.moveTo(cx - r * 0.2f, cy + r * 0.4f)
        path.quadTo(cx, cy + r * 0.55f, cx + r * 0.22f, cy + r * 0.4f)
        path.quadTo(cx + r * 0.05f, cy + r * 0.5f, cx - r * 0.2f, cy + r * 0.4f)
        canvas.drawPath(path, paint)
        // rotted tooth
        paint.color = TEETH
        path.reset()
        // A single triangle hanging from the top edge of the crescent at its middle.
        path.moveTo(cx - r * 0.05f, cy + r * 0.4f)
        path.lineTo(cx, cy + r * 0.46f)
        path.lineTo(cx + r * 0.04f, cy + r * 0.4f)
        path.close()
        canvas.drawPath(path, paint)
        // black tongue / gum rot
        paint.color = BLOOD_DRY
        path.reset()
        // This shape starts at the right end of the mouth and hangs down to 0.7r, past the bottom
        // of the crescent.
        path.moveTo(cx + r * 0.2f, cy + r * 0.42f)
        path.quadTo(cx + r * 0.28f, cy + r * 0.55f, cx + r * 0.22f, cy + r * 0.7f)
        path.quadTo(cx + r * 0.18f, cy + r * 0.5f, cx + r * 0.2f, cy + r * 0.42f)
        canvas.drawPath(path, paint)

        // crack/scar across skull
        paint.color = WOUND_MID
        paint.style = Paint.Style.STROKE
        // Width is floored at 1 px so small heads still show the crack: r = 10 gives 0.5, raised
        // to 1.
        paint.strokeWidth = max(1f, r * 0.05f)
        path.reset()
        path.moveTo(cx + r * 0.1f, cy - r * 0.55f)
        path.lineTo(cx + r * 0.05f, cy - r * 0.4f)
        path.lineTo(cx + r * 0.15f, cy - r * 0.3f)
        canvas.drawPath(path, paint)
        // Style goes back to FILL because every caller paints filled shapes right after drawHead
        // without setting it.
        paint.style = Paint.Style.FILL
    }

    /** hair: patchy dark strips instead of a hard blob */
    private fun drawHair(canvas: Canvas, cx: Float, cy: Float, r: Float, density: Int) {
        paint.color = HAIR_DARK
        paint.style = Paint.Style.FILL
        for (i in 0 until density) {
            // Angles run from -π in steps of π/density and stop one step short of 0; with y
            // pointing down on a Canvas, negative sines lie above the centre, so strips cover the
            // top half from the left side over the crown. Density 7 gives steps of about 0.449
            // rad; density 0 draws nothing.
            val angle = -PI.toFloat() + i.toFloat() / density * PI.toFloat()
            // Radii 0.95r and 1.05r keep the strips on an outline close to the skull ovals drawn
            // by drawHead.
            val hx = cx + cos(angle) * r * 0.95f
            val hy = cy + sin(angle) * r * 1.05f
            // i % 3 cycles the width factor through 0.7, 0.85, 1.0 and i % 4 the height factor
            // through 0.7, 0.8, 0.9, 1.0, so neighbouring strips differ without randomness and
            // look the same every frame.
            val hw = r * 0.18f * (0.7f + (i % 3) * 0.15f)
            val hh = r * 0.28f * (0.7f + (i % 4) * 0.1f)
            canvas.save()
            // Turning by angle + π/2 points each oval's long, vertical axis along the radius; at
            // the crown, angle -π/2, the turn is 0 and the strip stands straight up.
            canvas.rotate(Math.toDegrees((angle + PI.toFloat() / 2).toDouble()).toFloat(), hx, hy)
            canvas.drawOval(hx - hw, hy - hh, hx + hw, hy + hh, paint)
            canvas.restore()
        }
    }

    /**
     * Paints a dried-blood blot around (cx, cy): an r by 0.7r oval tilted 0.3 rad, about 17
     * degrees, plus an untilted drip oval 0.3r by 0.4r centred 0.4r right and 0.6r lower.
     */
    private fun bloodStain(canvas: Canvas, cx: Float, cy: Float, r: Float) {
        paint.style = Paint.Style.FILL
        paint.color = BLOOD_DRY
        canvas.save()
        canvas.rotate(Math.toDegrees(0.3).toFloat(), cx, cy)
        canvas.drawOval(cx - r, cy - r * 0.7f, cx + r, cy + r * 0.7f, paint)
        canvas.restore()
        // Drawn after restore, so the drip is not tilted with the main blot.
        canvas.drawOval(cx + r * 0.4f - r * 0.3f, cy + r * 0.6f - r * 0.4f, cx + r * 0.4f + r * 0.3f, cy + r * 0.6f + r * 0.4f, paint)
    }

    /**
     * Draws count ragged teeth side by side across width w, each hanging downward from the line at
     * height y.
     */
    private fun clothTatters(canvas: Canvas, x: Float, y: Float, w: Float, count: Int, color: Int) {
        paint.color = color
        paint.style = Paint.Style.FILL
        for (i in 0 until count) {
            // Each tooth spans w / count: w = 8.96 with count 5 gives teeth 1.79 wide. A count of
            // 0 skips the loop.
            val tx = x + i.toFloat() / count * w
            // sin(i * 1.7) mapped to 0..1 sets the length between 0.05w and 0.2w; i = 0 gives
            // 0.125w. The values depend only on i, so the edge does not flicker from frame to
            // frame.
            val len = (sin(i * 1.7f) * 0.5f + 0.5f) * w * 0.15f + w * 0.05f
            path.reset()
            path.moveTo(tx, y)
            // The tip at 0.3 of the span reaches the full length while the point at 0.7 reaches
            // only 0.6 of it, giving each tooth a slanted tear.
            path.lineTo(tx + w / count * 0.3f, y + len)
            path.lineTo(tx + w / count * 0.7f, y + len * 0.6f)
            path.lineTo(tx + w / count, y)
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    // ---------- SHAMBLER: hunched, dragging one arm, bent ----------
    private fun drawShambler(canvas: Canvas, x: Float, y: Float, size: Float, time: Long, frame: Int) {
        // Adding frame * 137 offsets the clock, so zombies given different frame numbers move out
        // of step; at 0.005 per unit one wobble cycle takes about 1257 time units.
        val t = (time + frame * 137L).toFloat()
        val animT = t * 0.005f
        val wobble = sin(animT) * 0.5f
        // Shifted by π, so wobble2 is always the negative of wobble and the feet alternate.
        val wobble2 = sin(animT + PI.toFloat()) * 0.5f
        val headBob = sin(animT * 0.6f) * 0.02f * size
        // w is the half-width at the shoulders and is reused as the head radius below.
        val w = size * 0.32f
        val h = size * 1.75f

        // big ground shadow
        shadow(canvas, x, y + 1f, size * 0.55f, size * 0.18f, 0.5f)

        // legs - uneven, dragging
        val leftFootX = x - size * 0.18f + wobble * 3f
        val rightFootX = x + size * 0.18f + wobble2 * 3f
        // Lift happens only during the positive half of each wobble, up to 2 px upward (negative
        // y); the other half keeps the foot on the ground, which reads as a dragging step.
        val leftFootLift = -max(0f, wobble * 4f)
        val rightFootLift = -max(0f, wobble2 * 4f)
        // feet (stubby, tilted)
        paint.color = CLOTH1
        paint.style = Paint.Style.FILL
        rotatedOval(canvas, leftFootX, y + leftFootLift - 2f, size * 0.13f, size * 0.08f, -0.1f)
        rotatedOval(canvas, rightFootX, y + rightFootLift - 2f, size * 0.13f, size * 0.08f, 0.1f)
        // legs in dirty trousers
        val hipY = y - h * 0.42f
        val lHipX = x - size * 0.14f
        val rHipX = x + size * 0.14f
        // Legs are drawn after the feet so each limb's lower end covers the top of its foot oval.
        organicLimb(canvas, lHipX, hipY, leftFootX, y + leftFootLift - 4f, size * 0.13f, size * 0.1f, CLOTH1, CLOTH1_HL, CLOTH2_HL)
        organicLimb(canvas, rHipX, hipY, rightFootX, y + rightFootLift - 4f, size * 0.13f, size * 0.1f, CLOTH1, CLOTH1_HL, CLOTH2_HL)
        // tattered trouser edges over the legs
        clothTatters(canvas, leftFootX - size * 0.14f, y + leftFootLift - size * 0.12f, size * 0.28f, 5, CLOTH1)
        clothTatters(canvas, rightFootX - size * 0.14f, y + rightFootLift - size * 0.12f, size * 0.28f, 5, CLOTH1)

        // torso: tattered tunic, organic not a rectangle
        val torsoTop = y - h * 0.78f + headBob
        paint.color = CLOTH2
        path.reset()
        // Shoulder corners sit at ±w just below torsoTop; the quad control points bulge the sides
        // to ±0.42 size at mid height before narrowing to ±0.28 at the hips.
        path.moveTo(x - w, torsoTop + size * 0.05f)
        path.quadTo(x - size * 0.42f, (torsoTop + hipY) * 0.5f, x - size * 0.28f, hipY)
        path.lineTo(x + size * 0.28f, hipY)
        path.quadTo(x + size * 0.42f, (torsoTop + hipY) * 0.5f, x + w, torsoTop + size * 0.05f)
        path.close()
        canvas.drawPath(path, paint)
        // tunic fold highlight
        paint.color = CLOTH2_HL
        // The fold is inset inside the tunic outline so a rim of the darker tunic colour remains
        // around it.
        path.reset()
        path.moveTo(x - size * 0.28f, torsoTop + size * 0.08f)
        path.quadTo(x - size * 0.36f, (torsoTop + hipY) * 0.5f, x - size * 0.24f, hipY - size * 0.02f)
        path.lineTo(x + size * 0.24f, hipY - size * 0.02f)
        path.quadTo(x + size * 0.36f, (torsoTop + hipY) * 0.5f, x + size * 0.28f, torsoTop + size * 0.08f)
        path.close()
        canvas.drawPath(path, paint)
        // bare skin visible through a tear at the chest
        paint.color = SKIN_SHADOW
        path.reset()
        path.moveTo(x - size * 0.04f, torsoTop + size * 0.2f)
        path.lineTo(x + size * 0.02f, torsoTop + size * 0.5f)
        path.lineTo(x - size * 0.06f, torsoTop + size * 0.8f)
        path.lineTo(x - size * 0.1f, torsoTop + size * 0.5f)
        path.close()
        canvas.drawPath(path, paint)
        // dried blood down the chest
        bloodStain(canvas, x - size * 0.15f, torsoTop + size * 0.4f, size * 0.12f)
        bloodStain(canvas, x + size * 0.18f, torsoTop + size * 0.6f, size * 0.08f)

        // arms: one reaching further down (dragging), the other hanging at the side
        val shoulderY = torsoTop + size * 0.1f
        // left arm dangles, slightly swaying, and is longer (dragging)
        val armSway = sin(animT) * size * 0.18f
        val lHandX = x - w - size * 0.05f + armSway
        // The hand rises by 0.3 of the sway distance at both extremes, roughly keeping the arm's
        // length as it swings: at size 32 a sway of 5.76 lifts it 1.73.
        val lHandY = shoulderY + size * 0.85f - abs(armSway) * 0.3f
        val lElbowX = x - w - size * 0.08f + armSway * 0.6f
        val lElbowY = shoulderY + size * 0.45f
        // Each arm is two organicLimb calls sharing the elbow point: the upper arm in cloth
        // shades, the forearm in skin.
        organicLimb(canvas, x - w, shoulderY, lElbowX, lElbowY, size * 0.11f, size * 0.09f, CLOTH2, CLOTH2_HL, CLOTH3_HL)
        organicLimb(canvas, lElbowX, lElbowY, lHandX, lHandY, size * 0.09f, size * 0.075f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(lHandX - size * 0.09f, lHandY - size * 0.11f, lHandX + size * 0.09f, lHandY + size * 0.11f, paint)
        // fingers dangling / dragging on ground
        paint.color = SKIN_SHADOW
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, size * 0.04f)
        paint.strokeCap = Paint.Cap.ROUND
        // Four fingers 0.04 size apart, each curving down from the bottom of the hand.
        for (i in 0..3) {
            path.reset()
            val off = i * size * 0.04f
            path.moveTo(lHandX - size * 0.06f + off, lHandY + size * 0.05f)
            path.quadTo(lHandX - size * 0.05f + off, lHandY + size * 0.15f, lHandX - size * 0.03f + off, lHandY + size * 0.18f)
            canvas.drawPath(path, paint)
        }
        paint.style = Paint.Style.FILL
        // right arm: hanging at the side, swinging against the left one
        val rHandX = x + w + size * 0.05f - armSway
        // The right hand ends 0.07 size higher than the left, so the left arm looks longer.
        val rHandY = shoulderY + size * 0.78f - abs(armSway) * 0.3f
        val rElbowX = x + w + size * 0.06f - armSway * 0.5f
        val rElbowY = shoulderY + size * 0.4f
        organicLimb(canvas, x + w, shoulderY, rElbowX, rElbowY, size * 0.11f, size * 0.09f, CLOTH2, CLOTH2_HL, CLOTH3_HL)
        organicLimb(canvas, rElbowX, rElbowY, rHandX, rHandY, size * 0.09f, size * 0.075f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(rHandX - size * 0.09f, rHandY - size * 0.11f, rHandX + size * 0.09f, rHandY + size * 0.11f, paint)

        // neck
        val headX = x
        val headY = torsoTop - size * 0.05f
        // The neck goes before the head so the skull covers its top end.
        organicLimb(canvas, x - size * 0.05f, torsoTop+size*0.05f, headX + size * 0.05f, headY, size * 0.11f, size * 0.13f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        // fresh blood on the neck
        paint.color = BLOOD_FRESH
        canvas.save()
        // The blood oval is tilted 0.4 rad about its own centre; the save and restore keep the
        // tilt off later shapes.
        canvas.rotate(Math.toDegrees(0.4).toFloat(), headX + size * 0.08f, headY + size * 0.05f)
        canvas.drawOval(headX + size * 0.08f - size * 0.06f, headY + size * 0.05f - size * 0.04f, headX + size * 0.08f + size * 0.06f, headY + size * 0.05f + size * 0.04f, paint)
        canvas.restore()

        // head itself, drawn with vector shapes, lazy bobbing
        val neckShake = sin(animT * 0.7f) * 0.05f
        canvas.save()
        // Moves the origin to the head centre, 0.85w above the neck top so the lower skull
        // overlaps the neck; drawHead and drawHair then work around (0, 0), and restore returns
        // the caller's matrix.
        canvas.translate(headX, headY - w * 0.85f)
        canvas.rotate(Math.toDegrees(neckShake.toDouble()).toFloat())
        // lookDir is wobble × 0.3, so the eyes drift between -0.15 and +0.15 in time with the
        // feet.
        drawHead(canvas, 0f, 0f, w, wobble * 0.3f)
        drawHair(canvas, 0f, -w * 0.3f, w, 7)
        canvas.restore()
    }

    // ---------- CRAWLER: crawling low on all fours, exposed bone and ribs ----------
    private fun drawCrawler(canvas: Canvas, x: Float, y: Float, size: Float, time: Long, frame: Int) {
        // Adding frame * 211 desynchronises crawlers; at 0.004 per unit one cycle takes about 1571
        // time units.
        val t = (time + frame * 211L).toFloat()
        val animT = t * 0.004f
        // lLegSwing maps sin onto 0..1, so the foot slides back and forth by up to 4 px.
        val lLegSwing = sin(animT) * 0.5f + 0.5f
        // phase shifted by 0.6π
        val rLegSwing = sin(animT + 0.6f * PI.toFloat()) * 0.5f + 0.5f
        // Head radius 0.28 size, the same ratio the runner uses.
        val headR = size * 0.28f

        // stretched body close to the ground
        shadow(canvas, x, y + 2f, size * 0.85f, size * 0.15f, 0.6f)

        // The figure faces +x: arms and head reach past x to the right while the legs trail off to
        // the left of bodyX.
        val bodyX = x - size * 0.05f
        val hipY = y - size * 0.15f

        // back legs, bent at the knees
        val lKneeX = bodyX - size * 0.35f
        val lKneeY = y - size * 0.05f
        // Each back leg is a thigh from the hip to the knee and a shin to the foot; the left shin
        // stays in cloth shades, the right shin is bare skin.
        organicLimb(canvas, bodyX - size * 0.05f, hipY, lKneeX, lKneeY, size * 0.13f, size * 0.1f, CLOTH1, CLOTH1_HL, CLOTH2_HL)
        // The foot slides between 0 and 4 px as lLegSwing runs 0..1.
        organicLimb(canvas, lKneeX, lKneeY, bodyX - size * 0.6f + lLegSwing * 4f, y - size * 0.02f, size * 0.1f, size * 0.08f, CLOTH1, CLOTH1_HL, CLOTH2)
        val rKneeX = bodyX - size * 0.25f
        val rKneeY = y - size * 0.12f
        organicLimb(canvas, bodyX + size * 0.02f, hipY + size * 0.05f, rKneeX, rKneeY, size * 0.11f, size * 0.09f, CLOTH1, CLOTH1_HL, CLOTH2_HL)
        organicLimb(canvas, rKneeX, rKneeY, bodyX - size * 0.55f + rLegSwing * 4f, y - size * 0.04f, size * 0.09f, size * 0.07f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)

        // exposed shin bone
        paint.color = BONE
        paint.style = Paint.Style.STROKE
        // Stroke width floored at 1.5 px so the bone stays visible on small sprites.
        paint.strokeWidth = max(1.5f, size * 0.04f)
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(bodyX - size * 0.28f, y - size * 0.11f, bodyX - size * 0.32f, lKneeY, paint)
        paint.style = Paint.Style.FILL

        // torso: stretched, ribcage visible
        val torsoY = y - size * 0.2f
        paint.color = CLOTH2
        // Torso oval 0.8 size wide and 0.36 size tall, drawn after the legs so it covers the hip
        // joints.
        canvas.drawOval(bodyX - size * 0.4f, torsoY - size * 0.18f, bodyX + size * 0.4f, torsoY + size * 0.18f, paint)
        paint.color = CLOTH2_HL
        val chestY = torsoY - size * 0.05f
        canvas.drawOval(bodyX - size * 0.32f, chestY - size * 0.1f, bodyX + size * 0.32f, chestY + size * 0.1f, paint)
        // blood on the body
        bloodStain(canvas, bodyX, chestY, size * 0.14f)
        bloodStain(canvas, bodyX - size * 0.2f, torsoY + size * 0.05f, size * 0.08f)
        // exposed ribs
        paint.color = BONE
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, size * 0.025f)
        // Five stroked rings 0.07 size apart, from bodyX - 0.15 size to bodyX + 0.13 size, just
        // above the torso centre.
        for (r in 0..4) {
            val rx = bodyX - size * 0.15f + r * size * 0.07f
            canvas.drawCircle(rx, torsoY - size * 0.08f, size * 0.025f, paint)
        }
        paint.style = Paint.Style.FILL

        // front arm reaching forward
        val reachAnim = sin(animT * 1.2f) * 0.5f + 0.5f
        // The reach grows from 0.45 to 0.6 size ahead of x, 14.4 to 19.2 px at size 32; the elbow
        // sits at 0.6 of that, at hip height.
        val lHandReach = size * (reachAnim * 0.15f + 0.45f)
        val lHandX = x + lHandReach
        // The hand lifts up to 0.1 size as the reach extends.
        val lHandY = lKneeY - reachAnim * size * 0.1f
        val lElbowX = x + lHandReach * 0.6f
        organicLimb(canvas, bodyX + size * 0.25f, chestY, lElbowX, hipY, size * 0.1f, size * 0.08f, CLOTH2, CLOTH2_HL, CLOTH3_HL)
        organicLimb(canvas, lElbowX, hipY, lHandX, lHandY, size * 0.08f, size * 0.07f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(lHandX - size * 0.09f, lHandY - size * 0.07f, lHandX + size * 0.09f, lHandY + size * 0.07f, paint)
        // fingers reaching like claws
        paint.color = BONE_SHADOW
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, size * 0.03f)
        paint.strokeCap = Paint.Cap.ROUND
        // Four claw strokes start 0.02 size apart and end 0.025 apart, so they fan out slightly.
        for (i in 0..3) {
            canvas.drawLine(lHandX + size * 0.04f + i * size * 0.02f, lHandY - size * 0.02f, lHandX + size * 0.1f + i * size * 0.025f, lHandY + size * 0.02f, paint)
        }
        paint.style = Paint.Style.FILL

        // second arm, moving against the first
        val rReachAnim = sin(animT * 1.2f + PI.toFloat()) * 0.5f + 0.5f
        // Reach runs from 0.35 to 0.5 size; the hand is placed at 0.7 of it and the elbow at 0.5.
        val rHandReach = size * (0.15f * rReachAnim + 0.35f)
        val rHandX = x + rHandReach * 0.7f
        val rHandY = y - size * 0.08f - rReachAnim * size * 0.06f
        val rElbowX = x + rHandReach * 0.5f
        val rElbowY = y - size * 0.18f
        organicLimb(canvas, bodyX + size * 0.2f, torsoY + size * 0.02f, rElbowX, rElbowY, size * 0.09f, size * 0.08f, CLOTH2, CLOTH2_HL, CLOTH3_HL)
        organicLimb(canvas, rElbowX, rElbowY, rHandX, rHandY, size * 0.08f, size * 0.07f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(rHandX - size * 0.08f, rHandY - size * 0.06f, rHandX + size * 0.08f, rHandY + size * 0.06f, paint)

        // head jutting forward, bobbing with the reach
        canvas.save()
        // Places the head 0.32 size ahead of and above the feet, rising a further 0.04 size at
        // full reach.
        canvas.translate(x + size * 0.32f, y - size * 0.32f - reachAnim * size * 0.04f)
        // -0.2 rad, about -11.5 degrees, tipping the head counter-clockwise.
        canvas.rotate(Math.toDegrees(-0.2).toFloat())
        // A constant lookDir of 0.5 keeps the eyes turned toward +x.
        drawHead(canvas, 0f, 0f, headR, 0.5f)
        drawHair(canvas, 0f, -headR * 0.3f, headR, 5)
        // a blood crack on the skull
        paint.color = WOUND_DARK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, headR * 0.08f)
        path.reset()
        path.moveTo(-headR * 0.3f, -headR * 0.7f)
        path.lineTo(0f, -headR * 0.4f)
        path.lineTo(headR * 0.2f, -headR * 0.6f)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL
        canvas.restore()
    }

    // ---------- RUNNER: lean, sprinting, tattered fast ----------
    private fun drawRunner(canvas: Canvas, x: Float, y: Float, size: Float, time: Long, frame: Int) {
        // Adding frame * 89 offsets the clock; at 0.012 per unit one stride takes about 524 time
        // units, the quickest of the four.
        val t = (time + frame * 89L).toFloat()
        val anim = t * 0.012f
        // Full ±1 amplitude, unlike the ±0.5 wobble of the shambler and brute.
        val runStride = sin(anim)
        val runStrideB = sin(anim + PI.toFloat())
        val headR = size * 0.28f
        val h = size * 1.7f

        // Drawn before the lean transform so the shadow stays flat; it is offset 0.05 size to the
        // right.
        shadow(canvas, x + size * 0.05f, y + 1f, size * 0.45f, size * 0.15f, 0.45f)

        // Everything up to the final restore is drawn in a frame whose origin is the feet.
        canvas.save()
        // slight forward lean
        canvas.translate(x, y)
        // 0.054 rad, about 3.1 degrees, applied about the feet; a positive Canvas rotation turns
        // clockwise on screen because y points down.
        canvas.rotate(Math.toDegrees(0.054).toFloat())

        // feet
        val frontFootX = -size * 0.1f + runStride * size * 0.3f
        // Lift happens only while the stride is positive, up to 0.4 size: 12.8 px at size 32.
        val frontFootY = -max(0f, runStride) * size * 0.4f
        val backFootX = size * 0.05f + runStrideB * size * 0.3f
        val backFootY = -max(0f, runStrideB) * size * 0.4f
        paint.color = CLOTH1
        paint.style = Paint.Style.FILL
        rotatedOval(canvas, frontFootX, frontFootY - 1f, size * 0.11f, size * 0.06f, runStride * 0.3f)
        rotatedOval(canvas, backFootX, backFootY - 1f, size * 0.11f, size * 0.06f, runStrideB * 0.3f)
        // legs, bent at the knees
        val hipTopY = -h * 0.42f
        val frontKneeX = -size * 0.06f + runStride * size * 0.18f
        // The knee sits halfway between hip and ground and drops up to 0.05 size while its foot is
        // lifted.
        val frontKneeY = hipTopY * 0.5f + max(0f, runStride) * size * 0.05f
        // The 0.85 factor narrows the runner's limbs and torso compared with the shambler's base
        // numbers.
        organicLimb(canvas, -size * 0.08f * 0.85f, hipTopY, frontKneeX, frontKneeY, size * 0.1f * 0.85f, size * 0.09f * 0.85f, CLOTH1, CLOTH1_HL, CLOTH2)
        organicLimb(canvas, frontKneeX, frontKneeY, frontFootX, frontFootY - 3f, size * 0.09f * 0.85f, size * 0.07f * 0.85f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        val backKneeX = size * 0.06f + runStrideB * size * 0.18f
        val backKneeY = hipTopY * 0.5f + max(0f, runStrideB) * size * 0.05f
        organicLimb(canvas, size * 0.08f * 0.85f, hipTopY, backKneeX, backKneeY, size * 0.1f * 0.85f, size * 0.09f * 0.85f, CLOTH1, CLOTH1_HL, CLOTH2)
        organicLimb(canvas, backKneeX, backKneeY, backFootX, backFootY - 3f, size * 0.09f * 0.85f, size * 0.07f * 0.85f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)

        // torso: lean, dark tattered shirt
        val torsoTop = -h * 0.78f
        val torsoMidY = (torsoTop + hipTopY) * 0.5f
        paint.color = CLOTH3
        path.reset()
        path.moveTo(-size * 0.22f * 0.85f, torsoTop + size * 0.05f)
        path.quadTo(-size * 0.3f * 0.85f, torsoMidY, -size * 0.18f * 0.85f, hipTopY)
        path.lineTo(size * 0.18f * 0.85f, hipTopY)
        path.quadTo(size * 0.3f * 0.85f, torsoMidY, size * 0.22f * 0.85f, torsoTop + size * 0.05f)
        path.close()
        canvas.drawPath(path, paint)
        // shading on the left half of the torso
        paint.color = CLOTH3_HL
        // Covers only the left half, from the left edge to x = 0.
        path.reset()
        path.moveTo(-size * 0.18f * 0.85f, torsoTop + size * 0.08f)
        path.quadTo(-size * 0.24f * 0.85f, torsoMidY, -size * 0.14f * 0.85f, hipTopY - size * 0.02f)
        path.lineTo(0f, hipTopY - size * 0.02f)
        path.lineTo(0f, torsoTop + size * 0.08f)
        path.close()
        canvas.drawPath(path, paint)
        // torn stripes
        paint.color = CLOTH1
        // Alpha 128 lets the shirt show through the stripes; it is set after the colour because
        // setting the colour resets alpha.
        paint.alpha = 128
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, size * 0.025f)
        // Three stripes 0.15 size apart; the control point lies 0.02 size below each end, so each
        // stripe sags slightly.
        for (s in 0..2) {
            path.reset()
            val sy = torsoTop + size * 0.3f + s * size * 0.15f
            path.moveTo(-size * 0.15f * 0.85f, sy)
            path.quadTo(0f, torsoTop + size * 0.32f + s * size * 0.15f, size * 0.15f * 0.85f, sy)
            canvas.drawPath(path, paint)
        }
        paint.alpha = 255
        paint.style = Paint.Style.FILL

        // open wound on the belly
        paint.color = WOUND_DARK
        path.reset()
        // A wound diamond from 0.7 to 1.0 size below the torso top.
        path.moveTo(-size * 0.06f, torsoTop + size * 0.7f)
        path.lineTo(size * 0.04f, torsoTop + size * 0.85f)
        path.lineTo(-size * 0.04f, torsoTop + size * 1f)
        path.lineTo(-size * 0.1f, torsoTop + size * 0.85f)
        path.close()
        canvas.drawPath(path, paint)
        // The stain is drawn after the wound so it sits on top of it.
        bloodStain(canvas, size * 0.08f, torsoTop + size * 0.6f, size * 0.1f)

        // arms pumping with the stride
        val shoulderY = torsoTop + size * 0.1f
        // armSway is ±0.35 size; the left elbow adds it and the right subtracts it, so the arms
        // pump against each other and the left arm moves with the front foot.
        val armSway = runStride * size * 0.35f
        val lShoulderX = -size * 0.22f * 0.85f
        val rShoulderX = size * 0.22f * 0.85f
        val elbowY = shoulderY + size * 0.35f
        // One hand height serves both hands, rising 0.3 of the sway at each extreme.
        val handY = elbowY + size * 0.3f - abs(armSway) * 0.3f
        val lElbowX = lShoulderX - size * 0.05f + armSway
        // The forearm carries the swing further: hand = elbow + 0.6 × sway.
        val lHandX = lElbowX + armSway * 0.6f
        organicLimb(canvas, lShoulderX, shoulderY, lElbowX, elbowY, size * 0.09f * 0.85f, size * 0.08f * 0.85f, CLOTH3, CLOTH3_HL, CLOTH2_HL)
        organicLimb(canvas, lElbowX, elbowY, lHandX, handY, size * 0.08f * 0.85f, size * 0.06f * 0.85f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(lHandX - size * 0.07f, handY - size * 0.09f, lHandX + size * 0.07f, handY + size * 0.09f, paint)
        val rElbowX = rShoulderX + size * 0.05f - armSway
        val rHandX = rElbowX - armSway * 0.6f
        organicLimb(canvas, rShoulderX, shoulderY, rElbowX, elbowY, size * 0.09f * 0.85f, size * 0.08f * 0.85f, CLOTH3, CLOTH3_HL, CLOTH2_HL)
        organicLimb(canvas, rElbowX, elbowY, rHandX, handY, size * 0.08f * 0.85f, size * 0.06f * 0.85f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(rHandX - size * 0.07f, handY - size * 0.09f, rHandX + size * 0.07f, handY + size * 0.09f, paint)

        // neck
        val neckTopY = torsoTop - size * 0.1f
        // The neck leans from -0.04 size at the base to +0.04 size at the top.
        organicLimb(canvas, -size * 0.04f, torsoTop + size * 0.05f, size * 0.04f, neckTopY, size * 0.09f, size * 0.11f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)

        // head: screaming face with glowing eyes
        canvas.save()
        // Inner save for the head: the origin moves to the head centre, 0.85 headR above the neck
        // top, and the head tips 0.15 rad, about 8.6 degrees.
        canvas.translate(0f, neckTopY - headR * 0.85f)
        canvas.rotate(Math.toDegrees(0.15).toFloat())
        // The face is built here without drawHead: sockets at ±0.3r, fixed pupils, an oval mouth
        // with two rows of teeth.
        val r = headR
        paint.color = SKIN_SHADOW
        // Shadow oval shifted 0.05r right and down behind the mid oval, the same rim trick as
        // drawHead.
        canvas.drawOval(r * 0.05f - r * 1.05f, r * 0.05f - r * 1.1f, r * 1.05f + r * 0.05f, r * 1.1f + r * 0.05f, paint)
        paint.color = SKIN_MID
        canvas.drawOval(-r * 0.95f, -r, r * 0.95f, r, paint)
        paint.color = SKIN_LIGHT
        canvas.drawOval(-r * 0.15f - r * 0.55f, -r * 0.25f - r * 0.45f, -r * 0.15f + r * 0.55f, -r * 0.25f + r * 0.45f, paint)
        // eye sockets
        paint.color = SKIN_SHADOW
        canvas.drawOval(-r * 0.3f - r * 0.22f, -r * 0.15f - r * 0.16f, -r * 0.3f + r * 0.22f, -r * 0.15f + r * 0.16f, paint)
        canvas.drawOval(r * 0.3f - r * 0.22f, -r * 0.15f - r * 0.16f, r * 0.3f + r * 0.22f, -r * 0.15f + r * 0.16f, paint)
        paint.color = EYE_WHITE
        canvas.drawOval(-r * 0.3f - r * 0.12f, -r * 0.15f - r * 0.09f, -r * 0.3f + r * 0.12f, -r * 0.15f + r * 0.09f, paint)
        canvas.drawOval(r * 0.3f - r * 0.12f, -r * 0.15f - r * 0.09f, r * 0.3f + r * 0.12f, -r * 0.15f + r * 0.09f, paint)
        // glowing pupils
        paint.color = EYE_GLOW
        canvas.drawOval(-r * 0.28f - r * 0.05f, -r * 0.13f - r * 0.05f, -r * 0.28f + r * 0.05f, -r * 0.13f + r * 0.05f, paint)
        canvas.drawOval(r * 0.32f - r * 0.05f, -r * 0.13f - r * 0.05f, r * 0.32f + r * 0.05f, -r * 0.13f + r * 0.05f, paint)
        // wide open mouth
        paint.color = WOUND_DARK
        // Mouth oval centred 0.5r below the head centre, 0.64r wide and 0.56r tall.
        canvas.drawOval(-r * 0.32f, r * 0.5f - r * 0.28f, r * 0.32f, r * 0.5f + r * 0.28f, paint)
        // upper teeth
        paint.color = TEETH
        // Five upper teeth 0.1r apart point down from 0.32r to 0.45r; the lower row points up from
        // 0.68r to 0.55r, so the tips leave a gap.
        for (i in 0..4) {
            path.reset()
            val off = i * r * 0.1f
            path.moveTo(-r * 0.2f + off, r * 0.32f)
            path.lineTo(-r * 0.18f + off, r * 0.45f)
            path.lineTo(-r * 0.15f + off, r * 0.32f)
            path.close()
            canvas.drawPath(path, paint)
        }
        // lower teeth
        for (i in 0..4) {
            path.reset()
            val off = i * r * 0.1f
            path.moveTo(-r * 0.2f + off, r * 0.68f)
            path.lineTo(-r * 0.18f + off, r * 0.55f)
            path.lineTo(-r * 0.15f + off, r * 0.68f)
            path.close()
            canvas.drawPath(path, paint)
        }
        // blood at the corners of the mouth
        paint.color = BLOOD_FRESH
        canvas.drawOval(r * 0.25f - r * 0.08f, r * 0.65f - r * 0.06f, r * 0.25f + r * 0.08f, r * 0.65f + r * 0.06f, paint)
        canvas.drawOval(-r * 0.25f - r * 0.07f, r * 0.7f - r * 0.05f, -r * 0.25f + r * 0.07f, r * 0.7f + r * 0.05f, paint)
        // Six hair strips, centred 0.25r above the head centre.
        drawHair(canvas, 0f, -r * 0.25f, r, 6)
        canvas.restore()
        // The second restore undoes the lean frame from the start; both are needed or later
        // drawing would inherit the translate and rotate.
        canvas.restore()
    }

    // ---------- BRUTE: huge, radiating danger ----------
    private fun drawBrute(canvas: Canvas, x: Float, y: Float, size: Float, time: Long, frame: Int) {
        // s = 1.5 size, and every brute dimension uses s, so a brute is half again as large as the
        // others for the same size.
        val s = size * 1.5f
        // Long times Float gives a Float; with frame * 311 and 0.0035 per unit one cycle takes
        // about 1795 time units.
        val animT = (time + frame * 311L) * 0.0035f
        val wobble = sin(animT) * 0.5f
        val wobble2 = sin(animT + PI.toFloat()) * 0.5f
        // The torso bobs ±0.04 s at half the gait speed.
        val headBob = sin(animT * 0.5f) * 0.04f * s
        val headR = s * 0.3f
        // h is 2.775 size, the tallest of the four figures.
        val h = s * 1.85f

        // Shadow half-width 0.7 s, i.e. 1.05 size.
        shadow(canvas, x, y + 2f, s * 0.7f, s * 0.22f, 0.6f)

        // heavy boots
        val leftFootX = x - s * 0.22f + wobble * 2f
        val rightFootX = x + s * 0.22f + wobble2 * 2f
        // Boots lift at most 1.5 px, during the positive half of each wobble only.
        val leftFootY = y - max(0f, wobble * 3f)
        val rightFootY = y - max(0f, wobble2 * 3f)
        paint.color = CLOTH1
        paint.style = Paint.Style.FILL
        rotatedOval(canvas, leftFootX, leftFootY - 2f, s * 0.18f, s * 0.1f, -0.05f)
        rotatedOval(canvas, rightFootX, rightFootY - 2f, s * 0.18f, s * 0.1f, 0.05f)
        paint.color = CLOTH1_HL
        // A highlight oval over each boot, centred 0.04 s left of and above the foot point.
        canvas.drawOval(leftFootX - s * 0.04f - s * 0.12f, leftFootY - s * 0.04f - s * 0.04f, leftFootX - s * 0.04f + s * 0.12f, leftFootY - s * 0.04f + s * 0.04f, paint)
        canvas.drawOval(rightFootX - s * 0.04f - s * 0.12f, rightFootY - s * 0.04f - s * 0.04f, rightFootX - s * 0.04f + s * 0.12f, rightFootY - s * 0.04f + s * 0.04f, paint)

        // thick legs in dark trousers
        val hipY = y - h * 0.42f
        // The legs use the CLOTH3 shades, with CLOTH2 as the light strip.
        organicLimb(canvas, x - s * 0.18f, hipY, leftFootX, leftFootY - 4f, s * 0.18f, s * 0.14f, CLOTH3, CLOTH3_HL, CLOTH2)
        organicLimb(canvas, x + s * 0.18f, hipY, rightFootX, rightFootY - 4f, s * 0.18f, s * 0.14f, CLOTH3, CLOTH3_HL, CLOTH2)
        clothTatters(canvas, leftFootX - s * 0.16f, leftFootY - s * 0.14f, s * 0.32f, 5, CLOTH3)
        clothTatters(canvas, rightFootX - s * 0.16f, rightFootY - s * 0.14f, s * 0.32f, 5, CLOTH3)

        // massive bare torso
        val torsoTop = y - h * 0.78f + headBob
        val torsoMidY = (torsoTop + hipY) * 0.5f
        paint.color = SKIN_SHADOW
        // Two-layer torso: the shadow silhouette first, then a slightly inset mid silhouette that
        // leaves a dark rim.
        path.reset()
        path.moveTo(x - s * 0.5f, torsoTop + s * 0.15f)
        path.quadTo(x - s * 0.6f, torsoMidY, x - s * 0.42f, hipY + s * 0.05f)
        path.lineTo(x + s * 0.42f, hipY + s * 0.05f)
        path.quadTo(x + s * 0.6f, torsoMidY, x + s * 0.5f, torsoTop + s * 0.15f)
        path.close()
        canvas.drawPath(path, paint)
        paint.color = SKIN_MID
        path.reset()
        path.moveTo(x - s * 0.46f, torsoTop + s * 0.18f)
        path.quadTo(x - s * 0.55f, torsoMidY, x - s * 0.38f, hipY + s * 0.02f)
        path.lineTo(x + s * 0.38f, hipY + s * 0.02f)
        path.quadTo(x + s * 0.55f, torsoMidY, x + s * 0.46f, torsoTop + s * 0.18f)
        path.close()
        canvas.drawPath(path, paint)
        // ragged vest
        paint.color = CLOTH1
        // The vest covers from 0.12 s to 0.65 s below the torso top and flares slightly at the
        // lower corners.
        path.reset()
        path.moveTo(x - s * 0.42f, torsoTop + s * 0.12f)
        path.lineTo(x - s * 0.46f, torsoTop + s * 0.6f)
        path.lineTo(x - s * 0.3f, torsoTop + s * 0.65f)
        path.lineTo(x + s * 0.3f, torsoTop + s * 0.65f)
        path.lineTo(x + s * 0.46f, torsoTop + s * 0.6f)
        path.lineTo(x + s * 0.42f, torsoTop + s * 0.12f)
        path.close()
        canvas.drawPath(path, paint)
        paint.color = CLOTH1_HL
        // The lighter panel covers only the left half of the vest.
        path.reset()
        path.moveTo(x - s * 0.38f, torsoTop + s * 0.14f)
        path.lineTo(x - s * 0.4f, torsoTop + s * 0.55f)
        path.lineTo(x - s * 0.05f, torsoTop + s * 0.55f)
        path.lineTo(x - s * 0.05f, torsoTop + s * 0.14f)
        path.close()
        canvas.drawPath(path, paint)
        // bare chest showing through the vest
        paint.color = SKIN_SHADOW
        path.reset()
        path.moveTo(x + s * 0.05f, torsoTop + s * 0.2f)
        path.lineTo(x + s * 0.12f, torsoTop + s * 0.4f)
        path.lineTo(x + s * 0.04f, torsoTop + s * 0.6f)
        path.lineTo(x - s * 0.04f, torsoTop + s * 0.4f)
        path.close()
        canvas.drawPath(path, paint)
        bloodStain(canvas, x - s * 0.18f, torsoTop + s * 0.35f, s * 0.18f)
        bloodStain(canvas, x + s * 0.22f, torsoTop + s * 0.5f, s * 0.14f)
        // open sores
        paint.color = WOUND_MID
        // Each sore is an (x, y) offset in units of s, x from the centre line and y down from the
        // torso top: (-0.35, 0.25) with s = 48 puts it 16.8 left and 12 down.
        val sores = arrayOf(
            floatArrayOf(-0.35f, 0.25f),
            floatArrayOf(0.4f, 0.4f),
            floatArrayOf(-0.4f, 0.5f),
            floatArrayOf(0.36f, 0.2f)
        )
        for (sore in sores) {
            val sx = sore[0] * s + x
            val sy = torsoTop + sore[1] * s
            canvas.drawOval(sx - s * 0.06f, sy - s * 0.05f, sx + s * 0.06f, sy + s * 0.05f, paint)
        }

        // huge arms with heavy fists
        val shoulderY = torsoTop + s * 0.18f
        val lShoulderX = x - s * 0.45f
        val rShoulderX = x + s * 0.45f
        // armSway is ±0.12 s, shared by both arms with opposite signs.
        val armSway = sin(animT) * s * 0.12f
        val elbowY = shoulderY + s * 0.42f
        // Fists rise 0.2 of the sway distance at each extreme.
        val fistY = elbowY + s * 0.45f - abs(armSway) * 0.2f
        // The control y for both vein curves, midway between shoulder and elbow.
        val veinMidY = (shoulderY + elbowY) * 0.5f

        // Elbows flare 0.12 s outward from the shoulders.
        val lElbowX = lShoulderX - s * 0.12f + armSway * 0.6f
        val lFistX = lElbowX + armSway * 0.5f
        organicLimb(canvas, lShoulderX, shoulderY, lElbowX, elbowY, s * 0.18f, s * 0.16f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        organicLimb(canvas, lElbowX, elbowY, lFistX, fistY, s * 0.16f, s * 0.13f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(lFistX - s * 0.16f, fistY - s * 0.18f, lFistX + s * 0.16f, fistY + s * 0.18f, paint)
        paint.color = SKIN_LIGHT
        // A highlight on the upper left of the fist.
        canvas.drawOval(lFistX - s * 0.05f - s * 0.08f, fistY - s * 0.04f - s * 0.08f, lFistX - s * 0.05f + s * 0.08f, fistY - s * 0.04f + s * 0.08f, paint)
        // knuckles
        paint.color = SKIN_SHADOW
        for (i in 0..3) {
            // Four knuckles 0.05 s apart across the top of the fist.
            val kx = lFistX - s * 0.07f + i * s * 0.05f
            val ky = fistY - s * 0.08f
            canvas.drawOval(kx - s * 0.025f, ky - s * 0.025f, kx + s * 0.025f, ky + s * 0.025f, paint)
        }
        // bulging vein
        paint.color = WOUND_MID
        paint.style = Paint.Style.STROKE
        // This width also serves the right vein below, which sets no width of its own; nothing in
        // between changes it.
        paint.strokeWidth = max(1f, s * 0.025f)
        path.reset()
        path.moveTo(lShoulderX - s * 0.05f, shoulderY + s * 0.1f)
        path.quadTo(lElbowX - s * 0.08f, veinMidY, lElbowX, elbowY)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL

        // Mirrors the left arm: outward offset and sway with the opposite sign.
        val rElbowX = rShoulderX + s * 0.12f - armSway * 0.6f
        val rFistX = rElbowX - armSway * 0.5f
        organicLimb(canvas, rShoulderX, shoulderY, rElbowX, elbowY, s * 0.18f, s * 0.16f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        organicLimb(canvas, rElbowX, elbowY, rFistX, fistY, s * 0.16f, s * 0.13f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)
        paint.color = SKIN_MID
        canvas.drawOval(rFistX - s * 0.16f, fistY - s * 0.18f, rFistX + s * 0.16f, fistY + s * 0.18f, paint)
        paint.color = SKIN_LIGHT
        canvas.drawOval(rFistX - s * 0.05f - s * 0.08f, fistY - s * 0.04f - s * 0.08f, rFistX - s * 0.05f + s * 0.08f, fistY - s * 0.04f + s * 0.08f, paint)
        // knuckles
        paint.color = SKIN_SHADOW
        for (i in 0..3) {
            val kx = rFistX - s * 0.07f + i * s * 0.05f
            val ky = fistY - s * 0.08f
            canvas.drawOval(kx - s * 0.025f, ky - s * 0.025f, kx + s * 0.025f, ky + s * 0.025f, paint)
        }
        // bulging vein
        paint.color = WOUND_MID
        paint.style = Paint.Style.STROKE
        path.reset()
        path.moveTo(rShoulderX + s * 0.05f, shoulderY + s * 0.1f)
        path.quadTo(rElbowX + s * 0.08f, veinMidY, rElbowX, elbowY)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.FILL

        // thick neck
        val neckTopY = torsoTop - s * 0.02f
        // The neck keeps the same 0.18 s thickness at both ends.
        organicLimb(canvas, x - s * 0.1f, torsoTop + s * 0.1f, x + s * 0.05f, neckTopY, s * 0.18f, s * 0.18f, SKIN_SHADOW, SKIN_MID, SKIN_LIGHT)

        // head
        val neckShake = sin(animT * 0.6f) * 0.04f
        canvas.save()
        // The origin moves to the head centre, 0.85 headR above the neck top; neckShake is ±0.04
        // rad.
        canvas.translate(x, neckTopY - headR * 0.85f)
        canvas.rotate(Math.toDegrees(neckShake.toDouble()).toFloat())
        // The jaw, scars, mouth and teeth that follow are painted over drawHead's own jaw in the
        // same head frame.
        drawHead(canvas, 0f, 0f, headR, wobble * 0.2f)
        // heavy jaw
        paint.color = SKIN_MID
        path.reset()
        // The closed outline curves down through a control point at headR and returns through two
        // curves meeting at 0.85 headR, forming a heavy chin.
        path.moveTo(-headR * 0.5f, headR * 0.3f)
        path.quadTo(0f, headR * 1f, headR * 0.5f, headR * 0.3f)
        path.quadTo(headR * 0.45f, headR * 0.7f, 0f, headR * 0.85f)
        path.quadTo(-headR * 0.45f, headR * 0.7f, -headR * 0.5f, headR * 0.3f)
        path.close()
        canvas.drawPath(path, paint)
        // scars on the skull
        paint.color = WOUND_DARK
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = max(1f, headR * 0.06f)
        // Two straight scars on the upper skull, one on each side.
        canvas.drawLine(-headR * 0.5f, -headR * 0.6f, -headR * 0.2f, -headR * 0.85f, paint)
        canvas.drawLine(headR * 0.1f, -headR * 0.95f, headR * 0.55f, -headR * 0.5f, paint)
        paint.style = Paint.Style.FILL
        // bloody mouth
        paint.color = BLOOD_DRY
        // The same construction as the jaw, slightly smaller, so a rim of skin shows around the
        // mouth.
        path.reset()
        path.moveTo(-headR * 0.4f, headR * 0.45f)
        path.quadTo(0f, headR * 0.95f, headR * 0.4f, headR * 0.45f)
        path.quadTo(headR * 0.35f, headR * 0.7f, 0f, headR * 0.8f)
        path.quadTo(-headR * 0.35f, headR * 0.7f, -headR * 0.4f, headR * 0.45f)
        path.close()
        canvas.drawPath(path, paint)
        // two jagged teeth
        paint.color = TEETH
        // Two teeth set symmetrically about the centre line, hanging from the mouth's top edge.
        path.reset()
        path.moveTo(-headR * 0.15f, headR * 0.42f)
        path.lineTo(-headR * 0.1f, headR * 0.6f)
        path.lineTo(-headR * 0.05f, headR * 0.42f)
        path.close()
        canvas.drawPath(path, paint)
        path.reset()
        path.moveTo(headR * 0.05f, headR * 0.42f)
        path.lineTo(headR * 0.1f, headR * 0.6f)
        path.lineTo(headR * 0.15f, headR * 0.42f)
        path.close()
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    // ---------- DEAD Z ----------
    private fun drawDead(canvas: Canvas, type: String, x: Float, y: Float, size: Float, time: Long, frame: Int) {
        // a pool of blood + the body lying on its side
        paint.style = Paint.Style.FILL
        // The outer pool is 1.9 size wide and extends 0.18 size above and 0.22 below the feet; the
        // inner, fresher pool is offset to the right. Both get their translucency from
        // SpritePalette.rgba.
        paint.color = SpritePalette.rgba(SpritePalette.BLOOD, 0.55f)
        canvas.drawOval(x - size * 0.95f, y - size * 0.18f, x + size * 0.95f, y + size * 0.22f, paint)
        paint.color = SpritePalette.rgba(BLOOD_FRESH, 0.4f)
        canvas.drawOval(x - size * 0.55f, y - size * 0.1f, x + size * 0.6f, y + size * 0.12f, paint)

        canvas.save()
        // rotated on its side
        canvas.translate(x, y)
        // After moving to the feet, a 75-degree clockwise turn maps the body's local up axis to
        // (0.966, -0.259), so the head lies to the right of x and slightly above.
        canvas.rotate(75f)
        // This shift runs along the rotated x axis: -0.4 size there lands about 0.10 size left and
        // 0.39 size up on screen.
        canvas.translate(-size * 0.4f, 0f)
        // 153 is 0.6 × 255. Null bounds make the layer cover the whole clip, and the figure is
        // composited at that alpha as one image, so overlapping limbs do not show through each
        // other as they would with per-shape alpha.
        val layer = canvas.saveLayerAlpha(null, 153) // 0.6
        // Each builder draws at the origin because the transform already places the body; time and
        // frame pass through, so the lying body keeps animating like a living one.
        when (type) {
            "shambler" -> drawShambler(canvas, 0f, 0f, size, time, frame)
            "runner" -> drawRunner(canvas, 0f, 0f, size, time, frame)
            "brute" -> drawBrute(canvas, 0f, 0f, size, time, frame)
            "crawler" -> drawCrawler(canvas, 0f, 0f, size, time, frame)
            else -> drawShambler(canvas, 0f, 0f, size, time, frame)
        }
        // restoreToCount composites the layer and returns to the rotated state; the plain restore
        // then drops the transform saved before it.
        canvas.restoreToCount(layer)
        canvas.restore()
    }

    // ---------- helpers ----------

    /**
     * Draw an oval rotated about its centre.
     * Used for feet so they tilt naturally instead of being axis-aligned.
     */
    private fun rotatedOval(canvas: Canvas, cx: Float, cy: Float, rx: Float, ry: Float, rotRadians: Float) {
        // A zero angle skips the save, rotate and restore and draws the oval axis-aligned.
        if (rotRadians == 0f) {
            canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint)
            return
        }
        canvas.save()
        // Turns about the oval's own centre; the colour and style come from whatever the caller
        // last set on the shared paint.
        canvas.rotate(Math.toDegrees(rotRadians.toDouble()).toFloat(), cx, cy)
        canvas.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint)
        canvas.restore()
    }
}
