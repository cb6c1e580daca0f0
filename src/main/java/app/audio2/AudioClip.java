package app.audio2;

import app.gl.texture.Texture;

import java.nio.ByteBuffer;

/**
 * A container for PCM samples.
 */
public final class AudioClip {

	public final float[] samples;
	public final double[] magnitudes;
	public int size;
	public final int rate;
	public final int channels;
	public final int length;
	public final int overlap;

	/**
	 * Int math with the product first: rate 44100, 1 channel and a length of 40 ms give 1764000 /
	 * 1000 = 1764 samples.
	 */
	public static int capacity(final int rate, final int channels, final int length) {
		return channels * rate * length / 1000;
	}

	/**
	 * Creates a new audio clip.
	 *
	 * @param rate     The sampling rate.
	 * @param channels The number of audio channels.
	 * @param length   The clip length in ms.
	 * @param overlap  The overlap with the previous clip in ms.
	 */
	public AudioClip(final int rate, final int channels, final int length, final int overlap) {
		this.samples = new float[capacity(rate, channels, length)];
		this.magnitudes = new double[this.samples.length];
		this.size = 0;
		this.rate = rate;
		this.channels = channels;
		this.length = length;
		this.overlap = overlap;
	}

	public int appendPcm(final short[] data, int offset, final int limit) {
		final int mark = Math.min(limit, this.samples.length - this.size);
		// Negatives scale by 1/32768 and positives by 1/32767, so -32768 maps to -1 and 32767 maps
		// to 1.
		final float denum = 1f / Math.abs(Short.MIN_VALUE);
		int index = this.size;
		// mark counts the samples taken from offset on.
		final int end = offset + mark;

		while(offset < end) {
			final short value = data[offset];

			this.samples[index++] = value < 0 ? value * denum : value * (1f / Short.MAX_VALUE);

			offset++;
		}

		this.size += mark;

		return mark;
	}

	public AudioClip copyFrom(final AudioClip other) {
		// Equal parameters give equal capacities, so the copies below fit.
		if(rate != other.rate || channels != other.channels || length != other.length || overlap != other.overlap) {
			throw new IllegalArgumentException("Received an incompatible audio clip");
		}

		// Only the first other.size entries are copied; the rest keep their old values.
		System.arraycopy(other.samples, 0, this.samples, 0, other.size);
		System.arraycopy(other.magnitudes, 0, this.magnitudes, 0, other.size);

		this.size = other.size;

		return this;
	}

	/**
	 * Uses this container's data to fill a two-row byte texture:
	 * The first row holds averaged magnitudes, the second one averaged intensities.
	 *
	 * @param texture The texture to manipulate.
	 * @return The filled texture.
	 */
	public Texture fillTexture(final Texture texture) {
		if(texture.width > this.samples.length) {
			throw new IllegalArgumentException("The texture width must not exceed the clip capacity");
		} else if(texture.height != 2) {
			throw new IllegalArgumentException("The height of the given texture must be 2");
		}

		final ByteBuffer pixels = texture.getPixels();
		byte[] buffer = null;
		int write = 0;
		double magnitude = 0.0;
		double intensity = 0.0;
		int step = 0;
		int offset = texture.width;
		int count = 0;
		double next = 0.0;

		// Write straight into an array-backed pixel buffer; otherwise fill a temporary one and
		// pass it to setPixels.
		final boolean bufferAccessible = ((pixels != null) && pixels.hasArray());

		if(bufferAccessible) {
			buffer = pixels.array();
		} else {
			// Row layout: bytes [0, width) hold magnitudes and bytes [width, 2 * width) hold
			// intensities, which is why offset starts at width.
			buffer = new byte[2 * texture.width];
		}

		// 1764 samples over 400 texels give stride 4 and rest 0.41. The rest builds up in next,
		// and each time it reaches 1 one bucket takes an extra sample.
		final double ratio = (double) this.samples.length / (double) texture.width;
		final int stride = (int) ratio;
		final double rest = ratio - (double) stride;

		for(int read = 0; read < this.samples.length; ++read) {
			magnitude += Math.abs(this.magnitudes[read]);
			intensity += Math.abs(this.samples[read]);
			++count;

			if(next >= 1.0) {
				next -= 1.0;
			} else if(++step == stride) {
				// Averages in [0, 1] map to 0..255; the byte cast keeps the low 8 bits, which read
				// back unsigned.
				buffer[write] = (byte) ((magnitude / (double) count) * 255.0);
				buffer[offset] = (byte) ((intensity / (double) count) * 255.0);

				next += rest;

				step = 0;
				magnitude = 0.0;
				intensity = 0.0;
				count = 0;

				++offset;
				++write;
			}
		}

		if(!bufferAccessible) {
			texture.setPixels(buffer);
		}

		return texture;
	}

}
