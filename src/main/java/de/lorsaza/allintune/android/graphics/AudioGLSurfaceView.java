package de.lorsaza.allintune.android.graphics;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import gl.render.PixelTexture;
import gl.render.SpectrumProgram;
import gl.render.SpectrumRenderer;
import app.audio2.AudioClip;
import app.audio2.TunerState;
import app.gl.state.PipelineState;
import util.math.Interpolation;

import java.util.Observable;
import java.util.Observer;

public final class AudioGLSurfaceView extends GLSurfaceView implements Observer {

	/**
	 * Rendering quality.
	 */

	public enum Quality {
		LOW,
		MEDIUM,
		HIGH
	}

	public final SpectrumRenderer renderer;
	public final TunerState audioData;
	public AudioClip cachedData;
	public Quality quality;

	public AudioGLSurfaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// Must precede setRenderer so the EGL context is created for OpenGL ES 2.
		this.setEGLContextClientVersion(2);
		this.audioData = new TunerState();
		this.cachedData = null;

		this.renderer = new SpectrumRenderer(this.getContext().getAssets());
		this.setRenderer(this.renderer);
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		SurfaceHolder holder;

		// quality must be set through setQuality before the first size change, since a null value
		// makes this switch throw. HIGH keeps the view's own size.
		switch(this.quality) {
			case LOW:
				holder = this.getHolder();
				holder.setFixedSize(w / 2, h / 2);
				break;

			case MEDIUM:
				holder = this.getHolder();
				// MEDIUM renders at three quarters, e.g. 1080x1920 becomes 810x1440. LOW halves it
				// to 540x960.
				holder.setFixedSize((int) (w * 0.75), (int) (h * 0.75));
				break;

			default:
				break;
		}
	}

	/**
	 * Sets the rendering quality.
	 *
	 * @param q A quality value.
	 */

	public void setQuality(final Quality q) {
		this.quality = q;
	}

	/**
	 * Applies the latest audio data to the renderer on the GL thread.
	 */

	public final Runnable renderTask = new Runnable() {
		@Override
		public synchronized void run() {
			final SpectrumRenderer renderer = AudioGLSurfaceView.this.renderer;
			final TunerState audioData = AudioGLSurfaceView.this.audioData;
			final SpectrumProgram program = renderer.spectrumProgram;

			if(program != null) {
				final AudioClip clip = audioData.clip;

				// Rotate the textures using the spare one as temporary storage.
				program.swapTexture.copyFrom(program.spectrumTextures[0]);
				final PixelTexture[] textures = program.spectrumTextures;
				// Afterwards textures[1] holds the older frame and is overwritten by the new clip
				// below.
				textures[0].copyFrom(textures[1]);
				program.spectrumTextures[1].copyFrom(program.swapTexture);

				try {
					clip.fillTexture(program.spectrumTextures[1]);
					program.spectrumTextures[1].upload();
				} catch(final IllegalArgumentException iae) {
					// Skip this upload.
				}

				final float[] levels = program.levels;
				final float previous = levels[0];
				// Reads transition before it is reset below, so levels[0] keeps the blend reached
				// so far.
				levels[0] = Interpolation.interpolate(levels[1], previous, program.progress.value, previous);

				if(audioData.note != null) {
					levels[1] = audioData.cents / 100.0F;
					program.idleCounter.reset();
					program.idle = false;
				} else if(!program.idle) {
					final PipelineState counter = program.idleCounter;

					// ticks only advances while the countdown runs. Once it has reached 5 the
					// countdown stops and the idle preset is applied.
					if(counter.running && counter.ticks++ >= 5) {
						counter.running = false;
					}

					if(!counter.running) {
						program.statusColor.values = SpectrumProgram.statusColors[2];
						program.status.value = 0.0F;
						levels[1] = 0.0F;
						program.idle = true;
					}
				}

				// Example: length 512 and overlap 256 give 1/256. Equal values give infinity
				// rather than an exception, because the division is done in float.
				program.timeScale = 1.0F / (clip.length - clip.overlap);
				program.progress.value = 0.0F;
				program.elapsedTime = 0.0F;
			}
		}
	};

	/**
	 * Listens to audio updates.
	 *
	 * @param subject  The audio source.
	 * @param argument The audio data.
	 */

	@Override
	public void update(final Observable subject, final Object argument) {
		// The render task holds the same lock while it reads audioData and the clip, so the GL thread
		// never sees them half written.
		synchronized(this.renderTask) {
			// argument must be a TunerState, otherwise the cast throws ClassCastException.
			this.audioData.copyFrom((TunerState) argument);

			final AudioClip clip = this.audioData.clip;

			// Copy the clip so that the renderer works on its own instance.

			if(this.cachedData == null) {
				this.cachedData = new AudioClip(clip.rate, clip.channels, clip.length, clip.overlap);
			}

			try {
				this.cachedData.copyFrom(clip);
			} catch(final IllegalArgumentException iae) {
				// The cached clip doesn't match. Create a new clip in that case.
				this.cachedData = new AudioClip(clip.rate, clip.channels, clip.length, clip.overlap);
				this.cachedData.copyFrom(clip);
			}

			// Reroute the data.
			this.audioData.clip = this.cachedData;
			this.queueEvent(this.renderTask);
		}
	}

}
