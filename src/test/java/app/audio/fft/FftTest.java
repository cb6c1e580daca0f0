package app.audio.fft;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FftTest {

	/**
	 * Sizes reaching every pass and branch: 8 (radix 2 with even ido), 12 (radix 4 with odd ido),
	 * 210 (radix 2, 3 and 5 with ido above 1), 7 and 77 (generic with ido 1 and 11) and 8192
	 * (radix 4 with even ido).
	 */
	private static final int[] SIZES = {1, 2, 7, 8, 12, 77, 210, 8192};

	/**
	 * A plain DFT in the layout of Fft: Re X0, then Re Xk and Im Xk, then Re X(n/2) for even n.
	 */
	private static double[] dft(final double[] x) {
		final int n = x.length;
		final double[] result = new double[n];

		for(int k = 0; k <= n / 2; ++k) {
			double re = 0.0;
			double im = 0.0;

			for(int j = 0; j < n; ++j) {
				final double angle = -2.0 * Math.PI * ((long) j * k % n) / n;

				re += x[j] * Math.cos(angle);
				im += x[j] * Math.sin(angle);
			}

			if(k == 0) {
				result[0] = re;
			} else if(2 * k < n) {
				result[2 * k - 1] = re;
				result[2 * k] = im;
			} else {
				result[n - 1] = re;
			}
		}

		return result;
	}

	@Test
	public void transformMatchesPlainDft() {
		final Random random = new Random(1);

		for(final int size : SIZES) {
			final double[] data = new double[size];

			for(int i = 0; i < size; ++i) {
				data[i] = random.nextGaussian();
			}

			final double[] expected = dft(data);

			new Fft(size).transform(data);

			for(int i = 0; i < size; ++i) {
				assertEquals("size " + size + ", index " + i, expected[i], data[i], 1e-9 * size);
			}
		}
	}

}
