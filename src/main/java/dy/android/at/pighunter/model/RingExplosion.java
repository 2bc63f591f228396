package dy.android.at.pighunter.model;

import dy.android.at.pighunter.game.World;

/**
 * A minor explosion consisting of a ring of moving sparks.
 */
public class RingExplosion extends TexturedEmitter {

	/**
	 * Create a new {@link RingExplosion} using the default particle texture.
	 * 
	 * @param world the {@link World} where this emitter will live.
	 */
	public RingExplosion(World world) {
		// Does not apply the speed, TTL and colour settings of the two-argument constructor.
		super(world);
	}

	/**
	 * Create a new {@link RingExplosion}, which uses the particle texture
	 * resource resId.
	 * 
	 * @param world the {@link World} where this emitter will live.
	 * @param resId the resource id to use for particles
	 */
	public RingExplosion(World world, int resId) {
		super(world, resId);
		mSPEED_UPPER = 180;
		mSPEED_LOWER = 180;
		mTTL_LOWER = 400;
		mTTL_UPPER = 400;
		// A negative lower colour selects the random orange branch in makeParticle.
		mCOLOR_LOWER = -1;
	}

	@Override
	public void initiate(float x, float y, int count) {
		super.initiate(x, y, count);
		// Particles are spaced evenly around the circle; 8 particles give 45 degrees each. With
		// zero particles the loop never runs.
		float inc = 360f / count;
		for (int i = 0; i < count; i++) {
			mParticles[i] = makeParticle(i * inc, x, y);
		}
	}

	private Particle makeParticle(float angle, float x, float y) {
		Particle p = new Particle();
		p.angle = angle;
		p.x = x;
		p.y = y;
		// The sine is not negated here, so angle 90 moves toward +x.
		float vx = (float) Math.sin(Math.toRadians(angle)), vy = (float) Math
				.cos(Math.toRadians(angle));
		float speed = mSPEED_LOWER + mRand.nextFloat()
				* (mSPEED_UPPER - mSPEED_LOWER);
		p.vx = vx * speed;
		p.vy = vy * speed;
		p.vz = 0;
		if (mCOLOR_LOWER > -1) {
			float color = mCOLOR_LOWER + mRand.nextFloat() * (mCOLOR_UPPER - mCOLOR_LOWER);
			p.r = color;
			p.g = color;
			p.b = color;
		} else {
			p.r = 1;
			p.g = 0.4f + mRand.nextFloat() * 0.2f;
			p.b = 0.1f;
		}
		p.a = 1;
		// With both bounds at 400, every particle lives 400 ms.
		p.TTL = (int) (mTTL_LOWER + mRand.nextFloat()
				* (mTTL_UPPER - mTTL_LOWER));
		return p;
	}

	public void explode() {
		mEmitting = true;
		start();
		stopEmitting();
	}

}
