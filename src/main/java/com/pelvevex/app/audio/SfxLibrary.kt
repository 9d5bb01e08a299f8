/*
 * Synthesizes sound effects as mono 16-bit PCM at 44100 Hz, returning a new ShortArray on each
 * call. The core builders each run a per-sample loop that advances an oscillator phase or a filter
 * state, multiplies by an envelope from adsrExp or adsrLinear, scales by MAX and clamps to the
 * Short range. Most named effects allocate a fixed-length buffer and layer builder outputs into it
 * with addAt, which sums with saturation, so overlaps clip instead of wrapping around. The three
 * generators instead fill a caller-owned block from an absolute sample index, so consecutive
 * blocks join only when the caller advances frameStart by the previous block size. The noise
 * builders seed from System.nanoTime() by default, so effects that use them sound slightly
 * different on each call.
 */
package com.pelvevex.app.audio

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random

/**
 * Biblioteca de SFX sintetizados.
 *
 * Los efectos se montan mediante síntesis simple: onda
 * sinusoidal/triangular/cuadrada/diente de sierra + envolvente ADSR +
 * ruido filtrado para texturas.
 *
 * Cada efecto es un [ShortArray] mono 16-bit 44100 Hz.
 */
object SfxLibrary {

    /**
     * Every conversion between seconds, hertz and sample counts in this object uses this rate.
     */
    private const val SR = 44100
    /**
     * A sample in -1..1 times this value gives the 16-bit level, so 1.0 maps to 32767.
     */
    private const val MAX = Short.MAX_VALUE.toFloat()

    enum class Wave { SINE, SQUARE, SAWTOOTH, TRIANGLE }

    // ── NÚCLEO DE SÍNTESIS ──

    /** Oscilador de una nota con ADSR simple. Headroom: amp = peak → MAX·peak. */
    fun synthOsc(
        wave: Wave,
        freq: Float,
        durSec: Float,
        peak: Float = 0.2f,
        attackSec: Float = 0.005f,
        releaseSec: Float = 0.10f
    ): ShortArray {
        // The sample count is truncated, so 0.04 s becomes about 1764 samples.
        val n = (SR * durSec).toInt()
        val out = ShortArray(n)
        var phase = 0f
        val twoPiF = 2f * Math.PI.toFloat()
        // The frequency is fixed, so the per-sample phase step is constant; 800 Hz gives about
        // 0.114 rad per sample.
        val phaseInc = twoPiF * freq / SR
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            // The envelope never exceeds peak, so with peak 0.2 a sample stays within about ±6553.
            val env = adsrExp(t, durSec, peak, attackSec, releaseSec)
            val s = waveSample(wave, phase) * env
            // Clamping before toShort makes an out-of-range value saturate instead of wrapping to
            // the opposite sign.
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            phase += phaseInc
            // A single subtraction keeps the phase in 0..2π only while the step is below 2π, which
            // holds for frequencies under SR.
            if (phase > twoPiF) phase -= twoPiF
        }
        return out
    }

    /** Barrido de frecuencia (chirp lineal) — para sirenas/gritos. */
    fun synthSweep(
        wave: Wave,
        freqStart: Float,
        freqEnd: Float,
        durSec: Float,
        peak: Float = 0.2f,
        attackSec: Float = 0.01f,
        releaseSec: Float = 0.10f
    ): ShortArray {
        val n = (SR * durSec).toInt()
        val out = ShortArray(n)
        var phase = 0f
        val twoPiF = 2f * Math.PI.toFloat()
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            // The frequency moves linearly with time; error() (600→150 Hz over 0.30 s) is at 375
            // Hz after 0.15 s.
            val f = freqStart + (freqEnd - freqStart) * (t / durSec)
            val env = adsrExp(t, durSec, peak, attackSec, releaseSec)
            val s = waveSample(wave, phase) * env
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            // The phase accumulates the current frequency, so the pitch glides without jumps in
            // the waveform.
            phase += twoPiF * f / SR
            if (phase > twoPiF) phase -= twoPiF
        }
        return out
    }

    /** Multi-segmento: lista de puntos (frecuencia, tiempo en segundos) interpolados linealmente. */
    fun synthMultiSweep(
        wave: Wave,
        segments: List<Pair<Float, Float>>,
        durSec: Float,
        peak: Float,
        attackSec: Float = 0.05f,
        releaseSec: Float = 0.05f
    ): ShortArray {
        val n = (SR * durSec).toInt()
        val out = ShortArray(n)
        var phase = 0f
        val twoPiF = 2f * Math.PI.toFloat()
        // Sorting by time lets lerpSegments scan adjacent waypoint pairs in order, whatever order
        // the caller used.
        val sorted = segments.sortedBy { it.second }
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            val f = lerpSegments(sorted, t)
            // Unlike the other builders, this one uses the linear envelope, which reaches exactly
            // zero at durSec.
            val env = adsrLinear(t, durSec, peak, attackSec, releaseSec)
            val s = waveSample(wave, phase) * env
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            phase += twoPiF * f / SR
            if (phase > twoPiF) phase -= twoPiF
        }
        return out
    }

    /**
     * Mezcla de ruido blanco pasa-banda centrado en [centerFreq] con ancho
     * [q] (alto = estrecho, bajo = amplio). Útil para texturas de impacto,
     * explosión, pisada y crujido. Genera un biquad simple por muestreo.
     */
    fun synthNoise(
        durSec: Float,
        peak: Float = 0.15f,
        centerFreq: Float = 800f,
        q: Float = 1.0f,
        attackSec: Float = 0.005f,
        releaseSec: Float = 0.05f,
        seed: Long = System.nanoTime()
    ): ShortArray {
        val n = (SR * durSec).toInt()
        val out = ShortArray(n)
        val rng = Random(seed)
        // Coeficientes biquad BPF (RBJ cookbook)
        val w0 = (2.0 * Math.PI * centerFreq / SR).toFloat()
        val cosW = cos(w0)
        // A larger q gives a smaller alpha and therefore a narrower passband around centerFreq.
        val alpha = sin(w0) / (2f * q)
        val b0 = alpha
        val b1 = 0f
        val b2 = -alpha
        val a0 = 1f + alpha
        val a1 = -2f * cosW
        val a2 = 1f - alpha
        // Dividing by a0 lets the loop run the difference equation with an implicit leading
        // coefficient of 1.
        val nb0 = b0 / a0; val nb1 = b1 / a0; val nb2 = b2 / a0
        val na1 = a1 / a0; val na2 = a2 / a0
        // The filter delay state starts at zero on every call, so each effect starts from silence.
        var x1 = 0f; var x2 = 0f; var y1 = 0f; var y2 = 0f
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            val env = adsrExp(t, durSec, peak, attackSec, releaseSec)
            val x0 = (rng.nextFloat() * 2f - 1f)
            // Direct form I: the current output combines the last two inputs and the last two
            // outputs.
            val y0 = nb0 * x0 + nb1 * x1 + nb2 * x2 - na1 * y1 - na2 * y2
            x2 = x1; x1 = x0; y2 = y1; y1 = y0
            val s = 3f * y0 * env  // gain compensation tras banda estrecha
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    /** Ruido pasa-bajos — para susurro/ambiente oscuro brutal. */
    fun synthNoiseLowpass(
        durSec: Float,
        peak: Float = 0.2f,
        cutoffFreq: Float = 400f,
        attackSec: Float = 0.005f,
        releaseSec: Float = 0.10f,
        seed: Long = System.nanoTime()
    ): ShortArray {
        val n = (SR * durSec).toInt()
        val out = ShortArray(n)
        val rng = Random(seed)
        // Filtro RC de un polo: alpha = dt / (RC + dt)
        val alpha = (1f / SR) / (1f / (2f * Math.PI.toFloat() * cutoffFreq) + 1f / SR)
        var y = 0f
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            val env = adsrExp(t, durSec, peak, attackSec, releaseSec)
            val x = rng.nextFloat() * 2f - 1f
            // Each sample moves y a fraction alpha of the way toward the new noise value,
            // smoothing out the high frequencies.
            y = y + alpha * (x - y)
            // The 2.5 factor raises the level lost by the lowpass; any overshoot is clamped on the
            // next line.
            val s = y * env * 2.5f
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    // ── UI ──

    fun click(): ShortArray = synthOsc(Wave.SQUARE, 800f, 0.04f, 0.18f, releaseSec = 0.03f)

    /**
     * The two notes (about 3528 and 5292 samples) are joined with a silence of about 882 samples.
     */
    fun select(): ShortArray {
        // Doble nota ascendente 660 Hz→880 Hz
        val a = synthOsc(Wave.SINE, 660f, 0.08f, 0.22f)
        val b = synthOsc(Wave.SINE, 880f, 0.12f, 0.18f)
        return concat(a, b, gapMs = 20)
    }

    /**
     * A 0.30 s falling sawtooth from 600 Hz to 150 Hz at peak 0.25.
     */
    fun error(): ShortArray = synthSweep(Wave.SAWTOOTH, 600f, 150f, 0.30f, 0.25f, releaseSec = 0.08f)

    // ── CONSTRUCCIÓN ──

    fun build(): ShortArray {
        // Três golpes ascendentes 220→330→440
        val out = ShortArray((SR * 0.25f).toInt())
        val a = synthOsc(Wave.SQUARE, 220f, 0.05f, 0.18f)
        val b = synthOsc(Wave.SQUARE, 330f, 0.05f, 0.18f)
        val c = synthOsc(Wave.SQUARE, 440f, 0.08f, 0.20f)
        // Onsets fall at 0, 0.05 and 0.10 s; the last note ends at 0.18 s, and the 0.25 s buffer
        // is silent after that.
        addAt(out, a, 0)
        addAt(out, b, (SR * 0.05f).toInt())
        addAt(out, c, (SR * 0.10f).toInt())
        return out
    }

    fun upgrade(): ShortArray {
        // Tres notas + sweep ascensional 200→800 Hz de fondo
        val out = ShortArray((SR * 0.50f).toInt())
        val a = synthOsc(Wave.TRIANGLE, 440f, 0.10f, 0.22f)
        val b = synthOsc(Wave.TRIANGLE, 660f, 0.10f, 0.22f)
        val c = synthOsc(Wave.TRIANGLE, 880f, 0.15f, 0.25f)
        addAt(out, a, 0)
        addAt(out, b, (SR * 0.08f).toInt())
        addAt(out, c, (SR * 0.16f).toInt())
        // The sweep covers the whole 0.50 s buffer underneath the three notes, which end by 0.31
        // s.
        val sw = synthSweep(Wave.SINE, 200f, 800f, 0.50f, 0.08f, releaseSec = 0.15f)
        addAt(out, sw, 0)
        return out
    }

    // ── JUEGO ──

    fun coin(): ShortArray {
        // Dos notas ascendentes
        val out = ShortArray((SR * 0.16f).toInt())
        val a = synthOsc(Wave.SQUARE, 880f, 0.06f, 0.20f)
        val b = synthOsc(Wave.SQUARE, 1320f, 0.10f, 0.18f)
        addAt(out, a, 0)
        // The second note starts at 0.06 s, just as the first ends, and runs to the end of the
        // 0.16 s buffer.
        addAt(out, b, (SR * 0.06f).toInt())
        return out
    }

    fun siren(): ShortArray {
        // Glissando 440↔880 Hz cada 0.4 s durante 1.7 s.
        val seg = listOf(
            440f to 0.00f, 880f to 0.40f, 440f to 0.80f, 880f to 1.20f, 440f to 1.60f
        )
        // The last waypoint is at 1.60 s, so lerpSegments holds 440 Hz for the final 0.10 s.
        return synthMultiSweep(Wave.SAWTOOTH, seg, 1.70f, 0.22f, attackSec = 0.05f, releaseSec = 0.10f)
    }

    fun alarm(): ShortArray {
        // 3 pulsos rápidos de 1200 Hz.
        val out = ShortArray((SR * 0.50f).toInt())
        // One pulse buffer is reused three times; addAt only reads src, so sharing it is harmless.
        val pulse = synthOsc(Wave.SQUARE, 1200f, 0.10f, 0.28f, releaseSec = 0.04f)
        addAt(out, pulse, 0)
        addAt(out, pulse, (SR * 0.20f).toInt())
        // The third pulse starts at 0.40 s and ends exactly at the end of the 0.50 s buffer.
        addAt(out, pulse, (SR * 0.40f).toInt())
        return out
    }

    fun nightFall(): ShortArray {
        // The layers last 2.5 s, so the last 0.5 s of this buffer stays silent.
        val out = ShortArray((SR * 3.00f).toInt())
        // Viento sintético: ruido pasa-bajos + bajos senoidales
        val wind = synthOsc(Wave.SINE, 110f, 2.5f, 0.14f, attackSec = 0.6f, releaseSec = 1.8f)
        addAt(out, wind, 0)
        // With a 0.6 s attack and 1.8 s release, each tone is held at full level only from 0.6 to
        // 0.7 s, then decays.
        val wind2 = synthOsc(Wave.SINE, 165f, 2.5f, 0.10f, attackSec = 0.6f, releaseSec = 1.8f)
        addAt(out, wind2, 0)
        val noise = synthNoiseLowpass(2.5f, 0.05f, 400f, releaseSec = 1.5f)
        addAt(out, noise, 0)
        return out
    }

    fun hordeApproach(): ShortArray {
        // 3.0 s de ruido grave + golpes de pisada secos + gruñidos sintéticos.
        val totalSec = 3.00f
        val out = ShortArray((SR * totalSec).toInt())

        // 1) Bajo grave del horde al fondo (sub-bass global)
        addAt(out, synthSweep(Wave.SAWTOOTH, 50f, 30f, 0.5f, 0.40f, 0.005f, 0.30f), 0)
        // Both background layers end by 0.5 s; the later layers carry the rest of the 3 s.
        addAt(out, synthNoiseLowpass(0.4f, 0.30f, 150f, releaseSec = 0.25f), 0)

        // 2) Pisadas — 6 golpes sintéticos (diente de sierra ~80 Hz escalado por pitch)
        val footstep = { pitch: Float, peak: Float ->
            val n = (SR * 0.6f).toInt()
            val buf = ShortArray(n)
            var phase = 0f
            for (i in 0 until n) {
                val t = i / SR.toFloat()
                // Pitch cae: 80→50 Hz por todo el golpe, escalado por pitch
                val f = (80f - (t / 0.6f).coerceAtMost(1f) * 30f) * pitch
                // Vibrato AM sutil
                val vib = sin(2f * 7f * Math.PI.toFloat() * t)
                // The vibrato changes the frequency by up to ±10% at 7 Hz on top of the pitch
                // drop.
                phase += f * (1f + vib * 0.10f) * (2f * Math.PI.toFloat()) / SR
                if (phase > (2f * Math.PI.toFloat())) phase -= (2f * Math.PI.toFloat())
                // The linear envelope is shaped over 0.6 s, rising for 0.04 s and falling from
                // 0.48 s.
                val env = adsrLinear(t, 0.6f, peak, 0.04f, 0.12f)
                val s = waveSample(Wave.SAWTOOTH, phase) * env * (0.85f + vib * 0.15f)
                // The extra 0.55 factor limits each footstep to about ±0.099·MAX, since the
                // amplitude factor peaks at 1.0.
                buf[i] = (s * MAX * 0.55f).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
            buf
        }
        // Offsets and pitches are paired by index; the last step starts at 2.00 s and ends at 2.60
        // s, inside the 3 s buffer.
        val offsets = floatArrayOf(0.10f, 0.35f, 0.65f, 1.10f, 1.50f, 2.00f)
        val pitches = floatArrayOf(1.00f, 0.85f, 1.15f, 0.92f, 1.08f, 0.78f)
        for (k in offsets.indices) {
            addAt(out, footstep(pitches[k], 0.18f), (SR * offsets[k]).toInt())
        }

        // 3) Gruñido grave de fondo + ráfagas breves de ruido pasa-bajos
        addAt(out, synthSweep(Wave.SAWTOOTH, 90f, 60f, 3.0f, 0.12f, 0.1f, 0.5f), 0)
        val growlOffsets = floatArrayOf(0.20f, 0.55f, 0.90f, 1.30f, 1.70f, 2.10f, 2.50f)
        for (k in growlOffsets.indices) {
            // Each burst calls the noise builder again, so each of the seven bursts gets its own
            // seed and pattern.
            addAt(out, synthNoiseLowpass(0.10f, 0.18f, 250f, releaseSec = 0.07f), (SR * growlOffsets[k]).toInt())
        }
        return out
    }

    fun gunShot(): ShortArray {
        val out = ShortArray((SR * 0.12f).toInt())
        // Crack broadband: ruido breve alta freq
        val crack = synthNoise(0.08f, 0.28f, 1200f, 1.5f, releaseSec = 0.06f)
        // The crack and the pop both start at 0 and end by 0.08 s, inside the 0.12 s buffer.
        addAt(out, crack, 0)
        // Body: low pop subtly
        val pop = synthOsc(Wave.SQUARE, 80f, 0.05f, 0.20f, releaseSec = 0.04f)
        addAt(out, pop, 0)
        return out
    }

    fun explosion(): ShortArray {
        val out = ShortArray((SR * 0.50f).toInt())
        // The lowpassed noise and the falling 60→30 Hz sweep overlap from the start of the buffer.
        val boom = synthNoiseLowpass(0.40f, 0.32f, 300f, releaseSec = 0.20f)
        addAt(out, boom, 0)
        val rumble = synthSweep(Wave.SAWTOOTH, 60f, 30f, 0.30f, 0.32f, releaseSec = 0.15f)
        addAt(out, rumble, 0)
        return out
    }

    fun wallBreak(): ShortArray {
        val out = ShortArray((SR * 0.40f).toInt())
        // Crujido cristalino: ruido BPF medio + descomposición
        val crackle = synthNoise(0.30f, 0.25f, 500f, 1.0f, releaseSec = 0.15f)
        addAt(out, crackle, 0)
        val rumble = synthSweep(Wave.SAWTOOTH, 90f, 50f, 0.25f, 0.20f, releaseSec = 0.10f)
        addAt(out, rumble, 0)
        return out
    }

    fun hqHit(): ShortArray {
        val out = ShortArray((SR * 0.35f).toInt())
        // q 2.0 makes this band at 200 Hz narrower than the gunshot's band at q 1.5.
        val impact = synthNoise(0.15f, 0.30f, 200f, 2.0f, releaseSec = 0.10f)
        addAt(out, impact, 0)
        val brass = synthSweep(Wave.SAWTOOTH, 110f, 70f, 0.20f, 0.22f, releaseSec = 0.12f)
        addAt(out, brass, 0)
        return out
    }

    fun zombieGrowl(): ShortArray {
        // 0.55 s de diente de sierra grave con pitch wobble
        val n = (SR * 0.55f).toInt()
        val out = ShortArray(n)
        var phase = 0f
        for (i in 0 until n) {
            val t = i / SR.toFloat()
            // The pitch falls from 80 to 50 Hz over 0.5 s, then holds at 50 Hz.
            val pitch = 80f - (t / 0.5f).coerceAtMost(1f) * 30f
            val vib = sin(2f * 7f * Math.PI.toFloat() * t)
            phase += pitch * (1f + vib * 0.08f) * (2f * Math.PI.toFloat()) / SR
            if (phase > (2f * Math.PI.toFloat())) phase -= (2f * Math.PI.toFloat())
            // The envelope ends at 0.5 s, so the last 0.05 s (about 2205 samples) of the 0.55 s
            // buffer is silent.
            val env = adsrLinear(t, 0.5f, 0.18f, 0.05f, 0.10f)
            val s = waveSample(Wave.SAWTOOTH, phase) * env * (0.85f + vib * 0.15f)
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return out
    }

    // ── EVENTO ──

    fun victory(): ShortArray {
        // Arpegio mayor ascendente C4 E4 G4 C5
        val out = ShortArray((SR * 1.50f).toInt())
        // Notes start 0.10 s apart and each lasts 0.30 s, so up to three of them sound at once.
        val notes = floatArrayOf(262f, 330f, 392f, 523f)
        for ((i, f) in notes.withIndex()) {
            val a = synthOsc(Wave.TRIANGLE, f, 0.30f, 0.22f, releaseSec = 0.15f)
            addAt(out, a, (SR * (i * 0.10f)).toInt())
        }
        // Sustain final C5+G5 con release largo
        val a = synthOsc(Wave.SINE, 524f, 0.50f, 0.18f, releaseSec = 0.30f)
        addAt(out, a, (SR * 0.4f).toInt())
        val b = synthOsc(Wave.SINE, 784f, 0.50f, 0.16f, releaseSec = 0.30f)
        // The held tones end at 0.9 s and 1.0 s, leaving about 0.5 s of silence in the 1.5 s
        // buffer.
        addAt(out, b, (SR * 0.5f).toInt())
        return out
    }

    fun defeat(): ShortArray {
        val out = ShortArray((SR * 1.70f).toInt())
        val a = synthSweep(Wave.SAWTOOTH, 220f, 110f, 1.50f, 0.22f, releaseSec = 0.40f)
        addAt(out, a, 0)
        val wind = synthNoiseLowpass(1.5f, 0.10f, 100f, releaseSec = 0.10f)
        addAt(out, wind, 0)
        val tone = synthOsc(Wave.SINE, 138.6f, 1.50f, 0.12f, attackSec = 0.10f, releaseSec = 0.50f)
        // The tone starts at 0.2 s and lasts 1.5 s, so it ends exactly at the end of the 1.70 s
        // buffer.
        addAt(out, tone, (SR * 0.2f).toInt())
        return out
    }

    // ── LOOPS PROCEDURALES (se generan por bloques) ──

    /** Ambiente diurno: viento continuo + chasquidos de insecto espaciados. */
    fun dayAmbientGenerator(
        frameStart: Int,
        out: ShortArray,
        sampleRate: Int,
        chirpRng: Random = Random.Default
    ) {
        val twoPiF = 2f * Math.PI.toFloat()
        val n = out.size
        for (i in 0 until n) {
            // Time comes from the absolute index rather than an accumulated phase, so a block
            // continues the previous one only if frameStart is advanced by the previous block
            // size.
            val idx = frameStart + i
            val t = idx / SR.toFloat()
            // Viento: dos senos en frecuencias bajas + LFO lento
            val wind = (sin(twoPiF * 55f * t) + sin(twoPiF * 55.4f * t)) * 0.06f
            // The amplitude swing is 0.2·0.2 = 0.04, so the wind gain moves only between 0.76 and
            // 0.84.
            val lfo = 0.8f + sin(twoPiF * 0.13f * t) * 0.2f * 0.2f
            // idx / 11025 numbers 0.25 s windows; chirps occur in window 0 and then in every 23rd
            // window, every 5.75 s.
            val chirp = if (idx / 11025 % 23 == 0) {
                // chirp en una de cada 23 ventanas de 0.25 s
                sin(twoPiF * 1700f * t) * 0.012f * exp(-(i % 2200).toFloat() / 2200f * 4f)
            } else 0f
            val s = (wind * lfo + chirp) * MAX
            out[i] = s.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Tensión ambiente nocturna: bajo pad + latidos lentos. */
    fun nightAmbientGenerator(frameStart: Int, out: ShortArray, sampleRate: Int) {
        val twoPiF = 2f * Math.PI.toFloat()
        val n = out.size
        for (i in 0 until n) {
            val idx = frameStart + i
            val t = idx / SR.toFloat()
            // Bajo con LFO de amplitud muy lento
            val bass = sin(twoPiF * 40f * t) * 0.10f + sin(twoPiF * 60f * t) * 0.06f
            // The swing is 0.3·0.3 = 0.09, so the bass gain moves between 0.61 and 0.79.
            val lfo = 0.7f + sin(twoPiF * 0.07f * t) * 0.3f * 0.3f
            // Chirrido espaciado cada 6 s — bisagra lejana
            val creakPhase = t % 6f / 6f
            val creak = if (creakPhase < 0.4f) {
                // The half-sine swell peaks at 0.4 when creakPhase is 0.2, that is 1.2 s into each
                // cycle.
                val a = sin(creakPhase * Math.PI.toFloat() / 0.4f) * 0.4f
                sin(twoPiF * 50f * t) * a * 0.05f
            } else 0f
            // Latido sordo
            val beatSamples = SR * 3
            val beatIdx = idx % SR
            // The beat sounds in one 3 s window out of every seven (every 21 s); inside that
            // window a 500-sample blip starts at each whole second, giving three blips.
            val heart = if (idx / beatSamples % 7 == 0) {
                if (beatIdx < 500) {
                    // The blip decays to exp(-3) ≈ 0.05 of its start level over its 500 samples.
                    sin(twoPiF * 900f * t) * 0.04f * exp(-beatIdx.toFloat() / 500f * 3f)
                } else 0f
            } else 0f
            val s = (bass * lfo + creak + heart) * MAX
            out[i] = s.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /**
     * STING de tensión para momento de "horda inminente". Genera un ruido
     * grave pulsado que SUBE en intensidad/pitch con el progreso de la horda.
     *
     * @param progress función sin argumentos que devuelve 0.0..1.0 (0 = baja
     *  densidad, 1 = pico). El generador la consulta por muestra.
     */
    fun horrorStingGenerator(
        frameStart: Int,
        out: ShortArray,
        progress: () -> Float
    ) {
        val twoPiF = 2f * Math.PI.toFloat()
        val n = out.size
        for (i in 0 until n) {
            val idx = frameStart + i
            val t = idx / SR.toFloat()
            // progress is called once per sample, so it runs out.size times per block; values
            // outside 0..1 are clamped.
            val p = progress().coerceIn(0f, 1f)
            val pitch = 80f + p * 120f           // 80 → 200 Hz cuando la horda llega
            // The pulse rate rises from 4 to 12 Hz and its depth from 0.3 to 0.7 as p goes from 0
            // to 1.
            val pulse = sin(twoPiF * (4f + p * 8f) * t) * (0.3f + p * 0.4f) // pulso 4→12 Hz
            val saw = simpleSaw(twoPiF * pitch * t) * 0.12f
            val env = 0.4f + p * 0.6f
            // The second sawtooth is 6% higher (200 and 212 Hz at p = 1), so the two beat
            // together; the pulse changes the total level by up to ±21%.
            val s = (saw * env + simpleSaw(twoPiF * (pitch * 1.06f) * t) * 0.08f * env) * (1f + pulse * 0.3f)
            out[i] = (s * MAX).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    // ── HELPERS DSP ──

    private fun waveSample(w: Wave, phase: Float): Float = when (w) {
        Wave.SINE -> sin(phase)
        // The output is +1 while sin(phase) ≥ 0, which is the first half of each cycle, and −1
        // otherwise.
        Wave.SQUARE -> if (sin(phase) >= 0f) 1f else -1f
        Wave.SAWTOOTH -> {
            val a = phase / (2f * Math.PI.toFloat())
            // a − floor(0.5 + a) stays within −0.5..0.5, so the output is 0 at phase 0, rises to
            // nearly 1 just before π, then jumps to −1.
            2f * (a - floor(0.5f + a))
        }
        Wave.TRIANGLE -> {
            val a = phase / (2f * Math.PI.toFloat())
            val frac = a - floor(a)
            // frac 0 gives −1, frac 0.5 gives +1, and the output returns to −1 as frac approaches
            // 1.
            if (frac < 0.5f) 4f * frac - 1f else 3f - 4f * frac
        }
    }

    /** Sawtooth de un argumento de fase total — útil para suma múltiples
     * armónicas simples. */
    private fun simpleSaw(phase: Float): Float {
        val a = phase / (2f * Math.PI.toFloat())
        // Because of floor, the phase does not need wrapping, so callers can pass 2π·f·t with t
        // growing without bound.
        return 2f * (a - floor(0.5f + a))
    }

    /** Envolvente ADSR exponencial simple sobre la duración total. */
    private fun adsrExp(t: Float, totalSec: Float, peak: Float, attackSec: Float, releaseSec: Float): Float {
        // Outside 0..totalSec the envelope is zero, which silences any samples past the envelope's
        // length.
        if (t < 0f || t > totalSec) return 0f
        val sustain = peak
        val r = totalSec - releaseSec
        // The attack is linear; at half of attackSec the envelope is peak/2.
        return if (t < attackSec) sustain * (t / attackSec)
               else if (t < r) sustain
               else sustain * exp(-(t - r) / releaseSec * 9.21f).coerceAtLeast(0.0001f)
    }

    private fun adsrLinear(t: Float, totalSec: Float, peak: Float, attackSec: Float, releaseSec: Float): Float {
        if (t < 0f || t > totalSec) return 0f
        val sustain = peak
        val r = totalSec - releaseSec
        return if (t < attackSec) sustain * (t / attackSec)
               else if (t < r) sustain
               else sustain * (1f - (t - r) / releaseSec).coerceAtLeast(0f)
    }

    /** Interpola una frecuencia lineal entre waypoints [(fStart,tStart),(fEnd,tEnd)]. */
    private fun lerpSegments(segs: List<Pair<Float,Float>>, t: Float): Float {
        // With no waypoints the frequency defaults to 440 Hz.
        if (segs.isEmpty()) return 440f
        // Before the first waypoint, the first frequency is held.
        if (t <= segs[0].second) return segs[0].first
        for (i in 0 until segs.size - 1) {
            val (fa, ta) = segs[i]
            val (fb, tb) = segs[i + 1]
            if (t in ta..tb) {
                val ratio = (t - ta) / (tb - ta)
                // For example, between (440 Hz, 0.0 s) and (880 Hz, 0.4 s), t = 0.1 gives ratio
                // 0.25 and 550 Hz.
                return fa + ratio * (fb - fa)
            }
        }
        // After the last waypoint, its frequency is held.
        return segs.last().first
    }

    private fun concat(
        a: ShortArray,
        b: ShortArray,
        gapMs: Int = 0
    ): ShortArray {
        // Multiplying before dividing keeps the integer result exact: 20 ms gives 882 samples.
        val gapSamples = gapMs * SR / 1000
        val out = ShortArray(a.size + gapSamples + b.size)
        a.copyInto(out, 0)
        // The samples in the gap keep the zeros that ShortArray starts with, which is silence.
        b.copyInto(out, a.size + gapSamples)
        return out
    }

    private fun addAt(out: ShortArray, src: ShortArray, offsetSamples: Int) {
        // A negative offset is moved to 0, so src is placed at the start of out and is not
        // trimmed.
        val off = offsetSamples.coerceAtLeast(0)
        // Any part of src past the end of out is dropped; an offset at or beyond out.size adds
        // nothing.
        val n = minOf(src.size, out.size - off)
        if (n <= 0) return
        for (i in 0 until n) {
            // Adding two Shorts in Kotlin gives an Int, so the sum cannot wrap before it is
            // clamped.
            val s = out[off + i] + src[i]
            out[off + i] = s.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
