/*
 * Builds round checker-face bitmaps in code and keeps them in a small LRU cache. image() turns its
 * arguments into a Key and returns a cached face when there is one. Otherwise it hands off to
 * swirl() for SWIRL or to catalin() for every other style, seeding both from the pattern index,
 * and stores the result. catalin() strokes blurred random walks from path() and Rnd onto a Skia
 * canvas. swirl() computes every pixel from layered value noise (hash, noise, fbm, smooth) into a
 * raw BGRA buffer. Both clip to the disc from circle() and finish with rimStroke().
 */
package com.pellevan.backgammonplyground.ui.board

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.pellevan.backgammonplyground.data.CheckerStyle
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ClipMode
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect

/**
 * Procedurally generated checker face textures. Each face is drawn into a disc of the
 * requested size and cached by style, colours, size and pattern variant.
 *
 *  - [CheckerStyle.SWIRL] is domain-warped fBm noise mixed between a deep and a light
 *    shade of the fill, with thin light bands.
 *  - Every other style gets blurred random-walk veins over the flat fill.
 */
object CheckerPatterns {
    /** Number of procedural variants per style; picked by a stable hash of the checker's seed. */
    const val PATTERNS = 12

    /**
     * Colours are stored as packed ARGB ints so equality and hashing go by value. Size is stored
     * after clamping, so all requests below 8 share one entry.
     */
    private data class Key(val style: CheckerStyle, val fill: Int, val rim: Int, val size: Int, val pattern: Int)

    /** Access-ordered LRU of generated faces, capped at 160 entries. */
    private val CACHE: LinkedHashMap<Key, ImageBitmap> = object : LinkedHashMap<Key, ImageBitmap>(64, 0.75f, true) {
        /**
         * The constructor's third argument makes the map access-ordered, so the eldest entry is
         * the least recently read or written one. It is dropped after any put that takes the size
         * past 160.
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Key, ImageBitmap>?) = size > 160
    }

    /** Which variant a checker with this seed uses ([PATTERNS] variants per style). */
    fun patternOf(seed: Int): Int = ((seed * -1640531535) ushr 20).rem(PATTERNS)

    /**
     * Lookup and store take the lock separately, so generation runs outside it. Concurrent misses
     * on one key each build a face, and the later store is kept. The lock is needed even for reads
     * because get reorders an access-ordered map.
     */
    fun image(style: CheckerStyle, fill: Color, rim: Color, size: Int, pattern: Int): ImageBitmap {
        // The size is clamped before anything else, so a request for 4 returns an 8×8 bitmap.
        val key = Key(style, fill.toArgb(), rim.toArgb(), size.coerceAtLeast(8), pattern)
        synchronized(CACHE) { CACHE[key] }?.let { return it }
        val bmp = when (style) {
            // Both styles use the same seed, for example pattern 3 gives 101 + 111 = 212.
            CheckerStyle.SWIRL -> swirl(key.fill, key.rim, key.size, 101 + pattern * 37)
            else -> catalin(key.fill, key.rim, key.size, 101 + pattern * 37)
        }.asComposeImageBitmap()
        synchronized(CACHE) { CACHE[key] = bmp }
        return bmp
    }

    // --- colour helpers ------------------------------------------------------

    private fun Int.r() = shr(16) and 0xFF
    private fun Int.g() = shr(8) and 0xFF
    private fun Int.b() = and(0xFF)
    /**
     * Alpha is always forced opaque, so the alpha of the fill or rim never reaches these helpers'
     * output.
     */
    private fun rgb(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /**
     * This is a weighted luminance in 0..1; pure red gives 0.3.
     */
    private fun Int.lum() = (0.3f * r() + 0.59f * g() + 0.11f * b()) / 255f

    /** RGB → [hue°, sat, light], saturation and lightness in 0..1. */
    private fun Int.hsl(): FloatArray {
        val r = r() / 255f; val g = g() / 255f; val b = b() / 255f
        val mx = max(r, max(g, b)); val mn = min(r, min(g, b))
        val d = mx - mn
        val l = (mx + mn) / 2f
        var h = 0f; var s = 0f
        if (mx != mn) {
            // The hue sector depends on which channel is the maximum. The red branch can go
            // negative when b > g, which is why a negative hue is wrapped at 88.
            h = when (mx) { r -> ((g - b) / d) % 6f; g -> (b - r) / d + 2f; else -> (r - g) / d + 4f }
            // This runs only when mx != mn, so d > 0 and l lies strictly inside 0..1, and the
            // denominator cannot be zero.
            s = d / (1f - abs(2f * l - 1f))
        }
        h = (h * 60f) % 360f
        if (h < 0f) h += 360f
        return floatArrayOf(h, s.coerceIn(0f, 1f), l.coerceIn(0f, 1f))
    }

    private fun hslToColor(hsl: FloatArray): Int {
        val h = hsl[0]; val s = hsl[1]; val l = hsl[2]
        val c = (1f - abs(2f * l - 1f)) * s
        val m = l - c / 2f
        val x = c * (1f - abs((h / 60f) % 2f - 1f))
        // The hue stays in 0..360, so the index is 0..5, with else covering 5. For example, 200°
        // gives index 3, which is (0, x, c).
        val (r, g, b) = when ((h / 60f).toInt()) {
            0 -> Triple(c, x, 0f); 1 -> Triple(x, c, 0f); 2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c); 4 -> Triple(x, 0f, c); else -> Triple(c, 0f, x)
        }
        // Each channel is rounded to nearest and then clamped to a byte.
        fun ch(v: Float) = ((v + m) * 255f + 0.5f).toInt().coerceIn(0, 255)
        return rgb(ch(r), ch(g), ch(b))
    }

    /**
     * This interpolates each channel linearly with t clamped to 0..1 and truncates toward zero.
     * For example, 0 mixed with 255 at 0.5 gives 127.
     */
    private fun Int.mix(other: Int, t: Float): Int {
        val u = t.coerceIn(0f, 1f)
        return rgb(
            (r() * (1 - u) + other.r() * u).toInt().coerceIn(0, 255),
            (g() * (1 - u) + other.g() * u).toInt().coerceIn(0, 255),
            (b() * (1 - u) + other.b() * u).toInt().coerceIn(0, 255),
        )
    }

    /** Vein shade: darker on light fills (warm tan on pale ones), lighter on dark fills. */
    private fun veinColour(fill: Int, depth: Float): Int {
        val hsl = fill.hsl()
        var h = hsl[0]; var s = hsl[1]; var l = hsl[2]
        // On a pale, weakly saturated fill, the fill's hue is replaced by a tan. For white with
        // depth 0.28 the result is hue 32, saturation 0.37 and lightness 0.72.
        if (fill.lum() > 0.35f) {
            if (s < 0.6f && l > 0.8f) { h = 32f; s = 0.22f; l = max(0f, l - depth); s = min(1f, s + 0.15f) }
            else { l *= (1 - depth * 1.1f); s = hsl[1] }
        } else {
            // Dark fills get lighter veins instead; black with depth 0.28 reaches lightness 0.252.
            l = min(1f, l + depth * 0.9f)
            s *= 0.8f
        }
        return hslToColor(floatArrayOf(h, s, l))
    }

    // --- shared drawing helpers ----------------------------------------------

    private fun circle(size: Int): Path =
        PathBuilder().addCircle(size / 2f, size / 2f, size / 2f - 1f).detach()

    /** Translucent outline in the rim colour, just inside the disc edge. */
    private fun Canvas.rimStroke(size: Int, rim: Int) {
        // The radius matches circle(), and drawing at 0.985 of it keeps the stroke just inside the
        // edge. The width is at least 1 px; size 64 gives r 31 and a width of about 1.09.
        val r = size / 2f - 1f
        drawCircle(
            size / 2f, size / 2f, r * 0.985f,
            Paint().apply {
                isAntiAlias = true
                mode = PaintMode.STROKE
                strokeWidth = max(1f, r * 0.035f)
                color = (0xBE shl 24) or (rim and 0x00FFFFFF)
            },
        )
    }

    /** Seeded linear congruential generator returning floats in 0..1. */
    private class Rnd(seed: Int) {
        /**
         * Int overflow wraps, which the generator relies on. next() reads 16 bits starting at bit
         * 8, so 1.0 itself can occur. Equal seeds replay the same sequence, so each pattern is
         * reproducible.
         */
        private var x = seed * 1103515245 + 12345
        fun next(): Float { x = x * 1103515245 + 12345; return ((x ushr 8) and 0xFFFF) / 65535f }
    }

    /**
     * Random walk of [n] steps of `r * 0.085` with a drifting, clamped turn rate. Without a
     * [start] it begins on a random point just outside the disc, heading roughly inwards.
     */
    private fun path(
        rnd: Rnd, cx: Float, cy: Float, r: Float, n: Int, curl: Float,
        start: FloatArray? = null, heading: Float = 0f,
    ): List<FloatArray> {
        var p: FloatArray
        var a: Float
        if (start == null) {
            val ang = rnd.next() * 6.283f
            // The heading points back toward the centre, opposite the start angle, with up to ±0.7
            // rad of jitter.
            a = ang + PI.toFloat() + (rnd.next() - 0.5f) * 1.4f
            p = floatArrayOf(cx + cos(ang) * r * 1.05f, cy + sin(ang) * r * 1.05f)
        } else {
            p = start
            a = heading
        }
        var turn = 0f
        val pts = ArrayList<FloatArray>()
        // The start point is included, so the list has n + 1 points. A given start is the very
        // array from the parent walk, so a branch joins it exactly.
        pts.add(p)
        repeat(n) {
            // turn is a rate that drifts by random steps and is clamped. With curl 0.6 it stays
            // within ±0.21 rad per step. With step length r·0.085, 26 steps cover about 2.2r.
            turn = (turn + (rnd.next() - 0.5f) * curl * 0.5f).coerceIn(-curl * 0.35f, curl * 0.35f)
            a += turn
            p = floatArrayOf(p[0] + cos(a) * r * 0.085f, p[1] + sin(a) * r * 0.085f)
            pts.add(p)
        }
        return pts
    }

    private fun newBitmap(w: Int, h: Int) = Bitmap().apply {
        allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.PREMUL))
    }

    // --- catalin style: blurred veins over the fill ---------------------------

    private fun catalin(fill: Int, rim: Int, size: Int, seed: Int): Bitmap {
        val bmp = newBitmap(size, size)
        val canvas = Canvas(bmp)
        val cx = size / 2f; val cy = size / 2f; val r = size / 2f - 1f
        val rnd = Rnd(seed)
        // Base disc in the fill colour; everything after is clipped to it.
        canvas.drawCircle(cx, cy, r, Paint().apply { isAntiAlias = true; color = fill })

        // There are two saves, the clip and then the layer. The two restores after the veins
        // composite the layer and then drop the clip, so the rim drawn afterwards is neither
        // clipped nor dimmed.
        canvas.save()
        canvas.clipPath(circle(size), ClipMode.INTERSECT, true)
        // Veins go into a layer composited at ~80% opacity.
        canvas.saveLayer(
            Rect.makeWH(size.toFloat(), size.toFloat()),
            Paint().apply { color = 0xCC000000.toInt() },
        )

        // Two long veins, each with two shorter branches off random points; the second
        // value is the width scale of the vein.
        val arcs = ArrayList<Pair<List<FloatArray>, Float>>()
        repeat(2) {
            val n = path(rnd, cx, cy, r, 26, 0.6f)
            arcs.add(n to 1f)
            repeat(2) {
                // With 27 points and next() in 0..1, j ranges over 2..23. That keeps j + 1 inside
                // the parent list.
                val j = 2 + (rnd.next() * (n.size - 6)).toInt()
                val ghd = atan2(n[j + 1][1] - n[j][1], n[j + 1][0] - n[j][0])
                // A branch leaves the parent segment's heading by 0.5–1 rad, to either side at
                // random.
                val child = ghd + (0.5f + rnd.next() * 0.5f) * (if (rnd.next() < 0.5f) 1f else -1f)
                // A branch walks 6–14 steps and is drawn at 0.55 of the main vein's width.
                arcs.add(path(rnd, cx, cy, r, 6 + (rnd.next() * 8).toInt(), 0.6f, n[j], child) to 0.55f)
            }
        }

        val paint = Paint().apply {
            isAntiAlias = true
            color = veinColour(fill, 0.28f)
            mode = PaintMode.STROKE
            strokeCap = PaintStrokeCap.ROUND
            // Soft edges; the blur sigma grows with the disc radius.
            maskFilter = MaskFilter.makeBlur(FilterBlurMode.NORMAL, 0.5f + 0.57735f * max(0.5f, r * 0.02f))
        }
        for ((arc, sig) in arcs) {
            // Each arc draws its own base width. For r = 31 a main vein spans 1.55 × (0.6..1.4),
            // which is about 0.93–2.17.
            val w0 = r * 0.05f * (0.6f + 0.8f * rnd.next()) * sig
            for (k in 0 until arc.size - 1) {
                // Along the arc the width swings between 0.1 and 1.0 of w0. The phase depends on
                // sig, so branches taper differently from main veins.
                val w = w0 * (0.55f + 0.45f * sin(k * 0.22f + sig * 3f))
                paint.strokeWidth = max(1f, w)
                canvas.drawLine(arc[k][0], arc[k][1], arc[k + 1][0], arc[k + 1][1], paint)
            }
        }
        canvas.restore()
        canvas.restore()

        canvas.rimStroke(size, rim)
        return bmp
    }

    // --- swirl style: domain-warped noise -------------------------------------

    private fun hash(ix: Int, iy: Int, seed: Int): Float {
        // The arithmetic uses Long with 32-bit masks so the shifts work on unsigned values. The
        // result is the low 16 bits scaled to 0..1.
        var h = ((ix * 374761393L + iy * 668265263L + seed * 2147483647L) and 0xFFFFFFFFL)
        h = ((h xor (h ushr 13)) * 1274126177L) and 0xFFFFFFFFL
        h = (h xor (h ushr 16))
        return (h and 0xFFFF) / 65535f
    }

    private fun noise(x: Float, y: Float, seed: Int): Float {
        val ix = floor(x).toInt(); val iy = floor(y).toInt()
        val fx = x - ix; val fy = y - iy
        // A smoothstep fade on each axis gives bilinear interpolation a smooth slope at the cell
        // edges. Because a–d lie in 0..1, the result does too.
        val ux = fx * fx * (3 - 2 * fx); val uy = fy * fy * (3 - 2 * fy)
        val a = hash(ix, iy, seed); val b = hash(ix + 1, iy, seed)
        val c = hash(ix, iy + 1, seed); val d = hash(ix + 1, iy + 1, seed)
        return a + (b - a) * ux + (c - a) * uy + (a - b - c + d) * ux * uy
    }

    private fun fbm(x: Float, y: Float, seed: Int, octaves: Int): Float {
        var v = 0f; var amp = 0.5f; var f = 1f
        repeat(octaves) { o -> v += amp * noise(x * f, y * f, seed + o * 101); f *= 2f; amp *= 0.5f }
        // The amplitudes sum to 1 − 2^-octaves, for example 0.875 for 3 octaves. Dividing by that
        // rescales the sum to 0..1. Each octave also shifts the seed by 101.
        return v / (1f - 1f / (1 shl octaves))
    }

    private fun smooth(e0: Float, e1: Float, x: Float): Float {
        // e0 may be larger than e1, which gives a falling ramp; this is used at 304 with 0.45 and
        // 0.2.
        val t = ((x - e0) / (e1 - e0)).coerceIn(0f, 1f)
        return t * t * (3 - 2 * t)
    }

    /**
     * Swirled face: a twice domain-warped fBm field picks between a deep and a light shade of
     * the fill, with thin light bands where the warp field crosses 0.5. Pale fills use warm
     * tan shades instead.
     */
    private fun swirl(fill: Int, rim: Int, size: Int, seed: Int): Bitmap {
        val hsl = fill.hsl()
        val h = hsl[0]; val s = hsl[1]; val lum = hsl[2]
        val pale = lum > 0.85f && s < 0.75f
        val shadow = if (pale) fill.mix(rgb(150, 120, 90), 0.2f)
            else hslToColor(floatArrayOf(h, min(1f, s * 1.05f), lum * 0.72f))
        val sheenTint = if (pale) fill.mix(rgb(170, 140, 105), 0.45f) else fill.mix(rgb(250, 246, 236), 0.7f)

        val pixels = ByteArray(size * size * 4)
        // center sits on the middle pixel, and radius is 2 px under the disc. Coordinates
        // therefore span about ±0.75 around a seed-dependent offset, so each pattern samples a
        // different region.
        val center = (size - 1) / 2f
        val radius = size / 2f - 2f
        val sx0 = 0.75f // noise scale across the disc
        val warpAmt = 2.6f // domain-warp strength
        val noiseOct = 3

        for (py in 0 until size) for (px in 0 until size) {
            val dx = px - center; val dy = py - center
            val nx = (dx / radius) * sx0 + seed * 7.31f
            val ny = (dy / radius) * sx0 - seed * 3.17f
            val qx = fbm(nx, ny, seed, noiseOct)
            val qy = fbm(nx + 5.2f, ny + 1.3f, seed + 11, noiseOct)
            // This is the second warp, driven by the first warp (qx, qy).
            val ox = fbm(nx + warpAmt * qx + 1.7f, ny + warpAmt * qy + 9.2f, seed + 23, noiseOct)
            val oy = fbm(nx + warpAmt * qx + 8.3f, ny + warpAmt * qy + 2.8f, seed + 37, noiseOct)
            // The final motif is sampled through the second warp with one extra octave.
            val mot = fbm(nx + warpAmt * ox, ny + warpAmt * oy, seed + 51, noiseOct + 1)
            // A motif at or below 0.32 gives pure shadow, and one at or above 0.60 gives the pure
            // fill.
            var col = shadow.mix(fill, smooth(0.32f, 0.60f, mot))
            // thin band where the warp field crosses 0.5, plus the high patches of the field
            val band = ((ox - 0.5f) / 0.045f).let { exp(-(it * it)) } * smooth(0.4f, 0.65f, mot)
            val w = (band + smooth(0.62f, 0.8f, mot) * 0.6f).coerceIn(0f, 1f) * (if (pale) 0.55f else 0.8f)
            col = if (pale) fill.mix(sheenTint, w).mix(shadow, smooth(0.45f, 0.2f, mot) * 0.35f)
                else col.mix(sheenTint, w)
            // Bytes are written in BGRA order to match ColorType.BGRA_8888. Alpha -1 is 0xFF, so
            // premultiplying leaves the colour unchanged.
            val o = (py * size + px) * 4
            pixels[o] = col.b().toByte(); pixels[o + 1] = col.g().toByte()
            pixels[o + 2] = col.r().toByte(); pixels[o + 3] = -1
        }

        // The row stride is size × 4 bytes with no padding.
        val pattern = Image.makeRaster(ImageInfo(size, size, ColorType.BGRA_8888, ColorAlphaType.PREMUL), pixels, size * 4)
        val bmp = newBitmap(size, size)
        val canvas = Canvas(bmp)
        canvas.save()
        canvas.clipPath(circle(size), ClipMode.INTERSECT, true)
        canvas.drawImage(pattern, 0f, 0f)
        canvas.restore()
        // The raster is closed once it has been drawn into the bitmap, which holds the drawn
        // result.
        pattern.close()
        // The rim is drawn after restore, so the clip does not cut the stroke.
        canvas.rimStroke(size, rim)
        return bmp
    }
}
