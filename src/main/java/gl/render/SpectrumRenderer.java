/*
 * Draws an animated spectrum visualization with GLES20 on a GLSurfaceView. onSurfaceCreated reads
 * shader sources from assets, builds the SpectrumProgram and a one-triangle scene.
 * onSurfaceChanged sets the viewport and the aspect uniform. onDrawFrame binds the scene's vertex
 * buffers and the program's uniforms, draws, then advances progress, wavePeriod, cents and the
 * tuning status. Those new values are uploaded on the following frame. scene, spectrumProgram and
 * frameTimer are shared by all three callbacks, and GLSurfaceView calls onSurfaceCreated before
 * the other two.
 */
package gl.render;

import android.content.res.AssetManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import static app.gl.attribute.Attribute.FLOAT;
import static app.gl.attribute.Attribute.FLOAT_VEC2;
import static app.gl.attribute.Attribute.FLOAT_VEC3;
import static app.gl.attribute.Attribute.FLOAT_VEC4;
import static app.gl.attribute.Attribute.INT;
import static app.gl.attribute.Attribute.TEXTURE;

import app.gl.attribute.Attribute;
import app.gl.attribute.AttributeSet;
import app.gl.attribute.StringPair;
import app.gl.attribute.TextureAttribute;
import app.gl.binding.VertexBinding;
import app.gl.buffers.BufferSet;
import app.gl.buffers.DataBuffer;
import app.gl.buffers.FloatArrayBuffer;
import app.gl.buffers.ShortArrayBuffer;
import app.gl.texture.Texture;
import app.timing.Stopwatch;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import util.math.Interpolation;

/**
 * A GL renderer that displays an animated spectrum visualization.
 */
public final class SpectrumRenderer implements GLSurfaceView.Renderer {
    /**
     * A cache for enabled vertex attributes.
     */
    public static final int[] enabledAttribs = new int[1];

    /**
     * A read-only asset manager used to access shader files.
     */
    public final AssetManager assets;

    /**
     * The timer used to measure the time that has passed between consecutive
     * frames.
     */
    public final Stopwatch frameTimer;

    /**
     * The vertex binding that contains the scene that is being rendered.
     */
    public VertexBinding scene;

    /**
     * The spectrum program.
     */
    public SpectrumProgram spectrumProgram;

    @Override
    public void onDrawFrame(final GL10 gl) {
        // scene is null until onSurfaceCreated has run, so this dereference relies on that
        // callback coming first.
        final BufferSet bufferSet = scene.bufferSet;
        final DataBuffer indices = bufferSet.indices;
        final AttributeSet attributeSet = scene.attributeSet;
        final int program = attributeSet.program;
        final Map<String, DataBuffer> buffers = bufferSet.buffers;
        int attribs = 0;
        int textureUnit = 0;

        GLES20.glUseProgram(program);

        // Set up the attribute slots and input data.
        for (final Map.Entry<String, DataBuffer> entry : buffers.entrySet()) {
            final String name = entry.getKey();
            final DataBuffer buffer = entry.getValue();
            // Locations are looked up by buffer name every frame; a name the linked program lacks
            // returns -1 and gets no slot.
            final int index = GLES20.glGetAttribLocation(program, name);

            if (index != -1) {
                GLES20.glEnableVertexAttribArray(index);

                // Recorded so the closing loop can disable the same slots after the draw.
                enabledAttribs[attribs] = index;

                // buffer.stride is the component count per vertex and also sets the byte stride,
                // so data is tightly packed; for "position" that is 3 components per vertex.
                GLES20.glVertexAttribPointer(
                        index,
                        buffer.stride,
                        ShaderUtils.glTypes.get(buffer.data.type),
                        false,
                        buffer.stride * buffer.data.componentSize,
                        buffer.buffer
                );

                ++attribs;
            }
        }

        // The disable loop at the end runs over this many entries of enabledAttribs.
        final int bufferCount = buffers.size();

        // Update uniforms.
        for (final Map.Entry<String, Attribute> entry : attributeSet.attributes.entrySet()) {
            final String name = entry.getKey();
            final Attribute attribute = entry.getValue();
            // Uniforms are matched by their key in the attribute map; names the shader does not
            // use return -1 and are skipped.
            final int location = GLES20.glGetUniformLocation(program, name);

            if (location == -1) {
                continue;
            }

            switch (attribute.kind) {
                case TEXTURE: {
                    // textureUnit counts only textures actually bound, so tSpectrum0 and
                    // tSpectrum1, when both uploaded, take units 0 and 1 in the order the map
                    // yields them.
                    if (textureUnit < GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS) {
                        final Texture texture = ((TextureAttribute) attribute).texture;

                        // Textures that were never uploaded (id 0) are skipped and use up no
                        // texture unit.
                        if (texture != null && texture.id != 0) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.id);
                            // The sampler uniform receives the unit index, not the texture id.
                            GLES20.glUniform1i(location, textureUnit);

                            ++textureUnit;
                        }
                        break;
                    }

                    String.format(
                            Locale.getDefault(),
                            "Unable to use more than %d texture units",
                            GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS
                    );
                    break;
                }
                case INT: {
                    // Each case casts the view buffer to match the uniform kind; count 1 uploads a
                    // single value or vector.
                    GLES20.glUniform1iv(location, 1, (IntBuffer) attribute.getView());
                    break;
                }
                case FLOAT: {
                    GLES20.glUniform1fv(location, 1, (FloatBuffer) attribute.getView());
                    break;
                }
                case FLOAT_VEC2: {
                    GLES20.glUniform2fv(location, 1, (FloatBuffer) attribute.getView());
                    break;
                }
                case FLOAT_VEC3: {
                    GLES20.glUniform3fv(location, 1, (FloatBuffer) attribute.getView());
                    break;
                }
                case FLOAT_VEC4: {
                    GLES20.glUniform4fv(location, 1, (FloatBuffer) attribute.getView());
                    break;
                }
                default: {
                    break;
                }
            }
        }

        if (indices != null) {
            // The index count is count times stride; the scene's index buffer holds three shorts
            // with stride 1, which matches GL_UNSIGNED_SHORT.
            GLES20.glDrawElements(
                    GLES20.GL_TRIANGLES,
                    indices.count * indices.stride,
                    GLES20.GL_UNSIGNED_SHORT,
                    indices.buffer
            );
        }

        // Disable all attributes.
        for (int index = 0; index < bufferCount; ++index) {
            GLES20.glDisableVertexAttribArray(enabledAttribs[index]);
        }

        // delta is the time since the previous frame; e.g. 16,666,667 ns gives 0.0167 s and 16.67
        // ms.
        final long timestamp = System.nanoTime();
        final long delta = timestamp - frameTimer.startNanos;
        frameTimer.startNanos = timestamp;
        final float elapsedSeconds = (float) (delta * 1E-9);
        final float elapsedMillis = (float) (delta * 1E-6);
        // While progress is below 1, elapsedTime accumulates milliseconds and is scaled; e.g.
        // timeScale 0.005 after 120 ms gives 0.6, after 200 ms it clamps to 1. Once at 1,
        // elapsedTime stops growing until progress.value is set below 1 again.
        final float animationProgress = (spectrumProgram.progress.value < 1f) ?
                Math.min((spectrumProgram.elapsedTime += elapsedMillis) * spectrumProgram.timeScale, 1f) :
                spectrumProgram.progress.value;

        spectrumProgram.progress.value = animationProgress;

        spectrumProgram.wavePeriod.value += elapsedSeconds;

        // Keeps the period within 0 to 5 seconds; e.g. 4.99 + 0.0167 = 5.0067 wraps to about
        // 0.0067.
        if (spectrumProgram.wavePeriod.value >= 5f) {
            spectrumProgram.wavePeriod.value %= 5f;
        }

        // cents follows the animation progress between the two levels.
        spectrumProgram.cents.value = Interpolation.interpolate(
                spectrumProgram.levels[1],
                spectrumProgram.levels[0],
                animationProgress,
                spectrumProgram.levels[0]
        );

        if (!spectrumProgram.idle) {
            int stat = 0;
            // Example: cents -0.02 gives status index 2, 0.07 gives 1, 0.2 gives 0; the narrower
            // check wins because it is tested first.
            final boolean inTune = -0.03f <= spectrumProgram.cents.value && spectrumProgram.cents.value <= 0.03f;
            final boolean nearlyInTune = -0.1f <= spectrumProgram.cents.value && spectrumProgram.cents.value <= 0.1f;
            // status becomes 1 only when both the current value and levels[1] lie within
            // ±0.03.
            final boolean clear = -0.03f <= spectrumProgram.levels[1] && spectrumProgram.levels[1] <= 0.03f;

            if (inTune) {
                // in tune
                stat = 2;
            } else if (nearlyInTune) {
                // nearly in tune
                stat = 1;
            }

            // Assigns a row of the static table by reference, not a copy.
            spectrumProgram.statusColor.values = SpectrumProgram.statusColors[stat];
            spectrumProgram.status.value = inTune && clear ? 1f : 0f;
        }
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        GLES20.glViewport(0, 0, width, height);

        // For 1080 by 1920 this gives 0.5625; a height of 0 would give Infinity, or NaN if width
        // is also 0.
        spectrumProgram.aspect.value = (float) width / (float) height;
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        // Clears once to green before shaders are loaded.
        GLES20.glClearColor(0f, 1f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Read shader source strings from the assets folder.
        final AssetReader reader = new AssetReader(assets);
        final String asset = "glsl";
        final StringPair source;
        final Map<String, StringPair> sources = new HashMap<>();

        try {
            // Each subfolder of glsl becomes one pair, fragment source first, which
            // SpectrumProgram compiles as the fragment shader. readText catches its own
            // IOException and returns whatever it read, so a missing file yields empty source;
            // only a failing list call throws here.
            for (final String shader : assets.list(asset)) {
                sources.put(shader, new StringPair(
                    reader.readText(asset + "/" + shader + "/shader.frag"),
                    reader.readText(asset + "/" + shader + "/shader.vert")
                ));
            }
        } catch (final IOException e) {
            throw new IllegalStateException(String.format(Locale.getDefault(), "Invalid shader directory: %s", asset), e);
        }

        // Only the "audio" pair is used; any other folders are read and then discarded.
        source = sources.get("audio");

        spectrumProgram = new SpectrumProgram(source);

        // Setup GL buffer data.
        final float[] position = {-1f, -1f, 0f, 3f, -1f, 0f, -1f, 3f, 0f};
        // The vertices (-1,-1), (3,-1) and (-1,3) form one triangle whose long edge x+y=2 passes
        // through the corner (1,1), so it covers the whole clip square.
        final BufferSet bufferSet = new BufferSet();

        bufferSet.buffers.put("position", new FloatArrayBuffer(position, 3));
        bufferSet.indices = new ShortArrayBuffer(new short[] {0, 1, 2}, 1);

        // The binding holds the program created above, so the program must be built before the
        // scene.
        scene = new VertexBinding(bufferSet, spectrumProgram);

        // onDrawFrame measures its first delta from frameTimer.startNanos.
        frameTimer.reset();
    }

    /**
     * Constructs a new renderer.
     *
     * @param assets The asset manager.
     */
    public SpectrumRenderer(final AssetManager assets) {
        // scene and spectrumProgram stay null until onSurfaceCreated builds them.
        this.assets = assets;
        frameTimer = new Stopwatch();
        scene = null;
        spectrumProgram = null;
    }
}
