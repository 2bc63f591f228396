/*
 * Checks rules of play on a real World that is driven by hand. Setup loads the level, gives the
 * GameRenderer a recording GL proxy and builds the collision tree at the view size. Each frame
 * draws, which also adds pending level objects, then rebuilds the tree, processes the chosen
 * objects for 20 ms and empties the world's bin. Tanks are built and registered the way the game
 * does, and shots from the other phone are bare Projectiles flown until they leave. Assertions
 * then read lives, shot counts, the last texture bound, packets sent and path-follower state.
 */
package dy.android.at.pighunter.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.config.GameConfig;
import dy.android.at.pighunter.game.Game;
import dy.android.at.pighunter.collision.ShapeFactory;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.game.input.MultiTouch;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.ui.GameRenderer;
import dy.android.at.pighunter.util.FlipableList;
import dy.android.at.pighunter.util.GameLock;
import dy.android.at.pighunter.util.PTEffects;
import dy.android.at.pighunter.util.TextureUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

	/**
	 * The same lock object is handed to the renderer, which is how the renderer and the world
	 * share it.
	 */
	private final GameLock mLock = new GameLock();
	private GameRenderer mRenderer;
	private World mWorld;
	/**
	 * Texture names are handed out from 1 upward, so after mBound is reset to 0 it stays 0 only if
	 * nothing was bound.
	 */
	private int mNextName = 1, mBound;
	/**
	 * Each simulated shot takes the next number, so no two of them share one.
	 */
	private int mShots = 100;

	/**
	 * The proxy implements GL11 and GL11Ext as well as GL10, so the renderer's casts to them
	 * succeed. glGenTextures writes the next name into the array args[1] at offset args[2].
	 * glBindTexture records args[1], the name. Methods returning int or boolean answer 0 or false,
	 * and all others answer null.
	 */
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
		// TextureUtil must be initialised before the renderer and the level use textures. The
		// level is found by name among the singleplayer levels, and if no name matches, the world
		// stays empty.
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
		// Both the surface and the collision tree use the 854x480 view, matching touch() and
		// frame().
		mRenderer.onSurfaceChanged(mGl, 854, 480);
		mWorld.rebuildTree(854, 480);
	}

	private LocalTank localTank(float x, float y) {
		// The tank takes a fresh entity id before it joins the world, and its config is set after
		// it is added.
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
		// Drawing comes first because the draw is what adds objects waiting in the world. The tree
		// is rebuilt before processing so collisions see current positions, and the bin is emptied
		// only when isBinFilled reports something.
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
			// A negative y matches any position. Otherwise the float compare is exact, which works
			// for the whole-number positions the level gives.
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
		// Angle 0 flies up, as the bounce test below shows. Up to 100 frames are run, and the shot
		// must be gone by then.
		Projectile p = new Projectile(x, y, 0, 0, mWorld, mShots++);
		mWorld.addObject(p);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(p); i++) {
			frame(p);
		}
		assertFalse(mWorld.getWorldEntites().contains(p));
	}

	private int textureName(int resId) {
		// The name TextureUtil gives this resource, compared with what render bound.
		return TextureUtil.loadBitmap(mGl, resId).name;
	}

	/**
	 * Places a level object as World.loadLevel does, from a shape (or null) and key, value pairs.
	 */
	private Entity place(Entity e, String shape, String... args) {
		// Arguments are read as key, value pairs, so an odd count runs past the array. The shape,
		// when given, is set after construct.
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < args.length; i += 2) {
			map.put(args[i], args[i + 1]);
		}
		e.setWorld(mWorld);
		e.construct(map);
		if (shape != null) {
			e.setShape(ShapeFactory.createShape(shape));
		}
		mWorld.addObject(e);
		return e;
	}

	/**
	 * A touch by pointers 0, 1, ... at game points (x, y), on an 854x480 view.
	 */
	private static MotionEvent touch(int action, float... xy) {
		// Pointer ids equal their index. y is flipped because view y grows downward while game y
		// grows upward.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = 480 - xy[2 * i + 1];
		}
		// MotionEvent.obtain takes down and event time, action, pointer count, properties and
		// coordinates, then meta and button state, x and y precision, device id, edge flags,
		// source and flags.
		return MotionEvent.obtain(0, 0, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void shotBouncesOffWallAlongItsNormalAndHurtsTank() {
		// Ten frames give the turret time to turn to the aim before firing. Firing drops the shot
		// count from 5 to 4.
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

		// The loop stops at the first change of angle away from 300, which is the bounce.
		for (int i = 0; i < 100 && p.getAngle() > 299; i++) {
			frame(p);
		}
		// the wall's normal is along x: the shot comes back mirrored, left and up
		assertEquals(60, p.getAngle(), 0.5f);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(p); i++) {
			frame(p);
		}
		// The shot count returns to 5 only once the shot has left the world.
		assertFalse(mWorld.getWorldEntites().contains(p));
		assertEquals(5, ai.getLife());
		assertEquals(6, shooter.getLife());
		assertEquals(5, shooter.getShotsLeft());
	}

	@Test
	public void aiShotsAreNumberedApartFromThePlayersSoEachHurts() {
		// The player aims straight up, away from the AI below it, so both shots are handed to
		// isHit directly.
		LocalTank player = localTank(200, 200);
		AiTank ai = aiTank(200, 100);
		frame();
		player.onNewAim(200, 300);
		for (int i = 0; i < 10; i++) {
			frame(player);
		}
		player.onAimPressed();
		Projectile mine = (Projectile) find(Projectile.class, -1);
		// Frames run for the AI alone until its shot count drops from 5, which means it has fired.
		for (int i = 0; i < 100 && ai.getShotsLeft() == 5; i++) {
			frame(ai);
		}
		Projectile its = null;
		for (Entity e : mWorld.getWorldEntites()) {
			// The AI's shot is recognised by the tank that owns it.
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
		// Shots fired up from y 120 hit the crate at y 180 from below. render is called directly
		// so mBound shows the damage texture after each hit.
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
		// The box covering the power-up at y 420 takes two shots. The crate at y 300 lies below
		// the firing point at y 340, so it is not in the way.
		PowerUp powerUp = (PowerUp) find(PowerUp.class, 420);
		frame();
		shootUp(427, 340);
		assertFalse(powerUp.isAvailable());
		shootUp(427, 340);
		assertTrue(powerUp.isAvailable());

		LocalTank tank = localTank(427, 355);
		frame();
		// The tank drives up along an absolute path node onto the power-up until it is taken.
		tank.getPathFollower().addAbsoluteNode(427, 420);
		tank.getPathFollower().setEnabled(true);
		for (int i = 0; i < 100 && mWorld.getWorldEntites().contains(powerUp); i++) {
			frame(tank);
		}
		assertFalse(mWorld.getWorldEntites().contains(powerUp));
		assertEquals(3, tank.getPowerBulletsLeft());
	}

	@Test
	public void frameDrawnWhileTheGlThreadIsInterruptedIsSkipped() {
		// A draw made while the thread's interrupt flag is set is skipped, so the level's objects
		// are not yet added and have no shape.
		Entity crate = find(DestroyableMapObject.class, 180);
		// the level's objects still wait to be added
		Thread.currentThread().interrupt();
		mRenderer.onDrawFrame(mGl);
		assertNull(crate.getShape());
		frame();
		assertNotNull(crate.getShape());
		// all added: nothing is drawn
		mBound = 0;
		Thread.currentThread().interrupt();
		mRenderer.onDrawFrame(mGl);
		assertEquals(0, mBound);
	}

	@Test
	public void levelObjectsWithTexturesMissingDrawAndBoxWithoutDamageTexturesBreaks() {
		// The box has no damage textures, and the other two objects name textures that do not
		// exist. Two frames must draw all of them, and one hit from below must break the box at y
		// 240.
		DestroyableMapObject box = (DestroyableMapObject) place(new DestroyableMapObject(), null,
				"x", "200", "y", "240", "texture", "lvl_crate");
		place(new MapObject(), null, "x", "100", "y", "400", "texture", "no_such_texture");
		place(new SprayCan(), "rectangle 20 40", "x", "700", "y", "400", "texture-can", "no_such_texture");
		frame();
		frame();
		shootUp(200, 180);
		assertTrue(box.isDestroyed());
	}

	@Test
	public void straightUpTrajectoryEndsAtTheCrate() {
		frame();
		// Trajectory vertices are stored as x, y pairs, so indices 5 and 7 hold the y of the third
		// and fourth corner.
		Projectile p = new Projectile(427, 120, 0, mWorld, mShots++, null);
		// the far corners stand level with the crate at (427, 180)
		assertEquals(180, p.getTrajectory().vertices[5], 0.01f);
		assertEquals(180, p.getTrajectory().vertices[7], 0.01f);
	}

	@Test
	public void removalTellsTheOtherPhoneOnlyWhenAsked() {
		final List<GamePacket> sent = new ArrayList<GamePacket>();
		// Every packet the world sends is recorded instead of leaving the device.
		mWorld.setConnection(new RemoteConnection() {
			@Override
			public void sendObject(GamePacket p) {
				sent.add(p);
			}
		});
		// Removing with false must send nothing, and removing with true must send exactly one
		// packet.
		mWorld.removeObject((Renderable) find(DestroyableMapObject.class, 180), false);
		assertTrue(sent.isEmpty());
		mWorld.removeObject((Renderable) find(DestroyableMapObject.class, 300), true);
		assertEquals(1, sent.size());
	}

	@Test
	public void cancelledTwoFingerTouchReleasesBothControls() {
		LocalTank tank = localTank(200, 200);
		// A TouchZone is added so the field can take touches.
		mWorld.addObject(new TouchZone());
		frame();
		MultiTouch input = new MultiTouch();
		// Screen and game sizes are equal, so touch points map one to one.
		input.setOffsetWidths(854, 480, 854, 480);
		FlipableList<MotionEvent> events = new FlipableList<MotionEvent>();
		// finger 0 rests on the field, finger 1 draws a path from the tank; the system cancels
		events.add(touch(MotionEvent.ACTION_DOWN, 600, 400));
		// POINTER_DOWN shifted by pointer index 1 means the second finger went down, on the tank
		// at (200, 200).
		events.add(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				600, 400, 200, 200));
		events.add(touch(MotionEvent.ACTION_MOVE, 600, 400, 300, 200));
		events.add(touch(MotionEvent.ACTION_MOVE, 600, 400, 400, 200));
		events.add(touch(MotionEvent.ACTION_CANCEL, 600, 400, 400, 200));
		// All queued events are handled at once against the world's interactables, ending with the
		// cancel.
		input.processEvents(events, mWorld.getInteractables());
		// the tank is released: it follows the path
		assertTrue(tank.getPathFollower().isEnabled());
	}
}
