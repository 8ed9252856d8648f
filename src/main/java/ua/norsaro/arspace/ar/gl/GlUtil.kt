/*
 * Compiles and links GLSL programs, throwing RuntimeException with the GL info log on failure.
 * Also builds direct, native-order float buffers that GLES20 attribute pointers can read.
 */
package ua.norsaro.arspace.ar.gl

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Helpers to compile GLSL shaders, link programs and create float buffers. */
object GlUtil {

    /**
     * Returns the shader handle; on a failed compile the shader is deleted before the exception,
     * so no handle is returned.
     */
    fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) {
            val log = GLES20.glGetShaderInfoLog(s)
            GLES20.glDeleteShader(s)
            throw RuntimeException("Shader compile error: $log")
        }
        return s
    }

    fun program(vs: String, fs: String): Int {
        val p = GLES20.glCreateProgram()
        val v = compile(GLES20.GL_VERTEX_SHADER, vs)
        GLES20.glAttachShader(p, v)
        val f = compile(GLES20.GL_FRAGMENT_SHADER, fs)
        GLES20.glAttachShader(p, f)
        GLES20.glLinkProgram(p)
        // Deleting after linking only flags the shaders; they stay alive while attached to p.
        GLES20.glDeleteShader(v)
        GLES20.glDeleteShader(f)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) {
            throw RuntimeException("Program link error: ${GLES20.glGetProgramInfoLog(p)}")
        }
        return p
    }

    /**
     * Capacity is floats·4 bytes, one 4-byte float each; for example, 8 floats take 32 bytes.
     */
    fun floatBuffer(floats: Int): FloatBuffer =
        ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Position is reset to 0 after put so that readers start at the first value.
     */
    fun floatBuffer(data: FloatArray): FloatBuffer =
        floatBuffer(data.size).apply { put(data); position(0) }
}
