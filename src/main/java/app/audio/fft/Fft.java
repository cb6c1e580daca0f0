package app.audio.fft;

import lib.math.fft.core.FftPasses;

/**
 * A fast Fourier transform based on a precomputed wave table.
 */
public final class Fft {

	public final int size;

	/**
	 * Layout: transform copies [0, n) into its work area, twiddle cosines and sines start at n,
	 * and from 2n on come n, the factor count and the factors.
	 */
	public final double[] wavetable;

	/**
	 * Creates a new FFT.
	 *
	 * @param size The size of the wave table.
	 */
	public Fft(final int size) {
		this.size = size;
		// The 15 extra slots hold n, the factor count and up to 13 factors.
		this.wavetable = new double[size * 2 + 15];

		if(size == 1) {
			// The length is 1, so there's no use in preparing the table.
			return;
		}

		// Trial divisors are 4, 2, 3 and 5, then 7, 9, 11 and so on; odd composites never divide,
		// because their prime factors are already gone. Examples: 12 gives [4, 3], and 8 gives 4
		// then 2, which is moved to the front, so [2, 4].
		final int[] trialFactors = {4, 2, 3, 5};
		final int factorOffset = size * 2;

		int remaining = size;
		int trial = 0;
		int factor = 0;
		int factors = 0;

		// Factorize the size; the factors are stored behind the twiddle factors.
		while(true) {
			if(++trial <= trialFactors.length) {
				factor = trialFactors[trial - 1];
			} else {
				factor += 2;
			}

			while(true) {
				final int quotient = remaining / factor;

				if(remaining - factor * quotient != 0) {
					break;
				}

				++factors;

				this.wavetable[factors + 1 + factorOffset] = factor;

				// Move factors of 2 to the front.
				if(factor == 2 && factors != 1) {
					for(int i = 2; i <= factors; ++i) {
						final int index = factors - i + 2;

						this.wavetable[index + 1 + factorOffset] = this.wavetable[index + factorOffset];
					}

					this.wavetable[factorOffset + 2] = 2.0;
				}

				// Factoring ends only here. Size 0 never reaches quotient 1, so size must be at
				// least 1.
				if(quotient == 1) {
					this.wavetable[factorOffset] = size;
					this.wavetable[factorOffset + 1] = factors;

					final double argh = 2.0 * Math.PI / size;
					final int last = factors - 1;

					// Compute the twiddle factors.
					if(last != 0) {
						int k = 1;
						int l1 = 1;
						int offset = 0;

						while(k <= last) {
							++k;

							final int ip = (int) this.wavetable[k + factorOffset];
							final int l2 = l1 * ip;
							final int ido = size / l2;
							final int ipm = ip - 1;

							int ld = 0;

							for(int j = 1; j <= ipm; ++j) {
								ld += l1;

								final double argld = ld * argh;
								double fi = 0.0;
								int index = offset;

								for(int ii = 3; ii <= ido; ii += 2) {
									index += 2;
									fi += 1.0;

									final double arg = fi * argld;

									this.wavetable[index - 2 + size] = Math.cos(arg);
									this.wavetable[index - 1 + size] = Math.sin(arg);
								}

								offset += ido;
							}

							l1 = l2;
						}
					}

					return;
				}

				remaining = quotient;
			}
		}
	}

	/**
	 * Applies the preloaded transform to a given input data set. Please note that the data length must match the size of the
	 * wave table.
	 *
	 * @param data The data to transform.
	 */
	public void transform(final double[] data) {
		final int size = this.size;

		if(data.length != size) {
			throw new IllegalArgumentException("The data length must match that of the wave table");
		}

		final double[] wavetable = this.wavetable;

		if(size == 1) {
			return;
		}

		// Allocated per call, so transform keeps no state between calls.
		final double[] workArea = new double[size];

		System.arraycopy(wavetable, 0, workArea, 0, size);

		final int factorOffset = size * 2;
		final int factors = (int) wavetable[factorOffset + 1];

		// Starts past the twiddle region and steps back each pass, because the factors are applied
		// in reverse order of the constructor's layout.
		int twiddleOffset = size - 1 + size;
		int l2 = size;

		// 0: the result of the last pass is in the work area, 1: it is in the data array.
		int target = 1;

		for(int k = 1; k <= factors; ++k) {
			final int ip = (int) wavetable[factors - k + 2 + factorOffset];
			final int l1 = l2 / ip;
			final int ido = size / l2;
			final int idl1 = ido * l1;

			twiddleOffset -= (ip - 1) * ido;
			// Each radix pass reads one array and writes the other.
			target = 1 - target;

			if(ip == 4) {
				if(target == 0) {
					FftPasses.radix4(ido, l1, data, workArea, wavetable, twiddleOffset);
				} else {
					FftPasses.radix4(ido, l1, workArea, data, wavetable, twiddleOffset);
				}
			} else if(ip == 2) {
				if(target == 0) {
					FftPasses.radix2(ido, l1, data, workArea, wavetable, twiddleOffset);
				} else {
					FftPasses.radix2(ido, l1, workArea, data, wavetable, twiddleOffset);
				}
			} else if(ip == 3) {
				if(target == 0) {
					FftPasses.radix3(ido, l1, data, workArea, wavetable, twiddleOffset);
				} else {
					FftPasses.radix3(ido, l1, workArea, data, wavetable, twiddleOffset);
				}
			} else if(ip == 5) {
				if(target == 0) {
					FftPasses.radix5(ido, l1, data, workArea, wavetable, twiddleOffset);
				} else {
					FftPasses.radix5(ido, l1, workArea, data, wavetable, twiddleOffset);
				}
			} else {
				if(ido == 1) {
					target = 1 - target;
				}

				if(target == 0) {
					FftPasses.radixGeneric(ido, ip, l1, idl1, data, data, data, workArea, workArea, wavetable, twiddleOffset);
					target = 1;
				} else {
					FftPasses.radixGeneric(ido, ip, l1, idl1, workArea, workArea, workArea, data, data, wavetable, twiddleOffset);
					target = 0;
				}
			}

			l2 = l1;
		}

		// If the last pass wrote into the work area, copy it back so data always holds the result.
		if(target != 1) {
			for(int i = 0; i < size; ++i) {
				data[i] = workArea[i];
			}
		}
	}

}
