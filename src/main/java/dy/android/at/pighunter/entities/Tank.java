/*
 * Each frame, process moves the shape to the tank's pose, fades the hit flash and fire texture,
 * and turns the turret toward mAimX, mAimY. While the follower has a node it also drives; each
 * trial pose is checked against the world before it is kept. Hits arrive from a projectile here
 * (isHit) or from the other phone (registerRemoteHit); both use one set of projectile ids, so a
 * hit counts once. takeHit then flashes the body and lowers the life; for the local tank the new
 * life goes to the other phone. Subclasses set the texture ids before init and may override
 * hasCollided.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.collision.CollisionChecker;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.config.GameConfig;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.model.PathFollower;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.TankFire;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.HitPacket;
import dy.android.at.pighunter.network.protocol.LifeUpdatePacket;
import dy.android.at.pighunter.util.GamePacketPool;
import dy.android.at.pighunter.util.PTPoint;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import java.util.HashSet;

import javax.microedition.khronos.opengles.GL10;

/**
 * Base of every tank: a body and a turret texture, a rectangle shape the size of the body, a
 * body that drives along its {@link PathFollower} and a turret that turns to its aim. Angles are
 * in degrees, 0 pointing to +y and 90 to -x.
 */
public class Tank extends Entity implements Renderable {

	/**
	 * Cool-down between two shots, in nanoseconds.
	 */
	protected static final long PROJECTILE_FIRE_DELAY = 400000000L;

	// units per second
	private static final float SPEED = 70f;
	// degrees per second
	private static final float TURN_SPEED = 180f;
	/**
	 * Turret turn rate in degrees per second, faster than the body's 180.
	 */
	private static final float TURRET_SPEED = 450f;
	// a node closer than this is reached
	private static final float NODE_REACHED = 4f;
	// the body turns on the spot while the next node lies further off its heading than this
	private static final float DRIVE_ANGLE = 45f;
	// the turret may fire once it points this close to its aim
	private static final float AIM_TOLERANCE = 1f;
	// the track texture changes every this many units driven
	private static final float TRACK_STEP = 6f;
	// the fire texture of the turret shows this long after a shot, in ms
	private static final long TURRET_FIRE_TIME = 150;
	// one flash of the body fades in this many ms
	private static final float FLASH_TIME = 200f;

	private static final int DAMAGE = 1;
	private static final int POWER_DAMAGE = 2;
	// a life power-up gives one heart, two lives
	private static final int LIFE_BONUS = 2;
	private static final int POWER_PROJECTILES = 3;

	/**
	 * Set by subclasses before init, which loads these drawables.
	 */
	protected int mBodyResource1, mBodyResource2, mTurretResource, mTurretFireResource;
	protected Texture mBody1, mBody2, mTurret, mTurretFire;
	/**
	 * Body tint multipliers; render scales g and b down during a flash.
	 */
	protected float r = 1f, g = 1f, b = 1f;

	protected float mAngle;
	protected float mTurretAngle;
	/**
	 * Half the body's diagonal, set in init; zero before it.
	 */
	protected float mRadius;
	/**
	 * The point the turret turns toward.
	 */
	protected float mAimX, mAimY;
	/**
	 * True while driving backwards onto a start point; subclasses read it in hasCollided.
	 */
	protected boolean mReverse;

	protected int mLife;
	protected int mBulletsLeft;
	protected int mNbrOfPowerProjectileLeft;
	protected int mProjectileIdIncrementer;
	protected boolean mIsLocalTank;

	/**
	 * True when the turret reached its aim in the last process; false while dead.
	 */
	protected boolean mTurretEnabled;
	protected boolean mTurretFired;
	/**
	 * System.nanoTime value before which no new shot is allowed.
	 */
	protected long mEnableTurrentTime;

	/**
	 * Flashes left, and the current flash's alpha fading from 1 to 0.
	 */
	protected int mHasCollidedFlashNbr;
	protected float mHasCollidedAplha;

	protected PathFollower mFollower;
	protected GamePacketPool mPool;

	/**
	 * The cap for addLife, from LocalConfig or setConfig.
	 */
	private int mMaxLife;
	private boolean mCanUsePowerUps;
	private RenderItem mBodyItem, mTurretItem;
	/**
	 * Distance driven since the body texture last switched.
	 */
	private float mTrack;
	private boolean mSecondBody;
	private long mTurretFiredTime;
	// ids of the projectiles that hit this tank, so a hit seen here and reported by the other
	// phone counts once
	private HashSet<Integer> mHitIds = new HashSet<Integer>();

	public Tank(World world, float x, float y, float angle) {
		super("tank");
		mWorld = world;
		mX = x;
		mY = y;
		mAngle = angle;
		mTurretAngle = angle;
		// aims straight ahead until told otherwise
		mAimX = x - (float) (100 * Math.sin(Math.PI * angle / 180));
		mAimY = y + (float) (100 * Math.cos(Math.PI * angle / 180));
		mFollower = new PathFollower();
		mPool = GamePacketPool.getInstance();
		// setConfig may replace both later.
		mLife = mMaxLife = LocalConfig.numberOfLifes;
		mCanUsePowerUps = LocalConfig.canUsePowerUps;
		// The two phones number their shots apart (even and odd), so a projectile id names one
		// shot on both.
		mProjectileIdIncrementer = world.isMaster() ? 0 : 1;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
		// Textures and shape exist only after init, so until then process and render do nothing.
		mBody1 = TextureUtil.loadBitmap(gl, mBodyResource1);
		mBody2 = TextureUtil.loadBitmap(gl, mBodyResource2);
		mTurret = TextureUtil.loadBitmap(gl, mTurretResource);
		mTurretFire = TextureUtil.loadBitmap(gl, mTurretFireResource);
		mBodyItem = new RenderItem(mBody1);
		mBodyItem.init(gl, width, height);
		mTurretItem = new RenderItem(mTurret);
		mTurretItem.init(gl, width, height);

		// The collision rectangle takes the first body texture's size and is marked as a tank's;
		// mRadius below is 25 for a 30 by 40 body.
		Rectangle shape = new Rectangle(mBody1.width, mBody1.height, 0);
		shape.setIsTankShape(true);
		shape.updatePosition(mX, mY, mAngle);
		mShape = shape;
		// half the diagonal: the circle round the body
		mRadius = (float) Math.sqrt(mBody1.width * mBody1.width + mBody1.height * mBody1.height) / 2f;
	}

	@Override
	public void render(GL10 gl) {
		if (mBodyItem == null) {
			return;
		}
		// A flash tints the body red and fades.
		float flash = mHasCollidedFlashNbr > 0 ? mHasCollidedAplha : 0f;
		// mSecondBody, switched by drive, swaps the two body frames as the tank moves.
		mBodyItem.setTexture(mSecondBody ? mBody2 : mBody1);
		// At full flash g and b drop to 0, so a 1, 1, 1 tint turns pure red.
		mBodyItem.setColor(r, g * (1f - flash), b * (1f - flash), 1f);
		mBodyItem.render(gl, mX, mY, mAngle);
		mTurretItem.setTexture(mTurretFired ? mTurretFire : mTurret);
		mTurretItem.render(gl, mX, mY, mTurretAngle);
	}

	@Override
	public void process(long dt) {
		// A remote tank may be moved by packets before the renderer has given it its shape.
		if (mShape == null) {
			return;
		}
		// The shape stands where mX, mY and mAngle say, also where packets set them (RemoteTank).
		((Rectangle) mShape).updatePosition(mX, mY, mAngle);
		if (mHasCollidedFlashNbr > 0) {
			// Each flash fades over FLASH_TIME ms; when it ends, the next one, if any, starts
			// again at alpha 1, so the three of a hit last about 600 ms.
			mHasCollidedAplha -= dt / FLASH_TIME;
			if (mHasCollidedAplha <= 0) {
				mHasCollidedFlashNbr--;
				mHasCollidedAplha = mHasCollidedFlashNbr > 0 ? 1f : 0f;
			}
		}
		if (mTurretFired) {
			mTurretFiredTime += dt;
			// The fire texture stays up for TURRET_FIRE_TIME ms after a shot.
			if (mTurretFiredTime > TURRET_FIRE_TIME) {
				mTurretFired = false;
				mTurretFiredTime = 0;
			}
		}
		// A dead tank still fades its flash and fire texture, but neither aims nor drives.
		if (mLife <= 0) {
			mTurretEnabled = false;
			return;
		}

		// turret
		float diff = angleDiff(angleTo(mAimX - mX, mAimY - mY), mTurretAngle);
		// Example: dt 20 ms allows 9 degrees; with the aim 30 off, the turret turns 9 and is not
		// yet enabled, since 30 > 9 + 1.
		float maxTurn = TURRET_SPEED * dt / 1000f;
		mTurretAngle = normalize(mTurretAngle + Math.max(-maxTurn, Math.min(maxTurn, diff)));
		// Judged on the turn just made, so true means the turret now points within AIM_TOLERANCE
		// of the aim.
		mTurretEnabled = Math.abs(diff) <= maxTurn + AIM_TOLERANCE;

		// With no next node the tank stands still.
		PTPoint node = mFollower.getNextNode();
		if (node != null) {
			drive(node, dt);
		}
	}

	private void drive(PTPoint node, long dt) {
		float dx = node.x - mX;
		float dy = node.y - mY;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// A node within 4 units counts as reached; the tank heads for the next one only on a later
		// frame.
		if (dist < NODE_REACHED) {
			mFollower.nodeReached();
			return;
		}
		float target = angleTo(dx, dy);
		// A start point (backing out) is driven to straight, backwards when it lies behind.
		mReverse = node.startPoint && Math.abs(angleDiff(target, mAngle)) > 90;
		if (mReverse) {
			target = normalize(target + 180);
		}
		float diff = angleDiff(target, mAngle);
		float maxTurn = TURN_SPEED * dt / 1000f;
		float angle = normalize(mAngle + Math.max(-maxTurn, Math.min(maxTurn, diff)));
		float step = 0;
		// More than 45 degrees off the target, the body only turns on the spot.
		if (Math.abs(diff) < DRIVE_ANGLE) {
			// Never longer than the distance left, so a straight run stops at the node.
			step = Math.min(SPEED * dt / 1000f, dist);
		}
		if (mReverse) {
			step = -step;
		}
		float x = mX - (float) (step * Math.sin(Math.PI * angle / 180));
		float y = mY + (float) (step * Math.cos(Math.PI * angle / 180));

		Rectangle shape = (Rectangle) mShape;
		// The shape tries the new pose before mX, mY and mAngle take it.
		shape.updatePosition(x, y, angle);
		if (isBlocked()) {
			// The shape is restored so it matches the kept pose. stopTank runs before hasCollided
			// so that a subclass can queue a new path the reset would otherwise wipe.
			shape.updatePosition(mX, mY, mAngle);
			stopTank();
			hasCollided();
			return;
		}
		mX = x;
		mY = y;
		mAngle = angle;
		// Backward steps count toward the track too.
		mTrack += Math.abs(step);
		if (mTrack > TRACK_STEP) {
			mTrack = 0;
			mSecondBody = !mSecondBody;
		}
	}

	/**
	 * Map objects and other tanks block the tank at its shape's place. A power-up it drives onto
	 * is offered to it and blocks only while it holds the tank.
	 */
	private boolean isBlocked() {
		for (Entity e : mWorld.findCandidates(this)) {
			// Projectiles and other entities that are neither map objects nor tanks never block
			// driving.
			if (e == this || e.getShape() == null || !(e.isMapObject() || e instanceof Tank)) {
				continue;
			}
			if (CollisionChecker.hasCollided(mShape, e.getShape()) == null) {
				continue;
			}
			// hitByTank is only asked on a real overlap.
			if (e instanceof PowerUp && !((PowerUp) e).hitByTank(this)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Hit by a projectile: takes it out of the world and loses a life, two for a power shot. In a
	 * two-player game the other phone hears of the hit.
	 */
	public void isHit(Projectile p) {
		// The projectile leaves the world even when the hit is not counted.
		p.toBeRemoved();
		mWorld.removeObject(p);
		// HashSet.add returns false for an id already seen, e.g. one the other phone reported
		// first.
		if (mLife <= 0 || !mHitIds.add(p.mId)) {
			return;
		}
		if (mWorld.isMultiPlayer()) {
			HitPacket hp = (HitPacket) mPool.obtainPacket(GamePacket.TYPE_HIT);
			hp.projectileId = p.mId;
			// seen from the other phone
			hp.localTank = !mIsLocalTank;
			hp.powerProjectile = p.mIsPowerProjectile;
			mWorld.sendObject(hp);
		}
		takeHit(p.mIsPowerProjectile);
	}

	/**
	 * The other phone saw a projectile hit this tank.
	 */
	public void registerRemoteHit(HitPacket packet) {
		if (mLife <= 0 || !mHitIds.add(packet.projectileId)) {
			return;
		}
		// Only the first projectile with that id is removed.
		for (Entity e : mWorld.getWorldEntites()) {
			if (e instanceof Projectile && ((Projectile) e).mId == packet.projectileId) {
				((Projectile) e).toBeRemoved();
				mWorld.removeObject((Projectile) e);
				break;
			}
		}
		takeHit(packet.powerProjectile);
	}

	private void takeHit(boolean power) {
		mHasCollidedAplha = 1f;
		// Three flashes; process fades them one after another.
		mHasCollidedFlashNbr = 3;
		if (mIsLocalTank) {
			mWorld.localTankHitByProjectile();
		}
		// Example: life 1 hit by a power shot ends at 0, not -1, through setLife's clamp.
		setLife(mLife - (power ? POWER_DAMAGE : DAMAGE));
		lifeChanged();
	}

	/**
	 * In a two-player game the phone of the local tank tells the other one its life.
	 */
	private void lifeChanged() {
		// Only the owning phone reports, so each tank's life has a single source.
		if (mIsLocalTank && mWorld.isMultiPlayer()) {
			LifeUpdatePacket lp = (LifeUpdatePacket) mPool.obtainPacket(GamePacket.TYPE_LIFE);
			lp.newLife = mLife;
			mWorld.sendObject(lp);
		}
	}

	public void setLife(int life) {
		// Never below 0; there is no upper cap here.
		mLife = Math.max(0, life);
	}

	public int getLife() {
		return mLife;
	}

	/**
	 * Takes the lives and power-up rule of a match; the tank has at least one life after it.
	 */
	public void setConfig(GameConfig config) {
		// Replaces the constructor's LocalConfig values; 0 or fewer lives become 1.
		mLife = mMaxLife = Math.max(1, config.numberOfLifes);
		mCanUsePowerUps = config.canUsePowerUps;
	}

	public boolean canUsePowerUps() {
		return mCanUsePowerUps;
	}

	/**
	 * @return false when the tank's life is already full
	 */
	public boolean addLife() {
		if (mLife >= mMaxLife) {
			return false;
		}
		// Example: life 5 of 6 becomes 6, not 7; the other phone hears the new life.
		mLife = Math.min(mMaxLife, mLife + LIFE_BONUS);
		lifeChanged();
		return true;
	}

	/**
	 * @return false when the tank already holds all the power shots it can
	 */
	public boolean addPowerProjectiles() {
		if (mNbrOfPowerProjectileLeft >= POWER_PROJECTILES) {
			return false;
		}
		// Refills to 3 rather than adding: a tank with 1 left ends with 3.
		mNbrOfPowerProjectileLeft = POWER_PROJECTILES;
		return true;
	}

	public int getShotsLeft() {
		return mBulletsLeft;
	}

	public int getPowerBulletsLeft() {
		return mNbrOfPowerProjectileLeft;
	}

	protected boolean readyToShoot() {
		return mLife > 0 && mBulletsLeft > 0;
	}

	/**
	 * One of this tank's projectiles left the world, so it may fire one more.
	 */
	public void projectileRemovedFromWorld() {
		// The counterpart of the decrement made when a shot is fired.
		mBulletsLeft++;
	}

	public void stopTank() {
		// Clears the path and disables the follower, so process stops driving until a new path is
		// set and enabled.
		mFollower.reset();
		mFollower.setEnabled(false);
	}

	/**
	 * Called when the tank drove onto something and stopped.
	 */
	public void hasCollided() {
	}

	/**
	 * Sets the tank on fire, where it stands.
	 */
	public void startFire() {
		// The fire starts at the tank's position at the time of the call.
		TankFire fire = new TankFire(mWorld);
		fire.setPosition(mX, mY);
		fire.initiate(mX, mY, 10);
		fire.start();
	}

	public PathFollower getPathFollower() {
		return mFollower;
	}

	public PTPoint getPosition() {
		// A new point on each call, so callers may keep or change it.
		return new PTPoint(mX, mY);
	}

	@Override
	public void destroy() {
	}

	@Override
	public int getRank() {
		return 7;
	}

	/**
	 * The angle of the vector (dx, dy), 0 pointing to +y and 90 to -x, in 0..360.
	 */
	protected static float angleTo(float dx, float dy) {
		// Example: (0, 1) gives 0, (-1, 0) gives 90, and (1, 0) gives -90, shifted to 270.
		return normalize((float) Math.toDegrees(Math.atan2(-dx, dy)));
	}

	/**
	 * The turn from one angle to another, in -180..180.
	 */
	protected static float angleDiff(float to, float from) {
		float d = normalize(to - from);
		// Example: to 10 from 350 gives normalize(-340) = 20; to 350 from 10 gives 340, returned
		// as -20.
		return d > 180 ? d - 360 : d;
	}

	protected static float normalize(float angle) {
		// Java's % keeps the sign, so -30 % 360 is -30, which becomes 330; 720 becomes 0.
		angle %= 360;
		return angle < 0 ? angle + 360 : angle;
	}
}
