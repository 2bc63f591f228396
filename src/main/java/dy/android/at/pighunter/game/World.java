/*
 * Holds the game's object registry: each added object is filed into the entity, interactable and
 * renderer lists according to which types it implements, and removals wait in a bin that takes
 * effect only when emptyBin runs. Levels are loaded by building entities reflectively from a class
 * loader over the level's package, giving them ids and collecting start points. A quad tree over
 * the entities supplies collision candidates. A non-null connection switches on multiplayer: hits
 * are forwarded to the matching tank, and removals can be announced to the peer. Debug drawing is
 * grouped onto one surface that is added to and removed from the renderer.
 */
package dy.android.at.pighunter.game;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;

import dalvik.system.PathClassLoader;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.collision.ResponseObject;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.collision.ShapeFactory;
import dy.android.at.pighunter.entities.Entity;
import dy.android.at.pighunter.entities.LocalTank;
import dy.android.at.pighunter.entities.RemoteTank;
import dy.android.at.pighunter.entities.StaticImage;
import dy.android.at.pighunter.entities.Tank;
import dy.android.at.pighunter.entities.VisualDebuggerSurface;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.level.LevelLoader;
import dy.android.at.pighunter.model.Animation;
import dy.android.at.pighunter.model.Interactable;
import dy.android.at.pighunter.model.PathFollower;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.VisualDebug;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.HitPacket;
import dy.android.at.pighunter.network.protocol.ObjectRemovedPacket;
import dy.android.at.pighunter.network.protocol.RemoteConnection;
import dy.android.at.pighunter.settings.PTSettings;
import dy.android.at.pighunter.ui.GameRenderer;
import dy.android.at.pighunter.util.GamePacketPool;
import dy.android.at.pighunter.util.Log;
import dy.android.at.pighunter.util.PTEffects;
import dy.android.at.pighunter.util.PTPoint;
import dy.android.at.pighunter.util.QuadTree;
import dy.android.at.pighunter.util.TimeKeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class World {

	/**
	 * Special level objects whose class name ends with this suffix are read as start points
	 * instead of being instantiated.
	 */
	private static final String START_POINT = "-start-point";
	
	private GameRenderer mRenderer;
	private PTEffects mEffects;
	private PTSettings mSettings;
	private List<Entity> mEntities;
	private List<Interactable> mInteractables;
	/**
	 * Pausable renderables are tracked apart from the renderer's list; registering one adds it to
	 * the renderer only when asked to.
	 */
	private List<Renderable> mPausableRenderable;
	private List<Animation> mAnimations;
	private TimeKeeper mTimeKeeper;
	private QuadTree mQuad;
	/**
	 * Next entity id. loadLevel resets it to 1 and uses it for each loaded entity, so
	 * getNextEntityId continues after the last loaded id.
	 */
	private int mId;
	/**
	 * Removal bin: objects queued here stay in every list and in the renderer until emptyBin runs.
	 */
	private ArrayList<Renderable> mToRemove = new ArrayList<Renderable>();
	private RemoteTank mRemoteTank;
	private LocalTank mLocalTank;
	private boolean mIsMaster = false;
	private RemoteConnection mConnection;
	private List<PointF> mStartPoints;
	private VisualDebuggerSurface mDebugSurface;
	private boolean mDebugObjectsAdded;
	private int mLevelDifficulty;
	
	public World(GameRenderer renderer, PTEffects effects, PTSettings settings) {
		mRenderer = renderer;
		mEffects = effects;
		mSettings = settings;
		mTimeKeeper = new TimeKeeper();
		mEntities = new ArrayList<Entity>();
		mInteractables = new ArrayList<Interactable>();
		mStartPoints = new ArrayList<PointF>();
		mPausableRenderable = new ArrayList<Renderable>(2);
		mAnimations = new ArrayList<Animation>();
	}
	
	public void setConnection(RemoteConnection conn) {
		mConnection = conn;
	}
	
	public boolean isMultiPlayer() {
		// Single player is simply the case where no connection is set.
		return mConnection != null;
	}
	
	public void setIsMaster(boolean flag) {
		mIsMaster = flag;
	}
	
	public boolean isMaster() {
		return mIsMaster;
	}
	
	public void addLocalTank(LocalTank tank) {
		mLocalTank = tank;
		addObject(tank);
	}
	
	public void addRemoteTank(RemoteTank tank) {
		mRemoteTank = tank;
		addObject(tank);
	}
	
	/**
	 * The packet's localTank flag picks which tank takes the hit. The chosen tank must already
	 * have been added, or this throws a NullPointerException.
	 */
	public void registerHit(HitPacket packet) {
		if (packet.localTank) {
			mLocalTank.registerRemoteHit(packet);
		} else {
			mRemoteTank.registerRemoteHit(packet);
		}
	}
	
	public int getNextEntityId() {
		// Post-increment: after a level of three entities (ids 1, 2, 3), the first call returns 4
		// and the next call returns 5.
		return mId++;
	}
	
	/**
	 * An object implementing several of these types lands in each matching list; one implementing
	 * none of them is ignored without error.
	 */
	public void addObject(Object o) {
		if (o instanceof Entity) {
			mEntities.add((Entity) o);
		}
		if (o instanceof Interactable) {
			mInteractables.add((Interactable) o);
		}
		
		if (o instanceof Renderable) {
			Renderable r = (Renderable) o;
			mRenderer.addObject(r);
		}
	}

	public void rebuildTree(int width, int height) {
		// The first call only creates the tree at the given size; entities are handed over on
		// later calls through rebuild.
		if (mQuad == null) {
			mQuad = new QuadTree(width, height);
		} else {
			mQuad.rebuild(width, height, mEntities);
		}
	}
	
	public boolean isBinFilled() {
		return !mToRemove.isEmpty();
	}
	
	/**
	 * Applies all queued removals. Entities get preDestroy before they leave the entity list, then
	 * every object leaves the interactables and the renderer. The bin is cleared afterwards so
	 * nothing is removed twice.
	 */
	public void emptyBin() {
		for (Renderable o : mToRemove) {
			if (o instanceof Entity) {
				((Entity) o).preDestroy();
				mEntities.remove(o);
			}
			if (o instanceof Interactable) {
				mInteractables.remove(o);
			}		
			mRenderer.removeObject(o);
		}
		mToRemove.clear();
	}
	
	public void removeObject(int entityId) {
		// Linear search that queues only the first entity with this id; an unknown id does
		// nothing.
		for (Entity e : mEntities) {
			if (e.getEntityId() == entityId) {
				removeObject((Renderable) e);
				break;
			}
		}
	}
	
	/**
	 * In multiplayer, queues the removal locally and, if notifyRemote is set, sends the removed
	 * entity's id to the peer. Non-entities are only removed locally.
	 */
	public void removeObject(Renderable o, boolean notifyRemote) {
		removeObject(o);
		
		if (notifyRemote && isMultiPlayer() && o instanceof Entity) {
			Entity e = (Entity) o;
			int id = e.getEntityId();
			
			// The pool is asked for the object-removed type, and the cast assumes it returns that
			// packet class for it.
			ObjectRemovedPacket op = (ObjectRemovedPacket) GamePacketPool.getInstance().obtainPacket(GamePacket.TYPE_OBJECT_REMOVED);
			op.entityId = id;
			
			sendObject(op);
		}
	}
	
	public void removeObject(Renderable o) {
		// Only queues the object; it keeps being updated and drawn until emptyBin runs.
		mToRemove.add(o);
	}
	
	public void sendObject(GamePacket p) {
		// A no-op in single player.
		if (mConnection != null) {
			mConnection.sendObject(p);
		}
	}
	
	public TimeKeeper getTimeKeeper() {
		return mTimeKeeper;
	}
	
	public Iterable<Renderable> getRenderables() {
		return mRenderer.getRenderables();
	}
	
	public List<Interactable> getInteractables() {
		return mInteractables;
	}
	
	public RemoteConnection getConnection() {
		return mConnection;
	}
	
	public void loadPreScene() {
		clear();
		// After the clear, the menu background is the only object.
		StaticImage image = new StaticImage(R.drawable.menu_bg, 0f, 0f, 0f); 
		addObject(image);
	}
 	
	public void loadLevel(Context context, LevelLoader.Level level) {
		clear();
		String path = null;
		
		try {
			PackageManager pm = context.getPackageManager();
			// The level's own APK is always on the class path. When the level lives in another
			// package, this app's APK is appended with ':' so level classes can also resolve
			// classes from this app.
			path = pm.getApplicationInfo(level.getPackage(), 0).sourceDir;
			if (!level.getPackage().equals(context.getPackageName())) {
				path += ":" + pm.getApplicationInfo(context.getPackageName(), 0).sourceDir; 
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			// If either package is missing, the world stays cleared and nothing is loaded.
			return;
		}
		
		// Using Entity's loader as the parent means level classes see the same Entity type, which
		// the cast below needs.
		PathClassLoader loader = new PathClassLoader(path, Entity.class.getClassLoader());
		
		mId = 1;
		mLevelDifficulty = level.getDifficulty();
		for (LevelLoader.Level.Object o : level.getObjects()) {
			try {
				// Order per entity: the id and world are set before construct runs, and the shape
				// is attached last, just before the entity is registered.
				if (!o.special && o.klass != null) {
					Class<Entity> entityClass = Entity.class;
					Class<?> objClass = Class.forName(o.klass, true, loader);
					Object obj = objClass.newInstance();
					Entity e = entityClass.cast(obj);
					e.setEntityId(mId++);
					e.setWorld(this);
					e.construct(o.args);
					if (o.shape != null) {
						e.setShape(ShapeFactory.createShape(o.shape));
					}
					
					addObject(e);
				} else if (o.special && o.klass.endsWith(START_POINT)) {
					try {
						float x = ArgsParser.parseFloat(o, "x");
						float y = ArgsParser.parseFloat(o, "y");
						
						mStartPoints.add(new PointF(x, y));
					} catch (ArgsParser.ParseException e) {
						e.printStackTrace();
					}
				}
			} catch (ClassNotFoundException e) {
				Log.e("Failed to load, " + o.klass);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void clear() {
		// Resets the lists and drops both tank references, so the local tank accessors return null
		// until a new tank is added; the removal bin is left as it is.
		mStartPoints.clear();
		mEntities.clear();
		mInteractables.clear();
		mPausableRenderable.clear();
		mAnimations.clear();
		mRenderer.removeAllObjects();
		mRemoteTank = null;
		mLocalTank = null;
	}

	/**
	 * Puts only the VisualDebug entities present at this moment, plus the quad tree and the given
	 * checker, onto a fresh surface that the renderer draws like any other object.
	 */
	public void addDebuggableObjects(CollisionChecker checker) {
		mDebugSurface = new VisualDebuggerSurface();
		for (Entity e : mEntities) {
			if (e instanceof VisualDebug) {
				mDebugSurface.add((VisualDebug) e);
			}
		}
		mDebugSurface.add(mQuad);
		mDebugSurface.add(checker);
		mRenderer.addObject(mDebugSurface);
		mDebugObjectsAdded = true;
	}

	/**
	 * Must follow addDebuggableObjects, since it uses the surface that call made. The surface
	 * leaves the renderer only when the bin is emptied.
	 */
	public void removeDebuggableObjects() {
		mDebugObjectsAdded = false;
		mDebugSurface.removeAll();
		mToRemove.add(mDebugSurface);
		mDebugSurface = null;
	}
	
	public VisualDebuggerSurface getDebugSurface() {
		return mDebugSurface;
	}
	
	public boolean isDebugging() {
		return mDebugObjectsAdded;
	}

	public QuadTree getDynamicQuadTree() {
		return mQuad;
	}
	
	public Set<Entity> findCandidates(Entity r) {
		return mQuad.findCandidates(r);
	}
	
	public Set<Entity> findCandidates(Shape s) {
		return mQuad.findCandidates(s);
	}

	public List<Entity> getWorldEntites() {
		return mEntities;
	}
	
	/**
	 * Broad phase from the quad tree, then an exact check against each candidate's shape. Tanks
	 * and shapeless entities are skipped, and the first hit ends the search.
	 */
	public boolean doesShapeCollide(Shape s) {
		Set<Entity> list = findCandidates(s);
		
		boolean collided = false;
				
		for (Entity e : list) {
			if (e instanceof Tank) { //Entity checks
				//Ignore
			} else if (e.getShape() != null) {
				ResponseObject resp = CollisionChecker.hasCollided(s, e.getShape());
				
				if (resp != null) {
					collided = true;
					break;
				}
			}
		}
		
		return collided;
	}

	public List<PointF> getStartPoints() {
		return mStartPoints;
	}

	public void localTankHitByProjectile() {
		mEffects.tankHitVib();
	}
	
	public void tankFiredProjectile() {
		mEffects.tankFireProjectile();
	}

	public void registerPausableRenderable(Renderable r, boolean addToWorld) {
		mPausableRenderable.add(r);
		if (addToWorld) {
			addObject(r);
		}
	}
	
	public void unregisterPausableRenderable(Renderable r, boolean removeFromWorld) {
		mPausableRenderable.remove(r);
		if (removeFromWorld) {
			// Removing here also notifies the peer in multiplayer when the object is an entity.
			removeObject(r, true);
		}
	}
	
	public List<Renderable> getPausableRenderables() {
		return mPausableRenderable;
	}

	public PathFollower getLocalTankPath() {
		// Each local tank accessor returns null (or false) when no local tank is set, as after
		// clear.
		return mLocalTank != null ? mLocalTank.getPathFollower() : null;
	}
	
	public PTPoint getLocalTankPosition() {
		return mLocalTank != null ? mLocalTank.getPosition() : null;
	}

	public boolean localTankFired() {
		return mLocalTank != null ? mLocalTank.hasFired() : false;
	}

	public int getLevelDifficulty() {
		return mLevelDifficulty;
	}

	public void addAnimation(Animation anim) {
		mAnimations.add(anim);
		addObject(anim);
	}
	
	public void removeAnimation(Animation anim) {
		mAnimations.remove(anim);
		// The animation leaves the list at once but leaves the renderer only when the bin is
		// emptied.
		removeObject(anim);
	}

	public List<Animation> getAnimations() {
		return mAnimations;
	}

	public PTSettings getSettings() {
		return mSettings;
	}
}
