package dy.android.at.pighunter.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.config.GameConfig;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.ui.GameRenderer;
import dy.android.at.pighunter.util.GameLock;
import dy.android.at.pighunter.util.PTEffects;
import dy.android.at.pighunter.util.TextureUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of play on the shipped level "Green Meadow" (walls standing at x 300 and 554, crates at
 * (427, 180) and (427, 300), an ammo power-up at (427, 420)), loaded by World.loadLevel. The test
 * is the GL thread and the game loop: it draws frames with a GL object that only hands out
 * texture names and remembers the last one bound, and processes 20 ms frames itself.
 */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

	private final GameLock mLock = new GameLock();
	private GameRenderer mRenderer;
	private World mWorld;
	private int mNextName = 1, mBound;
	private int mShots = 100;

	private final GL10 mGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					if (m.getName().equals("glGenTextures")) {
						((int[]) args[1])[(Integer) args[2]] = mNextName++;
					} else if (m.getName().equals("glBindTexture")) {
						mBound = (Integer) args[1];
					}
					Class<?> t = m.getReturnType();
					return t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : null;
				}
			});

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		TextureUtil.init(context);
		mRenderer = new GameRenderer(mLock, new Game.ReadinessReporter() {
			public void reportRendererReady(int w, int h, int realWidth, int realHeight) {
			}

			public void reportRendererChanged(int w, int h, int realWidth, int realHeight) {
			}
		});
		mWorld = new World(mRenderer, new PTEffects(context), null);
		for (LevelLoader.Level level : new LevelLoader(context).findCompatibleLevels(context, "singleplayer", "paid")) {
			if (level.getName().equals("Green Meadow")) {
				mWorld.loadLevel(context, level);
			}
		}
		mRenderer.onSurfaceChanged(mGl, 854, 480);
		mWorld.rebuildTree(854, 480);
	}

	private LocalTank localTank(float x, float y) {
		LocalTank tank = new LocalTank(mWorld, x, y, 1);
		tank.setEntityId(mWorld.getNextEntityId());
		mWorld.addLocalTank(tank);
		tank.setConfig(GameConfig.fromLocalConfig());
		return tank;
	}

	private AiTank aiTank(float x, float y) {
		AiTank ai = new AiTank(mWorld, x, y, 1, mWorld.getLevelDifficulty());
		ai.setEntityId(mWorld.getNextEntityId());
		mWorld.addObject(ai);
		ai.setConfig(GameConfig.fromLocalConfig());
		return ai;
	}

	/**
	 * Draws a frame, then processes the given objects for one 20 ms game-loop frame.
	 */
	private void frame(Renderable... objects) {
		mRenderer.onDrawFrame(mGl);
		mWorld.rebuildTree(854, 480);
		for (Renderable r : objects) {
			r.process(20);
		}
		if (mWorld.isBinFilled()) {
			mWorld.emptyBin();
		}
	}

	private Entity find(Class<? extends Entity> type, float y) {
		for (Entity e : mWorld.getWorldEntites()) {
			if (type.isInstance(e) && (y < 0 || e.getY() == y)) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A shot from the other phone (as GameLoop makes it) flies up from (x, y) until it is gone.
	 */
	private void shootUp(float x, float y) {
		Projectile p = new Projectile(x, y, 0, 0, mWorld, mShots++);
		mWorld.addObject(p);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(p); i++) {
			frame(p);
		}
		assertFalse(mWorld.getWorldEntites().contains(p));
	}

	private int textureName(int resId) {
		return TextureUtil.loadBitmap(mGl, resId).name;
	}

	@Test
	public void shotBouncesOffWallAlongItsNormalAndHurtsTank() {
		LocalTank shooter = localTank(200, 200);
		AiTank ai = aiTank(195, 297);
		frame();

		// aim right and up (angle 300) at the wall standing at x 300, then fire
		shooter.onNewAim(200 + 86.6f, 200 + 50);
		for (int i = 0; i < 10; i++) {
			frame(shooter);
		}
		shooter.onAimPressed();
		Projectile p = (Projectile) find(Projectile.class, -1);
		assertEquals(300, p.getAngle(), 0.01f);
		assertEquals(4, shooter.getShotsLeft());

		for (int i = 0; i < 100 && p.getAngle() > 299; i++) {
			frame(p);
		}
		// the wall's normal is along x: the shot comes back mirrored, left and up
		assertEquals(60, p.getAngle(), 0.5f);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(p); i++) {
			frame(p);
		}
		assertFalse(mWorld.getWorldEntites().contains(p));
		assertEquals(5, ai.getLife());
		assertEquals(6, shooter.getLife());
		assertEquals(5, shooter.getShotsLeft());
	}

	@Test
	public void aiShotsAreNumberedApartFromThePlayersSoEachHurts() {
		LocalTank player = localTank(200, 200);
		AiTank ai = aiTank(200, 100);
		frame();
		player.onNewAim(200, 300);
		for (int i = 0; i < 10; i++) {
			frame(player);
		}
		player.onAimPressed();
		Projectile mine = (Projectile) find(Projectile.class, -1);
		for (int i = 0; i < 100 && ai.getShotsLeft() == 5; i++) {
			frame(ai);
		}
		Projectile its = null;
		for (Entity e : mWorld.getWorldEntites()) {
			if (e instanceof Projectile && ((Projectile) e).mTank == ai) {
				its = (Projectile) e;
			}
		}
		// hit by the first shot of each, the player's tank loses two lives
		player.isHit(its);
		player.isHit(mine);
		assertEquals(4, player.getLife());
	}

	@Test
	public void crateWearsThroughItsTexturesAndLeaves() {
		DestroyableMapObject crate = (DestroyableMapObject) find(DestroyableMapObject.class, 180);
		frame();
		int[] textures = { R.drawable.lvl_crate_hit_1, R.drawable.lvl_crate_hit_2 };
		for (int texture : textures) {
			shootUp(427, 120);
			crate.render(mGl);
			assertEquals(textureName(texture), mBound);
			assertTrue(mWorld.getWorldEntites().contains(crate));
		}
		shootUp(427, 120);
		assertTrue(crate.isDestroyed());
		assertFalse(mWorld.getWorldEntites().contains(crate));
	}

	@Test
	public void tankTakesPowerShotsOnceTheBoxIsShotAway() {
		PowerUp powerUp = (PowerUp) find(PowerUp.class, 420);
		frame();
		shootUp(427, 340);
		assertFalse(powerUp.isAvailable());
		shootUp(427, 340);
		assertTrue(powerUp.isAvailable());

		LocalTank tank = localTank(427, 355);
		frame();
		tank.getPathFollower().addAbsoluteNode(427, 420);
		tank.getPathFollower().setEnabled(true);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(powerUp); i++) {
			frame(tank);
		}
		assertFalse(mWorld.getWorldEntites().contains(powerUp));
		assertEquals(3, tank.getPowerBulletsLeft());
	}
}
