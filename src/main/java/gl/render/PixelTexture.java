package gl.render;

import android.opengl.GLES20;

import app.gl.texture.Texture;

import java.util.EnumMap;

/**
 * Texture that uploads a byte array to GL, defaulting to clamped edges and linear filtering.
 */
public final class PixelTexture extends Texture {
    /**
     * Maps texture filter modes to GL constants.
     */
    public static final EnumMap<FilterMode, Integer> filterModes = new EnumMap<>(FilterMode.class);

    /**
     * Lists available wrapping modes.
     */
    public static final EnumMap<WrapMode, Integer> wrapModes = new EnumMap<>(WrapMode.class);

    /**
     * Lists available GL pixel formats.
     */
    public static final EnumMap<PixelFormat, Integer> pixelFormats = new EnumMap<>(PixelFormat.class);

    /**
     * Lists available GL pixel types.
     */
    public static final EnumMap <PixelType, Integer> pixelTypes = new EnumMap<>(PixelType.class);

    static {
        // Maps filter modes and GLES20 equivalents.
        filterModes.put(FilterMode.NEAREST, GLES20.GL_NEAREST);
        // The mag filter is also looked up here, but GL accepts only NEAREST or LINEAR for
        // magnification.
        filterModes.put(FilterMode.LINEAR, GLES20.GL_LINEAR);
        filterModes.put(FilterMode.NEAREST_MIPMAP_NEAREST, GLES20.GL_NEAREST_MIPMAP_NEAREST);
        filterModes.put(FilterMode.NEAREST_MIPMAP_LINEAR, GLES20.GL_NEAREST_MIPMAP_LINEAR);
        filterModes.put(FilterMode.LINEAR_MIPMAP_NEAREST, GLES20.GL_LINEAR_MIPMAP_NEAREST);
        filterModes.put(FilterMode.LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR_MIPMAP_LINEAR);

        // Maps wrapping modes and GLES20 equivalents.
        wrapModes.put(WrapMode.REPEAT, GLES20.GL_REPEAT);
        wrapModes.put(WrapMode.MIRRORED_REPEAT, GLES20.GL_MIRRORED_REPEAT);
        wrapModes.put(WrapMode.CLAMP_TO_EDGE, GLES20.GL_CLAMP_TO_EDGE);

        // Maps pixel formats and GLES20 equivalents.
        pixelFormats.put(PixelFormat.ALPHA, GLES20.GL_ALPHA);
        // With UNSIGNED_BYTE, LUMINANCE uses one byte per pixel. A 512-byte row is a multiple of
        // the default 4-byte unpack alignment.
        pixelFormats.put(PixelFormat.LUMINANCE, GLES20.GL_LUMINANCE);
        pixelFormats.put(PixelFormat.LUMINANCE_ALPHA, GLES20.GL_LUMINANCE_ALPHA);
        pixelFormats.put(PixelFormat.RGB, GLES20.GL_RGB);
        pixelFormats.put(PixelFormat.RGBA, GLES20.GL_RGBA);

        // Maps pixel data types and GLES20 equivalents.
        pixelTypes.put(PixelType.UNSIGNED_BYTE, GLES20.GL_UNSIGNED_BYTE);
        pixelTypes.put(PixelType.UNSIGNED_SHORT_5_6_5, GLES20.GL_UNSIGNED_SHORT_5_6_5);
        pixelTypes.put(PixelType.UNSIGNED_SHORT_4_4_4_4, GLES20.GL_UNSIGNED_SHORT_4_4_4_4);
        pixelTypes.put(PixelType.UNSIGNED_SHORT_5_5_5_1, GLES20.GL_UNSIGNED_SHORT_5_5_5_1);
    }

    /**
     * Overridden only to return this for chaining.
     */
    @Override
    public Texture setPixels(final byte[] pixels) {
        super.setPixels(pixels);
        return this;
    }

    /**
     * Pushes the data contained in this texture to GL.
     * <p/>
     * The texture id is only kept once pixel data has been uploaded. Later
     * calls update the existing texture with the current pixel data.
     *
     * @return This texture.
     */
    public PixelTexture upload() {
        // id 0 means no GL texture has been created yet.
        if (id == 0) {
            final FilterMode minFilter = this.minFilter;
            final FilterMode magFilter = this.magFilter;
            final WrapMode wrapS = this.wrapS;
            final WrapMode wrapT = this.wrapT;
            final int[] ids = new int[1];
            int newId = 0;

            GLES20.glGenTextures(1, ids, 0);

            // If glGenTextures fails, id stays 0.
            if (ids[0] != 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filterModes.get(minFilter));
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filterModes.get(magFilter));
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapModes.get(wrapS));
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapModes.get(wrapT));

                // The id is stored only after glTexImage2D runs, so a texture without pixels
                // stays at 0 and the renderer skips it.
                if (hasPixels()) {
                    // GLES 2.0 requires the internal format to equal the pixel format, so format
                    // is passed twice.
                    GLES20.glTexImage2D(
                            GLES20.GL_TEXTURE_2D,
                            0,
                            pixelFormats.get(format),
                            width,
                            height,
                            0,
                            pixelFormats.get(format),
                            pixelTypes.get(pixelType),
                            getPixels()
                    );

                    newId = ids[0];
                } else {
                    // Without pixels the new name is freed again.
                    GLES20.glDeleteTextures(1, ids, 0);
                }
            }

            id = newId;
        } else if (hasPixels()) {
            // glTexSubImage2D reuses the existing storage, so width, height and format must match
            // the first upload.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
            GLES20.glTexSubImage2D(
                    GLES20.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    width,
                    height,
                    pixelFormats.get(format),
                    pixelTypes.get(pixelType),
                    getPixels()
            );
        }

        return this;
    }

    /**
     * Same as setPixels but typed as PixelTexture, so upload() can be chained.
     */
    public PixelTexture setData(final byte[] pixels) {
        super.setPixels(pixels);
        return this;
    }

    /**
     * Constructs a new PixelTexture.
     *
     * @param width       The image width, in pixels.
     * @param height      The image height, in pixels.
     * @param pixelFormat The pixel format.
     * @param pixelType   The pixel type.
     */
    public PixelTexture(final int width,
                        final int height,
                        final PixelFormat pixelFormat,
                        final PixelType pixelType) {

        super(
                width,
                height,
                pixelFormat,
                pixelType,
                WrapMode.CLAMP_TO_EDGE,
                WrapMode.CLAMP_TO_EDGE,
                FilterMode.LINEAR,
                FilterMode.LINEAR
        );
    }
}
