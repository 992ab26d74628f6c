/*
 * Turns a chosen Look into a Skia image filter, or a Compose render effect wrapping it, that
 * restyles whatever is drawn beneath it. The filter is either a plain blur or an SkSL runtime
 * shader that reads that content through its child named content. filter sizes blur radii and cell
 * widths from density, the big flag and an optional known width, then binds the uniforms; of only
 * converts its result. Shader sources compile through a shared cache, and a look without a branch
 * or any exception while building yields null.
 */
package app.ink.music

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RenderEffect
import androidx.compose.ui.graphics.asComposeRenderEffect
import kotlin.math.roundToInt
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.RuntimeEffect
import org.jetbrains.skia.RuntimeShaderBuilder

// Looks for the backdrop: a plain blur or SkSL runtime shaders over the content.
object Effects {
    // One-bit ordered dither: each cell's luminance against a 2x2 Bayer-style
    // threshold, drawn in the accent ink or black.
    private const val DITHER = """
        uniform shader content;
        uniform float cell;
        uniform float gain;
        uniform half4 ink;
        float b2(float2 a) { a = floor(a); return fract(a.x / 2.0 + a.y * a.y * 0.75); }
        half4 main(float2 p) {
            float2 c = floor(p / cell);
            half4 s = content.eval((c + 0.5) * cell);
            if (s.a < 0.5) return half4(0.0);
            float l = smoothstep(0.04, 0.85, dot(float3(s.rgb), float3(0.3, 0.59, 0.11))) * gain;
            float t = b2(0.5 * c) * 0.25 + b2(c);
            return l > t ? ink : half4(0.0, 0.0, 0.0, 1.0);
        }
    """

    // Inverted luminance tinted with the accent ink, opaque.
    private const val XRAY = """
        uniform shader content;
        uniform half4 ink;
        half4 main(float2 p) {
            half4 s = content.eval(p);
            if (s.a < 0.5) return half4(0.0);
            float l = dot(float3(s.rgb), float3(0.3, 0.59, 0.11));
            float v = pow(smoothstep(0.04, 0.96, 1.0 - l), 1.6);
            return half4(ink.rgb * v, 1.0);
        }
    """

    // Big square cells, each the mean of four samples, with a thin black grid line.
    private const val PIXELS = """
        uniform shader content;
        uniform float cell;
        half4 main(float2 p) {
            float2 c = floor(p / cell);
            float2 o = c * cell;
            if (content.eval(o + 0.5 * cell).a < 0.5) return half4(0.0);
            float2 f = p - o;
            if (f.x < cell / 16.0 || f.y < cell / 16.0) return half4(0.0, 0.0, 0.0, 1.0);
            half4 s = (content.eval(o + float2(0.25, 0.25) * cell) + content.eval(o + float2(0.75, 0.25) * cell)
                + content.eval(o + float2(0.25, 0.75) * cell) + content.eval(o + float2(0.75, 0.75) * cell)) * 0.25;
            return half4(s.rgb, 1.0);
        }
    """

    // Round dots in each cell's own color, radius growing with luminance;
    // dark cells are brightened a little.
    private const val DOTS = """
        uniform shader content;
        uniform float cell;
        half4 main(float2 p) {
            float2 c = floor(p / cell);
            float2 m = (c + 0.5) * cell;
            half4 s = (content.eval(m) + content.eval(m + float2(-0.25, -0.25) * cell) + content.eval(m + float2(0.25, -0.25) * cell)
                + content.eval(m + float2(-0.25, 0.25) * cell) + content.eval(m + float2(0.25, 0.25) * cell)) * 0.2;
            if (s.a < 0.5) return half4(0.0);
            float l = dot(float3(s.rgb), float3(0.299, 0.587, 0.114));
            float k = l < 0.35 ? 1.35 : 1.0;
            float r = cell * 0.48 * (0.18 + 0.82 * sqrt(l));
            float a = clamp(r - length(p - m) + 0.5, 0.0, 1.0);
            return half4(min(float3(s.rgb) * k, float3(1.0)) * a, 1.0);
        }
    """

    /**
     * Keyed by the whole SkSL text and never cleared; only the four constant sources reach it, so
     * it holds at most four compiled effects.
     */
    private val made = HashMap<String, RuntimeEffect>()

    // Compiled once per shader string, not once per call.
    private fun effect(sksl: String): RuntimeEffect =
        synchronized(made) { made.getOrPut(sksl) { RuntimeEffect.makeForShader(sksl) } }

    /** The look as a render effect; null when there is none or it could not be built. */
    fun of(look: Look, accent: Color, density: Float, gain: Float, wide: Float, big: Boolean = false): RenderEffect? =
        filter(look, accent, density, gain, wide, big)?.asComposeRenderEffect()

    /** The look as a raw Skia image filter. */
    fun filter(look: Look, accent: Color, density: Float, gain: Float, wide: Float, big: Boolean = false): ImageFilter? = runCatching {
        // Doubling factor for the big variant, applied to blur radii and cell sizes alike.
        val k = if (big) 2f else 1f
        // Any thrown exception, such as a shader that fails to compile, is caught below, logged
        // and turned into null.
        when (look) {
            // At density 2.75 the radius is 110 px, or 220 px when big; CLAMP extends the edge
            // pixels so the borders don't fade to transparent.
            Look.BLUR -> ImageFilter.makeBlur(40f * density * k, 40f * density * k, FilterTileMode.CLAMP)
            Look.DITHER -> RuntimeShaderBuilder(effect(DITHER)).let { b ->
                b.uniform("cell", Dither.cell(density, k))
                // Luminance is multiplied by gain before the threshold test, so a larger gain
                // turns more cells to ink.
                b.uniform("gain", gain)
                // Alpha is forced to 1 so the ink stays opaque whatever the accent's own alpha.
                b.uniform("ink", accent.red, accent.green, accent.blue, 1f)
                // With a null input, the filtered content itself is bound to the shader child
                // named content.
                ImageFilter.makeRuntimeShader(b, "content", null)
            }
            Look.XRAY -> RuntimeShaderBuilder(effect(XRAY)).let { b ->
                b.uniform("ink", accent.red, accent.green, accent.blue, 1f)
                // X-ray takes no cell size, so density, big and wide have no effect on it.
                ImageFilter.makeRuntimeShader(b, "content", null)
            }
            // Example: wide 1080 at density 3 gives cell 54, so 20 cells of 54 px each; wide 100
            // rounds to 2 cells, raised to 4, so 25 px. The floor of four also keeps the divisor
            // from being zero.
            Look.PIXELS -> RuntimeShaderBuilder(effect(PIXELS)).let { b ->
                val cell = 18f * density * k
                // With a known width, cells divide it evenly, at least four across.
                b.uniform("cell", if (wide > 0f) wide / (wide / cell).roundToInt().coerceAtLeast(4) else cell)
                ImageFilter.makeRuntimeShader(b, "content", null)
            }
            // Example at density 3: wide 1080 gives 41.5, capped to 21; with no width, 15 stays
            // within 9..21.
            Look.DOTS, Look.SOFTDOTS -> {
                // About 26 dots across a known width, kept within 3..7 dp (scaled by k).
                val cell = (if (wide > 0f) wide / 26f else 5f * density)
                    .coerceIn(3f * density * k, 7f * density * k)
                val soft = look == Look.SOFTDOTS
                val b = RuntimeShaderBuilder(effect(DOTS))
                b.uniform("cell", cell)
                // Soft dots sample a blurred content and get a light blur on top.
                val dots = ImageFilter.makeRuntimeShader(b, "content", if (soft) ImageFilter.makeBlur(cell * 0.9f, cell * 0.9f, FilterTileMode.CLAMP) else null)
                // The soft result is the dot image blurred again by 1.5 dp, with dots as the input
                // of the outer blur.
                if (soft) ImageFilter.makeBlur(1.5f * density, 1.5f * density, FilterTileMode.CLAMP, dots) else dots
            }
            else -> null
        }
    }.onFailure { Log.d("effect $look: $it") }.getOrNull()
}
