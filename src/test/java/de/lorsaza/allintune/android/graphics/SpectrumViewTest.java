/*
 * Tests the GL spectrum view and its renderer without a display. They call the renderer's surface
 * and frame callbacks directly, feed tuner states through update, and use drain to wait for the GL
 * thread before reading SpectrumProgram fields. The first test runs the whole app on a 440 Hz tone
 * from TunerTest.play. The second builds the view alone and feeds states by hand. The last checks
 * the buffer view of FloatArrayAttribute.
 */
package de.lorsaza.allintune.android.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import app.audio2.AudioClip;
import app.gl.attribute.FloatArrayAttribute;
import app.audio2.TunerState;

import de.lorsaza.allintune.android.activities.MainActivity;
import de.lorsaza.allintune.android.fragments.MainFragment;
import de.lorsaza.allintune.android.fragments.TunerTest;

import gl.render.SpectrumProgram;
import gl.render.SpectrumRenderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpectrumViewTest {

	/**
	 * Waits until the GL thread has run every event queued before.
	 */
	private static void drain(final AudioGLSurfaceView view) throws InterruptedException {
		final CountDownLatch latch = new CountDownLatch(1);
		view.queueEvent(latch::countDown);
		// If the GL thread does not reach the latch within five seconds, the test fails instead of
		// hanging.
		assertTrue(latch.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void resultsFillTheProgramAndFramesShowTheStatus() throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		TunerTest.play(440, 8000);
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final AudioGLSurfaceView canvas = ((MainFragment) TunerTest.shown(controller.get())).canvasView;
		final SpectrumRenderer renderer = canvas.renderer;

		// The surface callbacks get null GL objects. The 1080 by 1920 size later shows up as an
		// aspect of 1080/1920 = 0.5625.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 1080, 1920);

		final SpectrumProgram program = renderer.spectrumProgram;

		// Results with a note reach the view and the GL thread applies them.
		for(int i = 0; i < 1000 && program.idle; ++i) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			drain(canvas);
		}

		final ByteBuffer pixels = program.spectrumTextures[1].getPixels();
		boolean filled = false;

		for(int i = 0; i < pixels.capacity(); ++i) {
			filled |= pixels.get(i) != 0;
		}

		assertTrue(filled);
		assertNotEquals(0, program.program);
		assertFalse(program.idle);
		// levels[1] holds cents divided by 100; for example, 20 cents gives 0.2, as the next test
		// checks.
		assertEquals(canvas.audioData.cents / 100, program.levels[1], 0);
		// A time scale of 1/512 matches the 512 ms animation.
		assertEquals(1F / 512, program.timeScale, 0);
		assertEquals(0.5625F, program.aspect.value, 0);

		// No more results reach the view; after the 512 ms animation a frame shows the target.
		Thread.sleep(600);
		renderer.onDrawFrame(null);

		assertEquals(1, program.progress.value, 0);
		assertEquals(program.levels[1], program.cents.value, 1e-6);
		// A 440 Hz tone should read within 3 cents, which is 0.03 as a level.
		assertTrue(Math.abs(program.cents.value) <= 0.03F);
		assertSame(SpectrumProgram.statusColors[2], program.statusColor.values);
		assertEquals(1, program.status.value, 0);
		controller.pause().stop().destroy();
	}

	@Test
	public void texturesRotateAndUpdatesWithoutNoteSetTheIdlePreset() throws InterruptedException {
		final AudioGLSurfaceView canvas = new AudioGLSurfaceView(RuntimeEnvironment.getApplication(), null);
		canvas.renderer.onSurfaceCreated(null, null);
		final SpectrumProgram program = canvas.renderer.spectrumProgram;
		final int first = program.spectrumTextures[0].id;
		final int second = program.spectrumTextures[1].id;
		final TunerState state = new TunerState();
		state.clip = new AudioClip(8000, 1, 1024, 512);
		state.note = TunerState.notes[0];
		state.cents = 20;

		canvas.update(null, state);
		drain(canvas);
		// A single update swaps the two texture ids.
		assertEquals(second, program.spectrumTextures[0].id);
		assertEquals(first, program.spectrumTextures[1].id);
		assertEquals(0.2F, program.levels[1], 0);
		Thread.sleep(600);
		canvas.renderer.onDrawFrame(null);
		// At 20 cents, once the animation has ended, the frame shows statusColors[0].
		assertSame(SpectrumProgram.statusColors[0], program.statusColor.values);

		state.note = null;
		// Five updates without a note still leave the program out of idle.
		for(int i = 0; i < 5; ++i) {
			canvas.update(null, state);
		}
		drain(canvas);
		assertFalse(program.idle);

		// The sixth update without a note switches to the idle preset and resets the status and
		// level.
		canvas.update(null, state);
		drain(canvas);
		assertTrue(program.idle);
		assertSame(SpectrumProgram.statusColors[2], program.statusColor.values);
		assertEquals(0, program.status.value, 0);
		assertEquals(0, program.levels[1], 0);
	}

	@Test
	public void floatArrayAttributeHoldsEveryValue() {
		// Given four values, a remaining count of 4 and a last value of 1 show that none was
		// dropped.
		final FloatBuffer view = (FloatBuffer) new FloatArrayAttribute(new float[] {1, 0.5F, 0.25F, 1}).getView();

		assertEquals(4, view.remaining());
		assertEquals(1, view.get(3), 0);
	}

}
