/*
 * A map object that stays hidden behind a breakable box (an ExplodingBall) until projectiles
 * destroy the box, then offers a pickup that either adds a life or adds power projectiles.
 * construct reads the type and box angle from the map arguments and registers the object with the
 * world. init must run after construct: it picks the texture and pickup shape by type, builds the
 * ball with matching box textures, and may add a looping scale animation. While the box stands,
 * render draws the ball and projectile hits go to it. Afterwards the collision shape becomes the
 * pickup shape and hitByTank can hand the bonus to a tank, which removes the power-up.
 */
package dy.android.at.pighunter.entities;

import android.view.animation.CycleInterpolator;
import android.view.animation.OvershootInterpolator;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Circle;
import dy.android.at.pighunter.collision.Rectangle;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.model.AlphaItemAnimation;
import dy.android.at.pighunter.model.ItemAnimation;
import dy.android.at.pighunter.model.ItemAnimationSet;
import dy.android.at.pighunter.model.ScaledItemAnimation;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class PowerUp extends MapObject {

	public final static int TYPE_LIFE = 1;
	public final static int TYPE_PROJECTILE = 2;

	private ItemAnimationSet mAnimation;
	private ExplodingBall mBall;
	private Shape mPowerShape;
	private int mBoxAngle = 0;
	private boolean mIsAvailable = false;
	private int mType = TYPE_LIFE;

	@Override
	public void construct(Map<String, String> args) {
		super.construct(args);
		// Any type string other than "life" or "projectile" leaves mType at its TYPE_LIFE default.
		if (args.containsKey("type")) {
			String type = args.get("type");
			if (type.equals("life")) {
				mType = TYPE_LIFE;
			} else if (type.equals("projectile")) {
				mType = TYPE_PROJECTILE;
			}
		}
		if (args.containsKey("boxangle")) {
			// A non-integer value makes parseInt throw NumberFormatException.
			mBoxAngle = Integer.parseInt(args.get("boxangle"));
		}

		mWorld.registerPausableRenderable(this, false);
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		Map<String, String> args = new HashMap<String, String>();
		Shape shape = null;
		if (mType == TYPE_LIFE) {
			if (LocalConfig.canUsePowerUps) {
				mResId = R.drawable.heart_small;
			} else {
				mResId = R.drawable.heart_small_free;
			}
			shape = new Circle();
			((Circle) shape).setRadius(20);

			args.put("x", String.valueOf(mX));
			args.put("y", String.valueOf(mY));
			args.put("texture", "medic_box_1");
			args.put("dest-texture-count", "1");
			args.put("dest-texture-1", "medic_box_3");

		} else if (mType == TYPE_PROJECTILE) {
			if (LocalConfig.canUsePowerUps) {
				mResId = R.drawable.powerbullet;
			} else {
				mResId = R.drawable.powerbullet_free;
			}
			// Projectile pickups use a rectangle, while life pickups use a circle of radius 20.
			shape = new Rectangle(16, 32, 317);

			args.put("x", String.valueOf(mX));
			args.put("y", String.valueOf(mY));
			args.put("texture", "ammo_box_1");
			args.put("dest-texture-count", "1");
			args.put("dest-texture-1", "ammo_box_3");
		}
		mPowerShape = shape;

		super.init(gl, width, height, realWidth, realHeight);

		// Rectangle behind ball
		Rectangle box = new Rectangle();
		box.setHeight(40);
		box.setWidth(40);
		box.setRotation(mBoxAngle);
		// This replaces any mShape left by super.init, so until the box breaks, every collision
		// with this object uses the 40x40 rotated box.
		mShape = box;

		// ball
		mBall = new ExplodingBall();
		mBall.mWorld = mWorld;
		mBall.construct(args);
		// The ball gets the very same Rectangle instance as mShape before its init runs, so both
		// objects collide through one box.
		mBall.mShape = box;
		mBall.init(gl, width, height, realWidth, realHeight);

		// animation
		if (mType == TYPE_LIFE && LocalConfig.canUsePowerUps) {
			ItemAnimation mScaleAnimation = new ScaledItemAnimation(mItem, mX,
					mY);
			mScaleAnimation.setInterpolator(new CycleInterpolator(1f));
			mAnimation = new ItemAnimationSet(mItem, mX, mY);
			mAnimation.add(mScaleAnimation, 1f, 1.1f, 1000);
			mAnimation.init();
			mAnimation.loop(true);
		} else if (mType == TYPE_PROJECTILE && LocalConfig.canUsePowerUps) {
			ItemAnimation mScaleAnimation = new ScaledItemAnimation(mItem, mX,
					mY);
			mScaleAnimation.setInterpolator(new OvershootInterpolator(1.1f));
			mAnimation = new ItemAnimationSet(mItem, mX, mY);
			mAnimation.add(mScaleAnimation, 1f, 1.1f, 1000);
			mAnimation.init();
			mAnimation.loop(true);
		}
	}

	@Override
	public void render(GL10 gl) {
		// The box is drawn while it is intact, then the looping animation if one exists, else the
		// plain item.
		if (!mBall.isDestroyed()) {
			mBall.render(gl);
		}
		else if(mAnimation != null) {
			mAnimation.render(gl);
		}
		else {
			super.render(gl);
		}
	}

	@Override
	public void process(long dt) {
		if(mAnimation != null) {
			mAnimation.process(dt);
		}
		super.process(dt);
	}

	/**
	 * Returns true when the intact box absorbed the projectile and false once the box is already
	 * destroyed. On false, Projectile.process pushes its hit count past the maximum so the shot
	 * ends at this pickup.
	 */
	public boolean hitByProjectile(Projectile p) {
		boolean containedProjectile = true;
		if (!mBall.isDestroyed()) {
			mBall.hitByProjectile(p);
			if (mBall.isDestroyed()) {
				// The pickup shape is positioned at the power-up's coordinates and then swapped in
				// as mShape, so tanks now collide with it and isAvailable turns true.
				mPowerShape.setPosition(mX, mY);
				mShape = mPowerShape;
				mIsAvailable = true;
			}
		} else {
			containedProjectile = false;
		}

		return containedProjectile;
	}

	/**
	 * Returns false only when the tank accepted the bonus. It returns true while the box stands,
	 * when the tank can't use power-ups, or when addLife or addPowerProjectiles returns false.
	 */
	public boolean hitByTank(Tank t) {
		boolean containedTank = true;
		if (t.canUsePowerUps()) {
			boolean used = false;
			if (mBall.isDestroyed()) {
				if (mType == TYPE_LIFE) {
					used = t.addLife();
				} else if (mType == TYPE_PROJECTILE) {
					used = t.addPowerProjectiles();
				}
			}

			if (used) {
				// After unregistering, a 250 ms farewell animation plays that scales the item from
				// 1 to 6 while fading its alpha from 1 to 0.
				mWorld.unregisterPausableRenderable(this, true);

				ScaledItemAnimation scale = new ScaledItemAnimation(mWorld,
						mItem, mX, mY);
				AlphaItemAnimation alpha = new AlphaItemAnimation(mWorld, mItem, mX, mY);
				ItemAnimationSet set = new ItemAnimationSet(mWorld, mItem, mX, mY);
				set.add(scale, 1.0f, 6.0f, 250);
				set.add(alpha, 1.0f, 0.0f, 250);
				set.start();

				containedTank = false;
			}
		}

		return containedTank;
	}

	public boolean isAvailable() {
		return mIsAvailable;
	}

	public int getType() {
		return mType;
	}
}
