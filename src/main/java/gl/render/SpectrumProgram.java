package gl.render;

import android.opengl.GLES20;

import app.gl.attribute.AttributeSet;
import app.gl.attribute.FloatArrayAttribute;
import app.gl.attribute.FloatValueAttribute;
import app.gl.attribute.StringPair;
import app.gl.attribute.TextureAttribute;
import app.gl.state.PipelineState;
import app.gl.texture.Texture;

import java.util.Locale;

/**
 * Shader program for the spectrum view. Its uniform values live in the attribute fields and are
 * uploaded by the renderer each frame.
 */
public final class SpectrumProgram extends AttributeSet {
    /**
     * Row index is the status computed per frame: 0 out of tune, 1 nearly in tune, 2 in tune.
     */
    public static final float[][] statusColors = {
                {1.0f, 0.5f, 0.25f }, // out of tune
                {0.75f, 0.6f, 0.25f}, // nearly in tune
                {0.5f, 1f, 0.25f }    // in tune
    };

    /**
     * Holds the two pixel textures that contain spectral data.
     */
    public final PixelTexture[] spectrumTextures;

    /**
     * Spare texture through which the two spectrum textures swap; it is bound to no uniform.
     */
    public final Texture swapTexture;

    /**
     * The start and target values of the note deviation.
     */
    public final float[] levels;

    /**
     * The animation speed.
     */
    public float timeScale;

    /**
     * The elapsed animation time in milliseconds.
     */
    public float elapsedTime;

    /**
     * Counts the updates without a note before the idle preset is applied.
     */
    public final PipelineState idleCounter;

    /**
     * The status is only updated while this flag is false.
     */
    public boolean idle;

    /**
     * The aspect ratio that is used to take the resolution into account.
     */
    public final FloatValueAttribute aspect;

    /**
     * The wave period.
     */
    public final FloatValueAttribute wavePeriod;

    /**
     * The animation progress.
     */
    public final FloatValueAttribute progress;

    /**
     * The note deviation in cents.
     */
    public final FloatValueAttribute cents;

    /**
     * The status color.
     */
    public final FloatArrayAttribute statusColor;

    /**
     * The status index.
     */
    public final FloatValueAttribute status;

    /**
     * Constructs a new spectrum program.
     *
     * @param source The shader source strings.
     */
    public SpectrumProgram(final StringPair source) {
        super(source);

        // Compile the shaders and link them into a program.
        final int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, source.first);
        final int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, source.second);
        int program = GLES20.glCreateProgram();

        // The shaders are attached and linked only when both compiled and the program was created.
        if (fragmentShader != 0 && vertexShader != 0 && program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            // GL defers deleting a shader while it is still attached, so the shaders are actually
            // freed once detached below.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glDetachShader(program, vertexShader);
            GLES20.glDetachShader(program, fragmentShader);

            final int[] linkStatus = new int[1];

            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // On link failure the program is deleted and becomes 0.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                String.format(
                        Locale.getDefault(),
                        "Failed to link GL program: %s",
                        GLES20.glGetProgramInfoLog(program)
                );

                GLES20.glDeleteProgram(program);
                program = 0;
            }
        } else {
            // Whatever was created is freed and program becomes 0; GL ignores the name 0.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            GLES20.glDeleteProgram(program);
            program = 0;
        }

        // The renderer passes it to glUseProgram.
        this.program = program;

        // 1024 zero bytes fill one 512 by 2 luminance texture at one byte per texel (512 * 2 =
        // 1024), so both textures start black.
        final byte[] quadData = new byte[1024];

        spectrumTextures = new PixelTexture[2];
        spectrumTextures[0] = new PixelTexture(512, 2, Texture.PixelFormat.LUMINANCE, Texture.PixelType.UNSIGNED_BYTE);
        spectrumTextures[1] = new PixelTexture(512, 2, Texture.PixelFormat.LUMINANCE, Texture.PixelType.UNSIGNED_BYTE);
        // Uploading makes GL calls, so this constructor must run on the GL thread with a current
        // context.
        spectrumTextures[0].setData(quadData).upload();
        spectrumTextures[1].setData(quadData).upload();

        swapTexture = new Texture();

        levels = new float[2];

        timeScale = 1f;
        elapsedTime = 0f;

        idleCounter = new PipelineState();

        // While idle is true, the renderer leaves statusColor and status unchanged.
        idle = true;

        aspect = new FloatValueAttribute(1);
        wavePeriod = new FloatValueAttribute(1);
        progress = new FloatValueAttribute(0);
        cents = new FloatValueAttribute(0);
        // Starts with the in-tune color (row 2).
        statusColor = new FloatArrayAttribute(statusColors[2]);
        status = new FloatValueAttribute(0);

        // Keys must match uniform names in the shader; names the program lacks are skipped by the
        // renderer.
        attributes.put("tSpectrum0", new TextureAttribute(spectrumTextures[0]));
        attributes.put("tSpectrum1", new TextureAttribute(spectrumTextures[1]));
        attributes.put("statusColor", statusColor);
        attributes.put("aspect", aspect);
        attributes.put("wavePeriod", wavePeriod);
        attributes.put("progress", progress);
        attributes.put("cents", cents);
        attributes.put("status", status);
    }
}
