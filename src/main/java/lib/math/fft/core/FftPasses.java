/*
 * Each method runs one butterfly stage of a forward real FFT for a single factor of the length,
 * reading cc and writing the separate array ch, except radixGeneric, which leaves its result in
 * cc. A pass first handles element 0 of every row, where all inputs are real. When ido exceeds 2
 * it then handles the complex pairs at indices i-1 and i, multiplied by twiddles from wa. For even
 * ido it finally handles the element at ido-1. Twiddle set j of a pass starts at waOffset +
 * (j-1)*ido, and the methods keep no state between calls.
 */
package lib.math.fft.core;

/**
 * The radix passes of a forward real FFT, in the layout of FFTPACK's radf2, radf3, radf4, radf5 and radfg.
 * <p>
 * The input {@code cc} is laid out as (ido, l1, ip) and the output {@code ch} as (ido, ip, l1), first index
 * fastest. The twiddle sets of a pass are consecutive in {@code wa}, ido values each, starting at the offset.
 */
public final class FftPasses {

	/**
	 * TAUR and TAUI are the cosine and sine of 2π/3, the rotation used by the radix-3 butterfly.
	 */
	private static final double TAUR = -0.5;
	private static final double TAUI = 0.86602540378443864676;
	/**
	 * HSQT2 is √2/2, which stands in for the twiddle table in the last column of a radix-4 pass
	 * with even ido.
	 */
	private static final double HSQT2 = 0.70710678118654752440;
	/**
	 * TR11 and TI11 are the cosine and sine of 2π/5, and TR12 and TI12 those of 4π/5, for the
	 * radix-5 butterfly.
	 */
	private static final double TR11 = 0.30901699437494742410;
	private static final double TI11 = 0.95105651629515357212;
	private static final double TR12 = -0.80901699437494742410;
	private static final double TI12 = 0.58778525229247312917;

	/**
	 * Not instantiable, since every member is static.
	 */
	private FftPasses() {
	}

	/**
	 * A radix-2 pass, reading {@code cc} and writing {@code ch}.
	 */
	public static void radix2(final int ido, final int l1, final double[] cc, final double[] ch, final double[] wa, final int waOffset) {
		// The distance in cc between consecutive ip-slices, which is one (ido, l1) slab; with ido
		// 4 and l1 3 the second input of row k starts 12 entries after the first.
		final int stride = l1 * ido;

		// Element 0 of both inputs is real, so their sum starts output block k and their
		// difference goes to the last slot of the first ido block, needing no twiddle.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 2 * k * ido;

			ch[out] = cc[in] + cc[in + stride];
			ch[out + 2 * ido - 1] = cc[in] - cc[in + stride];
		}

		// With ido 1 each row is only element 0, which the loop above has written.
		if(ido < 2) {
			return;
		}

		// With ido 2 there is no pair with i from 2 below ido, so control falls straight through
		// to the last-column step.
		if(ido > 2) {
			for(int k = 0; k < l1; ++k) {
				final int in = k * ido;
				final int out = 2 * k * ido;

				// i walks (real, imaginary) pairs at i-1 and i, and ic = ido - i mirrors it, so
				// for ido 6, i = 2 and 4 give ic = 4 and 2. The conjugate half is stored backwards
				// from the end of the second block.
				for(int i = 2; i < ido; i += 2) {
					final int ic = ido - i;
					// tr2 and ti2 are the second input times the conjugate of the twiddle wr +
					// i·wi.
					final double wr = wa[waOffset + i - 2];
					final double wi = wa[waOffset + i - 1];
					final double tr2 = wr * cc[in + stride + i - 1] + wi * cc[in + stride + i];
					final double ti2 = wr * cc[in + stride + i] - wi * cc[in + stride + i - 1];

					ch[out + i] = cc[in + i] + ti2;
					// The mirrored slot holds the conjugate, so its imaginary part is negated.
					ch[out + ido + ic] = ti2 - cc[in + i];
					ch[out + i - 1] = cc[in + i - 1] + tr2;
					ch[out + ido + ic - 1] = cc[in + i - 1] - tr2;
				}
			}

			// For odd ido the pairs reach index ido-1, leaving no column over; for even ido the
			// element at ido-1 still needs the step below.
			if(ido % 2 == 1) {
				return;
			}
		}

		// For even ido the last element of the second input is moved, negated, to the start of the
		// second output block, and the first input's last element passes through unchanged.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 2 * k * ido;

			ch[out + ido] = -cc[in + stride + ido - 1];
			ch[out + ido - 1] = cc[in + ido - 1];
		}
	}

	/**
	 * A radix-3 pass, reading {@code cc} and writing {@code ch}; ido is odd.
	 */
	public static void radix3(final int ido, final int l1, final double[] cc, final double[] ch, final double[] wa, final int waOffset) {
		// The second input's twiddle set follows the first by ido entries.
		final int stride = l1 * ido;
		final int wa2 = waOffset + ido;

		// Column 0: cr2 sums inputs 1 and 2. Block 0 gets the total, the last slot of block 0 gets
		// the real part of harmonic 1, and the first slot of block 2 gets its imaginary part.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 3 * k * ido;
			final double cr2 = cc[in + stride] + cc[in + 2 * stride];

			ch[out] = cc[in] + cr2;
			ch[out + 2 * ido] = TAUI * (cc[in + 2 * stride] - cc[in + stride]);
			ch[out + 2 * ido - 1] = cc[in] + TAUR * cr2;
		}

		// The documented odd ido means there is no trailing even column, so ido 1 is complete
		// here.
		if(ido == 1) {
			return;
		}

		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 3 * k * ido;

			for(int i = 2; i < ido; i += 2) {
				final int ic = ido - i;
				final int in2 = in + stride;
				final int in3 = in + 2 * stride;
				// dr2, di2, dr3 and di3 are inputs 2 and 3 times the conjugates of their twiddles,
				// as in radix2.
				final double dr2 = wa[waOffset + i - 2] * cc[in2 + i - 1] + wa[waOffset + i - 1] * cc[in2 + i];
				final double di2 = wa[waOffset + i - 2] * cc[in2 + i] - wa[waOffset + i - 1] * cc[in2 + i - 1];
				final double dr3 = wa[wa2 + i - 2] * cc[in3 + i - 1] + wa[wa2 + i - 1] * cc[in3 + i];
				final double di3 = wa[wa2 + i - 2] * cc[in3 + i] - wa[wa2 + i - 1] * cc[in3 + i - 1];
				final double cr2 = dr2 + dr3;
				final double ci2 = di2 + di3;

				ch[out + i - 1] = cc[in + i - 1] + cr2;
				ch[out + i] = cc[in + i] + ci2;

				final double tr2 = cc[in + i - 1] + TAUR * cr2;
				final double ti2 = cc[in + i] + TAUR * ci2;
				// tr3 and ti3 rotate the difference of the two twiddled inputs by 90° and scale it
				// by sin(2π/3).
				final double tr3 = TAUI * (di2 - di3);
				final double ti3 = TAUI * (dr3 - dr2);

				// Harmonic 1 is stored forward in the block starting at 2*ido, and its conjugate
				// is stored mirrored through ic in the block before it, with the imaginary part
				// negated.
				ch[out + 2 * ido + i - 1] = tr2 + tr3;
				ch[out + ido + ic - 1] = tr2 - tr3;
				ch[out + 2 * ido + i] = ti2 + ti3;
				ch[out + ido + ic] = ti3 - ti2;
			}
		}
	}

	/**
	 * A radix-4 pass, reading {@code cc} and writing {@code ch}.
	 */
	public static void radix4(final int ido, final int l1, final double[] cc, final double[] ch, final double[] wa, final int waOffset) {
		// The inputs sit one stride apart, and the three twiddle sets follow each other at ido
		// spacing.
		final int stride = l1 * ido;
		final int wa2 = waOffset + ido;
		final int wa3 = wa2 + ido;

		// Column 0: tr2 pairs inputs 0 and 2, and tr1 pairs inputs 1 and 3. The DC sum starts
		// block 0, tr2 - tr1 ends the output row, and the quarter harmonic takes the end of block
		// 0 and the start of block 2.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 4 * k * ido;
			final double tr1 = cc[in + stride] + cc[in + 3 * stride];
			final double tr2 = cc[in] + cc[in + 2 * stride];

			ch[out] = tr1 + tr2;
			ch[out + 4 * ido - 1] = tr2 - tr1;
			ch[out + 2 * ido - 1] = cc[in] - cc[in + 2 * stride];
			ch[out + 2 * ido] = cc[in + 3 * stride] - cc[in + stride];
		}

		// With ido 1 only column 0 exists.
		if(ido < 2) {
			return;
		}

		if(ido > 2) {
			for(int k = 0; k < l1; ++k) {
				final int in = k * ido;
				final int in2 = in + stride;
				final int in3 = in2 + stride;
				final int in4 = in3 + stride;
				final int out = 4 * k * ido;

				for(int i = 2; i < ido; i += 2) {
					final int ic = ido - i;
					// Inputs 2, 3 and 4 are each multiplied by the conjugate of their own twiddle;
					// input 1 takes none.
					final double cr2 = wa[waOffset + i - 2] * cc[in2 + i - 1] + wa[waOffset + i - 1] * cc[in2 + i];
					final double ci2 = wa[waOffset + i - 2] * cc[in2 + i] - wa[waOffset + i - 1] * cc[in2 + i - 1];
					final double cr3 = wa[wa2 + i - 2] * cc[in3 + i - 1] + wa[wa2 + i - 1] * cc[in3 + i];
					final double ci3 = wa[wa2 + i - 2] * cc[in3 + i] - wa[wa2 + i - 1] * cc[in3 + i - 1];
					final double cr4 = wa[wa3 + i - 2] * cc[in4 + i - 1] + wa[wa3 + i - 1] * cc[in4 + i];
					final double ci4 = wa[wa3 + i - 2] * cc[in4 + i] - wa[wa3 + i - 1] * cc[in4 + i - 1];
					final double tr1 = cr2 + cr4;
					final double tr4 = cr4 - cr2;
					final double ti1 = ci2 + ci4;
					final double ti4 = ci2 - ci4;
					final double ti2 = cc[in + i] + ci3;
					final double ti3 = cc[in + i] - ci3;
					final double tr2 = cc[in + i - 1] + cr3;
					final double tr3 = cc[in + i - 1] - cr3;

					ch[out + i - 1] = tr1 + tr2;
					ch[out + 3 * ido + ic - 1] = tr2 - tr1;
					ch[out + i] = ti1 + ti2;
					ch[out + 3 * ido + ic] = ti1 - ti2;
					// The quarter harmonic crosses real and imaginary differences (ti4 with tr3,
					// tr4 with ti3), because a 90° rotation swaps the two parts.
					ch[out + 2 * ido + i - 1] = ti4 + tr3;
					ch[out + ido + ic - 1] = tr3 - ti4;
					ch[out + 2 * ido + i] = tr4 + ti3;
					ch[out + ido + ic] = tr4 - ti3;
				}
			}

			// Odd ido leaves no last column.
			if(ido % 2 == 1) {
				return;
			}
		}

		// For even ido, in points at element ido-1 of row k. There the twiddles reduce to ±√2/2
		// combinations, so HSQT2 replaces a table lookup; inputs 1 and 3 both equal to a give ti1
		// = -√2·a and tr1 = 0.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido + ido - 1;
			final int out = 4 * k * ido;
			final double ti1 = -HSQT2 * (cc[in + stride] + cc[in + 3 * stride]);
			final double tr1 = HSQT2 * (cc[in + stride] - cc[in + 3 * stride]);

			ch[out + ido - 1] = tr1 + cc[in];
			ch[out + 3 * ido - 1] = cc[in] - tr1;
			ch[out + ido] = ti1 - cc[in + 2 * stride];
			ch[out + 3 * ido] = ti1 + cc[in + 2 * stride];
		}
	}

	/**
	 * A radix-5 pass, reading {@code cc} and writing {@code ch}; ido is odd.
	 */
	public static void radix5(final int ido, final int l1, final double[] cc, final double[] ch, final double[] wa, final int waOffset) {
		// There are four twiddle sets, one per input after the first, each ido long.
		final int stride = l1 * ido;
		final int wa2 = waOffset + ido;
		final int wa3 = wa2 + ido;
		final int wa4 = wa3 + ido;

		// Column 0: pairs (1, 4) and (2, 3) are folded into sums cr2 and cr3 and differences ci5
		// and ci4. Harmonic 1 takes the end of block 0 and the start of block 2, and harmonic 2
		// takes the end of block 2 and the start of block 4.
		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int out = 5 * k * ido;
			final double cr2 = cc[in + 4 * stride] + cc[in + stride];
			final double ci5 = cc[in + 4 * stride] - cc[in + stride];
			final double cr3 = cc[in + 3 * stride] + cc[in + 2 * stride];
			final double ci4 = cc[in + 3 * stride] - cc[in + 2 * stride];

			ch[out] = cc[in] + cr2 + cr3;
			ch[out + 2 * ido - 1] = cc[in] + TR11 * cr2 + TR12 * cr3;
			ch[out + 2 * ido] = TI11 * ci5 + TI12 * ci4;
			ch[out + 4 * ido - 1] = cc[in] + TR12 * cr2 + TR11 * cr3;
			ch[out + 4 * ido] = TI12 * ci5 - TI11 * ci4;
		}

		// The documented odd ido means ido 1 leaves nothing further.
		if(ido == 1) {
			return;
		}

		for(int k = 0; k < l1; ++k) {
			final int in = k * ido;
			final int in2 = in + stride;
			final int in3 = in2 + stride;
			final int in4 = in3 + stride;
			final int in5 = in4 + stride;
			final int out = 5 * k * ido;

			for(int i = 2; i < ido; i += 2) {
				final int ic = ido - i;
				// Each of inputs 2 to 5 is multiplied by the conjugate of its twiddle.
				final double dr2 = wa[waOffset + i - 2] * cc[in2 + i - 1] + wa[waOffset + i - 1] * cc[in2 + i];
				final double di2 = wa[waOffset + i - 2] * cc[in2 + i] - wa[waOffset + i - 1] * cc[in2 + i - 1];
				final double dr3 = wa[wa2 + i - 2] * cc[in3 + i - 1] + wa[wa2 + i - 1] * cc[in3 + i];
				final double di3 = wa[wa2 + i - 2] * cc[in3 + i] - wa[wa2 + i - 1] * cc[in3 + i - 1];
				final double dr4 = wa[wa3 + i - 2] * cc[in4 + i - 1] + wa[wa3 + i - 1] * cc[in4 + i];
				final double di4 = wa[wa3 + i - 2] * cc[in4 + i] - wa[wa3 + i - 1] * cc[in4 + i - 1];
				final double dr5 = wa[wa4 + i - 2] * cc[in5 + i - 1] + wa[wa4 + i - 1] * cc[in5 + i];
				final double di5 = wa[wa4 + i - 2] * cc[in5 + i] - wa[wa4 + i - 1] * cc[in5 + i - 1];
				// The same symmetric folding as in column 0, applied to the twiddled inputs, so
				// that both harmonics can reuse the sums and differences.
				final double cr2 = dr2 + dr5;
				final double ci5 = dr5 - dr2;
				final double cr5 = di2 - di5;
				final double ci2 = di2 + di5;
				final double cr3 = dr3 + dr4;
				final double ci4 = dr4 - dr3;
				final double cr4 = di3 - di4;
				final double ci3 = di3 + di4;

				ch[out + i - 1] = cc[in + i - 1] + cr2 + cr3;
				ch[out + i] = cc[in + i] + ci2 + ci3;

				final double tr2 = cc[in + i - 1] + TR11 * cr2 + TR12 * cr3;
				final double ti2 = cc[in + i] + TR11 * ci2 + TR12 * ci3;
				final double tr3 = cc[in + i - 1] + TR12 * cr2 + TR11 * cr3;
				final double ti3 = cc[in + i] + TR12 * ci2 + TR11 * ci3;
				final double tr5 = TI11 * cr5 + TI12 * cr4;
				final double ti5 = TI11 * ci5 + TI12 * ci4;
				final double tr4 = TI12 * cr5 - TI11 * cr4;
				final double ti4 = TI12 * ci5 - TI11 * ci4;

				// Harmonic 1 goes forward into the block at 2*ido and mirrored into the block at
				// ido; harmonic 2 goes forward into the block at 4*ido and mirrored into the block
				// at 3*ido.
				ch[out + 2 * ido + i - 1] = tr2 + tr5;
				ch[out + ido + ic - 1] = tr2 - tr5;
				ch[out + 2 * ido + i] = ti2 + ti5;
				ch[out + ido + ic] = ti5 - ti2;
				ch[out + 4 * ido + i - 1] = tr3 + tr4;
				ch[out + 3 * ido + ic - 1] = tr3 - tr4;
				ch[out + 4 * ido + i] = ti3 + ti4;
				ch[out + 3 * ido + ic] = ti4 - ti3;
			}
		}
	}

	/**
	 * A pass for any odd radix ip; ido is odd. As in FFTPACK's radfg, cc, c1 and c2 are views of one array, ch and
	 * ch2 of another: c1 and ch are laid out as (ido, l1, ip), c2 and ch2 as (idl1, ip), and cc as (ido, ip, l1).
	 * The input is read from c1, or from ch if ido is 1; the result is always left in cc, with ch used as scratch.
	 */
	public static void radixGeneric(final int ido, final int ip, final int l1, final int idl1, final double[] cc, final double[] c1, final double[] c2, final double[] ch, final double[] ch2, final double[] wa, final int waOffset) {
		// For odd ip, ipph counts column 0 plus the first of each pair (j, ip-j); ip 7 gives ipph
		// 4, pairing j 1, 2 and 3 with 6, 5 and 4.
		final double arg = 2.0 * Math.PI / ip;
		final int ipph = (ip + 1) / 2;
		final int stride = l1 * ido;

		// With ido 1 the input is in ch, so only its first slab is copied over into c2; otherwise
		// slab 0 is copied from c2 into ch2 before ch is filled.
		if(ido == 1) {
			for(int ik = 0; ik < idl1; ++ik) {
				c2[ik] = ch2[ik];
			}
		} else {
			for(int ik = 0; ik < idl1; ++ik) {
				ch2[ik] = c2[ik];
			}

			// Apply the twiddle factors.
			for(int j = 1; j < ip; ++j) {
				// The twiddle set for input column j.
				final int is = waOffset + (j - 1) * ido;

				for(int k = 0; k < l1; ++k) {
					final int base = k * ido + j * stride;

					// Element 0 of a row is real and takes no twiddle.
					ch[base] = c1[base];

					for(int i = 2; i < ido; i += 2) {
						final double wr = wa[is + i - 2];
						final double wi = wa[is + i - 1];

						// The multiply by the conjugate twiddle used by the fixed-radix passes.
						ch[base + i - 1] = wr * c1[base + i - 1] + wi * c1[base + i];
						ch[base + i] = wr * c1[base + i] - wi * c1[base + i - 1];
					}
				}
			}

			// Column pairs j and ip-j are folded into a sum kept in column j and a difference kept
			// in column ip-j, with real and imaginary parts crossed in the difference.
			for(int j = 1; j < ipph; ++j) {
				final int jc = ip - j;

				for(int k = 0; k < l1; ++k) {
					final int b = k * ido + j * stride;
					final int bc = k * ido + jc * stride;

					for(int i = 2; i < ido; i += 2) {
						c1[b + i - 1] = ch[b + i - 1] + ch[bc + i - 1];
						c1[bc + i - 1] = ch[b + i] - ch[bc + i];
						c1[b + i] = ch[b + i] + ch[bc + i];
						c1[bc + i] = ch[bc + i - 1] - ch[b + i - 1];
					}
				}
			}
		}

		// The same folding for element 0 of each row, which both branches need.
		for(int j = 1; j < ipph; ++j) {
			final int jc = ip - j;

			for(int k = 0; k < l1; ++k) {
				final int b = k * ido + j * stride;
				final int bc = k * ido + jc * stride;

				c1[b] = ch[b] + ch[bc];
				c1[bc] = ch[bc] - ch[b];
			}
		}

		// Combine the columns with the ip-th roots of unity, taken from a table rather than a
		// recurrence, which would lose accuracy for large primes.
		final double[] cos = new double[ip];
		// Entry m holds angle m·2π/ip, so index j·l mod ip gives the root for column j and
		// harmonic l.
		final double[] sin = new double[ip];

		for(int m = 0; m < ip; ++m) {
			cos[m] = Math.cos(m * arg);
			sin[m] = Math.sin(m * arg);
		}

		// For harmonic l, row l of ch2 collects cosine-weighted folded sums and row ip-l collects
		// sine-weighted folded differences. Each starts from column 0 and the j = 1 term.
		for(int l = 1; l < ipph; ++l) {
			final int lc = ip - l;
			final double ar1 = cos[l];
			final double ai1 = sin[l];

			for(int ik = 0; ik < idl1; ++ik) {
				ch2[ik + l * idl1] = c2[ik] + ar1 * c2[ik + idl1];
				ch2[ik + lc * idl1] = ai1 * c2[ik + (ip - 1) * idl1];
			}

			// m runs through j * l modulo ip.
			int m = l;

			// j starts at 2 because the j = 1 term was added above. For ip 7 and l 3, m takes 6,
			// 2, then 5.
			for(int j = 2; j < ipph; ++j) {
				final int jc = ip - j;

				m += l;

				// One subtraction is enough, since both m and l stay below ip.
				if(m >= ip) {
					m -= ip;
				}

				final double ar2 = cos[m];
				final double ai2 = sin[m];

				for(int ik = 0; ik < idl1; ++ik) {
					ch2[ik + l * idl1] += ar2 * c2[ik + j * idl1];
					ch2[ik + lc * idl1] += ai2 * c2[ik + jc * idl1];
				}
			}
		}

		// Row 0, the DC term, is column 0 plus every folded sum.
		for(int j = 1; j < ipph; ++j) {
			for(int ik = 0; ik < idl1; ++ik) {
				ch2[ik] += c2[ik + j * idl1];
			}
		}

		// Write the result into cc.
		for(int k = 0; k < l1; ++k) {
			// Row 0 of each k starts output group k, which is ip blocks of ido.
			for(int i = 0; i < ido; ++i) {
				cc[i + k * ip * ido] = ch[i + k * ido];
			}
		}

		// For element 0, the real part of harmonic j ends block 2j-1 and its imaginary part starts
		// block 2j, the same layout as the fixed-radix passes.
		for(int j = 1; j < ipph; ++j) {
			final int jc = ip - j;

			for(int k = 0; k < l1; ++k) {
				cc[ido - 1 + (2 * j - 1 + k * ip) * ido] = ch[k * ido + j * stride];
				cc[(2 * j + k * ip) * ido] = ch[k * ido + jc * stride];
			}
		}

		// ido 1 has no pairs left.
		if(ido == 1) {
			return;
		}

		// The remaining pairs go forward into block 2j and mirrored through ic into block 2j-1,
		// with the imaginary part negated there.
		for(int j = 1; j < ipph; ++j) {
			final int jc = ip - j;

			for(int k = 0; k < l1; ++k) {
				final int b = k * ido + j * stride;
				final int bc = k * ido + jc * stride;
				final int out = (2 * j + k * ip) * ido;
				final int outc = (2 * j - 1 + k * ip) * ido;

				for(int i = 2; i < ido; i += 2) {
					final int ic = ido - i;

					cc[out + i - 1] = ch[b + i - 1] + ch[bc + i - 1];
					cc[outc + ic - 1] = ch[b + i - 1] - ch[bc + i - 1];
					cc[out + i] = ch[b + i] + ch[bc + i];
					cc[outc + ic] = ch[bc + i] - ch[b + i];
				}
			}
		}
	}

}
