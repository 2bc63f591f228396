/*
 * Follows a RingExplosion through a World. explode registers it as pausable, and it joins the
 * renderables once the renderer, attached to a GLSurfaceView, takes it up. After that the test
 * processes the world in 20 ms steps under the lock it shares with the renderer, until the last
 * particle dies and the explosion is removed.
 */
package dy.android.at.pighunter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.ui.GameRenderer;
import dy.android.at.pighunter.util.GameLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmitterTest {

	/**
	 * The same lock is handed to the renderer, so the helpers and the GL thread never touch the
	 * world's lists at the same time.
	 */
	private final GameLock mLock = new GameLock();

	private boolean inWorld(World world, Renderable r) {
		mLock.lock.lock();
		try {
			for (Renderable o : world.getRenderables()) {
				if (o == r) {
					return true;
				}
			}
			return false;
		} finally {
			mLock.lock.unlock();
		}
	}

	/**
	 * Processes the world for ms milliseconds in 20 ms steps, as the game loop does.
	 */
	private void run(World world, int ms) {
		// Steps run while t is below ms: 300 ms gives 15 steps and 200 ms gives 10.
		for (int t = 0; t < ms; t += 20) {
			mLock.lock.lock();
			try {
				for (Renderable r : world.getRenderables()) {
					r.process(20);
				}
				if (world.isBinFilled()) {
					world.emptyBin();
				}
			} finally {
				mLock.lock.unlock();
			}
		}
	}

	@Test
	public void explosionLeavesTheWorldWhenItsLastParticleDies() throws Exception {
		GameRenderer renderer = new GameRenderer(mLock, new Game.ReadinessReporter() {
			public void reportRendererReady(int w, int h, int realWidth, int realHeight) {
			}

			public void reportRendererChanged(int w, int h, int realWidth, int realHeight) {
			}
		});
		World world = new World(renderer, null, null);
		// Setting the renderer starts the GL thread, and idling the main looper lets pending setup
		// run.
		new GLSurfaceView(RuntimeEnvironment.getApplication()).setRenderer(renderer);
		shadowOf(Looper.getMainLooper()).idle();

		// Eight sparks 45 degrees apart, each living 400 ms.
		RingExplosion ex = new RingExplosion(world, R.drawable.particle8);
		ex.initiate(100, 100, 8);
		ex.explode();
		assertTrue(world.getPausableRenderables().contains(ex));
		// The ring laid out by initiate is kept: the first spark still flies straight up.
		assertEquals(0, ex.mParticles[0].vx, 0.001f);
		// The first spark's velocity is (0, 180), straight up.
		assertEquals(180, ex.mParticles[0].vy, 0.001f);

		// Waits up to 100 x 20 ms for the renderer to move the explosion into the world's
		// renderables.
		for (int i = 0; i < 100 && !inWorld(world, ex); i++) {
			Thread.sleep(20);
		}
		assertTrue(inWorld(world, ex));
		run(world, 300);
		// 300 ms is still short of the 400 ms life. The next 200 ms passes it.
		assertTrue(inWorld(world, ex));
		run(world, 200);
		assertFalse(inWorld(world, ex));
		assertFalse(world.getPausableRenderables().contains(ex));
	}
}
