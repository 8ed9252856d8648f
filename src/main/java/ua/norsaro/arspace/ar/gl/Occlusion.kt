package ua.norsaro.arspace.ar.gl

/**
 * Real-world occlusion: hides virtual geometry that is behind real surfaces.
 * Reads a depth map (GL_TEXTURE_2D, R=mm low byte, A=mm high byte).
 */
class Occlusion {
    /** uv = (depthUvTransform * vec3(ndcX, ndcY, 1)).xy */
    val uvTransform = FloatArray(9).apply { this[0] = 1f; this[4] = 1f; this[8] = 1f }
    /**
     * 0 means no depth map, and renderers then skip occlusion.
     */
    var textureId = 0
    var enabled = false
    /**
     * Viewport size in pixels, used to turn gl_FragCoord into NDC. It defaults to 1 so the shader
     * never divides by zero.
     */
    var viewW = 1f
    var viewH = 1f

    /**
     * The depth decode turns millimetres into metres. High byte 3 and low byte 16 give 784 mm,
     * read as 0.784. Below 0.05 counts as no data, and the fragment stays visible. A line at 2.0 m
     * behind a wall at 1.5 m gets margin 0.16, so (0.5 - 0.16)/0.12 clamps to 1 and alpha becomes
     * 0.
     */
    companion object {
        /** varying v_Depth must be assigned by the vertex shader. */
        const val GLSL = """
            uniform sampler2D u_Depth;
            uniform mat3 u_DepthUv;
            uniform vec2 u_Viewport;
            uniform float u_Occlude;
            varying float v_Depth;
            float occlusionAlpha() {
                if (u_Occlude < 0.5) return 1.0;
                vec2 ndc = gl_FragCoord.xy / u_Viewport * 2.0 - 1.0;
                vec2 uv = (u_DepthUv * vec3(ndc, 1.0)).xy;
                if (uv.x < 0.0 || uv.x > 1.0 || uv.y < 0.0 || uv.y > 1.0) return 1.0;
                vec4 d = texture2D(u_Depth, uv);
                float real = d.r * 0.255 + d.a * 65.28;
                if (real < 0.05) return 1.0;
                float margin = 0.08 + 0.04 * v_Depth;
                return 1.0 - clamp((v_Depth - real - margin) / 0.12, 0.0, 1.0);
            }
        """
    }
}
