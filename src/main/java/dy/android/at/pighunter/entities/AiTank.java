/*
 * process runs two timers. Every mReaction ms, think re-aims with a random error, decides whether
 * to shoot and, when the follower has no path, plans one. The shot waits until the turret, turned
 * by Tank.process, reports that it is on target and the cool-down has passed. Free paths and lines
 * of fire are tested by laying the reused rectangle mLine along them and asking the world for a
 * collision. When Tank.drive stops the tank on an obstacle, hasCollided queues a short reverse
 * move.
 */
package dy.android.at.pighunter.entities;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.PTPoint;

import java.util.ArrayList;
import java.util.Random;

/**
 * The single-player opponent. Every reaction time it aims at the player's tank, fires when its
 * line of fire is clear and, when it stands still, plans a new straight path to a free spot.
 * The level's difficulty sets its reaction, rate of fire and how far its aim strays.
 */
public class AiTank extends Tank {

	public static final int DIFFICULTY_PRACTICE = 255;
	public static final int DIFFICULTY_EASY = 256;
	public static final int DIFFICULTY_MEDIUM = 257;
	public static final int DIFFICULTY_HARD = 666;

	// how far a planned path leads at most
	private static final float PATH_LENGTH = 250f;
	// tries to find a free spot to drive to
	private static final int PLAN_TRIES = 8;
	// margin kept to the map's edges
	private static final float MARGIN = 40f;

	private Random mRand = new Random();
	// ms between two looks at the player
	private long mReaction;
	// ms between two shots
	private long mFireInterval;
	// degrees the aim strays at most
	private float mAimError;
	// the practice opponent fires only after the player has
	private boolean mWaitsForPlayer;

	private long mThinkTime;
	private long mFireTime;
	private boolean mWantsToFire;
	private boolean mBackingOut;
	private Rectangle mLine = new Rectangle();

	public AiTank(World world, float x, float y, float angle, int difficulty) {
		super(world, x, y, angle);
		mBodyResource1 = R.drawable.tank_red_body_1;
		mBodyResource2 = R.drawable.tank_red_body_2;
		mTurretResource = R.drawable.tank_red_pipe;
		mTurretFireResource = R.drawable.tank_red_pipe_fire;
		mIsLocalTank = false;
		mBulletsLeft = LocalConfig.numberOfBullets;
		// numbers its shots apart from the player's (odd where the world is not master)
		mProjectileIdIncrementer = world.isMaster() ? 1 : 0;

		// The level's difficulty picks the case; any value other than the three named here plays
		// as practice.
		switch (difficulty) {
		case DIFFICULTY_HARD:
			mReaction = 300;
			mFireInterval = 900;
			mAimError = 2;
			break;
		case DIFFICULTY_MEDIUM:
			mReaction = 600;
			mFireInterval = 1500;
			mAimError = 6;
			break;
		case DIFFICULTY_EASY:
			mReaction = 1000;
			mFireInterval = 2500;
			mAimError = 12;
			break;
		default:
			mReaction = 1500;
			mFireInterval = 4000;
			mAimError = 20;
			mWaitsForPlayer = true;
			break;
		}
		// Starts full, so the first look at the player may already lead to a shot.
		mFireTime = mFireInterval;
	}

	@Override
	public void process(long dt) {
		super.process(dt);
		if (mShape == null || mLife <= 0) {
			return;
		}
		// Both timers count ms of game time from process's dt.
		mThinkTime += dt;
		mFireTime += dt;
		if (mThinkTime >= mReaction) {
			mThinkTime = 0;
			think();
		}
		// fires once the turret has turned to the aim
		if (mWantsToFire && mTurretEnabled && readyToShoot()
				&& System.nanoTime() > mEnableTurrentTime) {
			// Cleared before firing, so one decision gives one shot; the next think decides again.
			mWantsToFire = false;
			fire();
		}
	}

	private void think() {
		PTPoint target = mWorld.getLocalTankPosition();
		if (target == null) {
			return;
		}
		// aims at the player, off by up to the aim error
		float dx = target.x - mX;
		float dy = target.y - mY;
		// Uniform within ±mAimError degrees; on hard, up to 2 degrees, about 3.5 units off at 100
		// units range.
		double error = Math.toRadians((mRand.nextFloat() * 2 - 1) * mAimError);
		float cos = (float) Math.cos(error), sin = (float) Math.sin(error);
		// Rotates the vector to the player about the tank by the error, so the aim point keeps the
		// player's distance.
		mAimX = mX + dx * cos - dy * sin;
		mAimY = mY + dx * sin + dy * cos;

		// A practice opponent also waits until the world says the player has fired.
		mWantsToFire = mFireTime >= mFireInterval
				&& (!mWaitsForPlayer || mWorld.localTankFired())
				&& isLineClear(mX, mY, target.x, target.y);

		// Only an idle tank plans, so a path or a backing-out move already running is not replaced
		// here.
		if (!mFollower.isEnabled()) {
			planPath(target);
		}
	}

	/**
	 * Drives straight to a free spot within reach, preferring one from which the player can be
	 * shot.
	 */
	private void planPath(PTPoint target) {
		PTPoint chosen = null;
		for (int i = 0; i < PLAN_TRIES; i++) {
			double angle = mRand.nextDouble() * 2 * Math.PI;
			// Length 75 to 250 units, 0.3 to 1.0 of PATH_LENGTH.
			float length = PATH_LENGTH * (0.3f + 0.7f * mRand.nextFloat());
			float x = mX + (float) (length * Math.cos(angle));
			float y = mY + (float) (length * Math.sin(angle));
			// Spots outside x 40..814 and y 40..440 are skipped.
			if (x < MARGIN || x > 854 - MARGIN || y < MARGIN || y > 480 - MARGIN) {
				continue;
			}
			if (!isPathClear(x, y)) {
				continue;
			}
			// Each clear spot replaces the last, and one with a clear line of fire ends the
			// search; after 8 tries the last clear spot is used, or none.
			chosen = new PTPoint(x, y);
			if (isLineClear(x, y, target.x, target.y)) {
				break;
			}
		}
		// Cleared even when no spot was found, so the next collision backs out again.
		mBackingOut = false;
		if (chosen != null) {
			ArrayList<PTPoint> path = new ArrayList<PTPoint>();
			path.add(chosen);
			mFollower.setPath(path, false);
		}
	}

	/**
	 * The band the tank's body sweeps driving from here to (x, y), half a body further, is free.
	 */
	private boolean isPathClear(float x, float y) {
		Rectangle body = (Rectangle) mShape;
		// Example: a 30 by 40 body gives a band 34 wide that runs 20 units past the spot.
		return isBandClear(mX, mY, x, y, (int) body.mW + 4, (int) (body.mH / 2));
	}

	/**
	 * A shot from (x1, y1) would reach (x2, y2) without touching anything but tanks.
	 */
	private boolean isLineClear(float x1, float y1, float x2, float y2) {
		return isBandClear(x1, y1, x2, y2, 16, 0);
	}

	private boolean isBandClear(float x1, float y1, float x2, float y2, int width, int extra) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Less than one unit apart counts as clear, which also keeps the length out of a division
		// by near zero.
		if (length < 1) {
			return true;
		}
		// the band starts outside the tank's own body
		float start = Math.min(mRadius, length);
		float end = length + extra;
		// Example: length 100, mRadius 20, extra 0: the band runs 20..100 and is centred at 60
		// along the way, 81 long.
		float mid = (start + end) / 2f;
		mLine.setWidth(width);
		mLine.setHeight((int) (end - start) + 1);
		// Turned to the direction of travel, so the rectangle's height lies along the way.
		mLine.updatePosition(x1 + dx / length * mid, y1 + dy / length * mid, angleTo(dx, dy));
		return !mWorld.doesShapeCollide(mLine);
	}

	private void fire() {
		float vx = -(float) Math.sin(Math.PI * mTurretAngle / 180);
		float vy = (float) Math.cos(Math.PI * mTurretAngle / 180);
		// The shot starts mRadius + 10 along the turret, outside the tank's own body circle.
		float x = mX + (mRadius + 10) * vx;
		float y = mY + (mRadius + 10) * vy;
		// On a master world the ids run 3, 5, 7..., while a Tank left at 0 and stepped the same
		// way gets 2, 4, 6..., so the two never clash.
		mProjectileIdIncrementer += 2;
		Projectile p;
		// Held power shots are used first.
		if (mNbrOfPowerProjectileLeft > 0) {
			mNbrOfPowerProjectileLeft--;
			p = new PowerProjectile(x, y, mTurretAngle, mWorld, mProjectileIdIncrementer, this);
		} else {
			p = new Projectile(x, y, mTurretAngle, mWorld, mProjectileIdIncrementer, this);
		}
		mWorld.addObject(p);
		mBulletsLeft--;
		mFireTime = 0;
		// Blocks any shot for PROJECTILE_FIRE_DELAY ns; mFireTime restarts the slower
		// per-difficulty interval.
		mEnableTurrentTime = System.nanoTime() + PROJECTILE_FIRE_DELAY;
		mTurretFired = true;
		mWorld.tankFiredProjectile();
	}

	/**
	 * Backs away from what it drove onto, then plans anew. Stuck while backing out, it waits for
	 * its next plan.
	 */
	@Override
	public void hasCollided() {
		// One flash, against the three of a hit.
		mHasCollidedAplha = 1f;
		mHasCollidedFlashNbr = 1;
		// mBackingOut stays set until planPath runs again, so a second bump while backing out only
		// flashes.
		if (mBackingOut) {
			return;
		}
		mBackingOut = true;
		// away from the obstacle: backwards after driving forwards, forwards after backing
		float away = mReverse ? 30 : -30;
		// Example: mAngle 0, driving forwards: away is -30, giving (mX, mY - 30), 30 units behind;
		// Tank.drive finds this start point behind and reverses onto it.
		float x = mX - (float) (away * Math.sin(Math.PI * mAngle / 180));
		float y = mY + (float) (away * Math.cos(Math.PI * mAngle / 180));
		// Tank.drive has already called stopTank, which emptied and disabled the follower, so this
		// node is the whole path.
		mFollower.addPoint(new PTPoint(x, y, true));
		mFollower.setEnabled(true);
	}
}
