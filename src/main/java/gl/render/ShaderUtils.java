package gl.render;

import android.opengl.GLES20;

import app.gl.buffer.TypedBuffer;

import java.util.EnumMap;
import java.util.Locale;

/**
 * GL helpers shared by the spectrum program and renderer.
 */
public final class ShaderUtils {
    /**
     * Maps vertex attribute data types to GL types.
     */
    public static final EnumMap<TypedBuffer.DataType, Integer> glTypes = new EnumMap<>(TypedBuffer.DataType.class);

    static {
        // Vertex buffer data types
        glTypes.put(TypedBuffer.DataType.BYTE, GLES20.GL_BYTE);
        // A buffer type missing from this map would make the renderer unbox null and throw.
        glTypes.put(TypedBuffer.DataType.SHORT, GLES20.GL_SHORT);
        glTypes.put(TypedBuffer.DataType.INT, GLES20.GL_INT);
        glTypes.put(TypedBuffer.DataType.FLOAT, GLES20.GL_FLOAT);
    }

    /**
     * Compiles a shader.
     *
     * @param type The shader type.
     * @param code The shader source code.
     * @return The id of the compiled shader, or 0 if compilation failed.
     */
    public static int compileShader(final int type, final String code) {
        // If glCreateShader fails, 0 falls through to the return.
        final int shader = GLES20.glCreateShader(type);

        if (shader != 0) {
            final int[] status = new int[1];

            GLES20.glShaderSource(shader, code);
            GLES20.glCompileShader(shader);
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);

            // 0 is GL_FALSE.
            if (status[0] == 0) {
                String.format(
                        Locale.getDefault(),
                        "Failed to compile shader: %s\n%s",
                        GLES20.glGetShaderInfoLog(shader),
                        code
                );

                // Failed shaders are deleted so callers only ever get a usable id or 0.
                GLES20.glDeleteShader(shader);

                return 0;
            }
        }

        return shader;
    }
}
