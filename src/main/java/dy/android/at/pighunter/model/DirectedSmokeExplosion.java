/*
 * Narrows the emitter's random directions to a cone. After the base layout, initiate gives every
 * particle a new velocity within the dispersal angle of the given axis. explode starts the emitter
 * and at once stops making new particles, so a single burst plays out.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.game.World;

/**
 * A puff of grey smoke blown out in a cone around an axis angle, as from a gun's muzzle.
 */
public class DirectedSmokeExplosion extends TexturedEmitter {

	private float mDispAngle = 35.0f;

	public DirectedSmokeExplosion(World world) {
		super(world);
		mTTL_LOWER = 300;
		mTTL_UPPER = 700;
		mCOLOR_LOWER = 0.5f;
		mCOLOR_UPPER = 0.8f;
	}

	public void initiate(float x, float y, float angle, int count) {
		super.initiate(x, y, count);
		for (Particle p : mParticles) {
			// Up to mDispAngle to either side of the axis; angle 0 moves along +y, 90 toward -x.
			double a = Math.toRadians(angle + (mRand.nextFloat() * 2 - 1) * mDispAngle);
			// With the default 35 degrees and an axis of 90, directions fall between 55 and 125
			// degrees.
			float speed = mSPEED_LOWER + mRand.nextFloat()
					* (mSPEED_UPPER - mSPEED_LOWER);
			p.vx = (float) -Math.sin(a) * speed;
			p.vy = (float) Math.cos(a) * speed;
		}
	}

	/**
	 * Set the largest deviation in degrees, to either side of the axis angle, at which particles
	 * are emitted.
	 */
	public void setDispersalAngle(float angle) {
		mDispAngle = angle;
	}

	public void explode() {
		mEmitting = true;
		start();
		stopEmitting();
	}
}
