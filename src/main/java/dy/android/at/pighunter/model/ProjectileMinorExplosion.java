package dy.android.at.pighunter.model;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.game.World;

/**
 * Fires a cone of particles around an axis angle.
 */
public class ProjectileMinorExplosion extends TexturedEmitter {

	private float mAngle;

	/**
	 * A negative red means no colour was set, so random orange is used until setColor is called.
	 */
	private float mRed = -1, mGreen, mBlue;

	private float mDispAngle = 35.0f;

	public ProjectileMinorExplosion(World world) {
		super(world, R.drawable.particle8);
		mSPEED_LOWER = mSPEED_UPPER = 150;
	}

	public void initiate(float x, float y, float angle, int count) {
		super.initiate(x, y, count);
		mAngle = angle;
		mParticles = new Particle[count];
		for (int i = 0; i < count; i++) {
			// The offset is uniform in [0, mDispAngle) with a random sign, so the default spread
			// is up to 35 degrees either side.
			float angle2 = mAngle + ((mRand.nextFloat() * mDispAngle) * (mRand
					.nextBoolean() ? 1 : -1));
			mParticles[i] = makeParticle(angle2, x, y);
		}
	}

	private Particle makeParticle(float angle, float x, float y) {
		Particle p = new Particle();
		p.angle = angle;
		p.x = x;
		p.y = y;
		// Angle 0 moves along +y; the negated sine makes angle 90 move toward -x.
		float vx = (float) -Math.sin(Math.toRadians(angle)), vy = (float) Math
				.cos(Math.toRadians(angle));
		// Both bounds are 150, so every particle moves at 150 per second.
		float speed = mSPEED_LOWER + mRand.nextFloat()
				* (mSPEED_UPPER - mSPEED_LOWER);
		p.vx = vx * speed;
		p.vy = vy * speed;
		p.vz = 0;
		if (mRed >= 0) {
			p.r = mRed;
			p.g = mGreen;
			p.b = mBlue;
		} else {
			p.r = 1;
			p.g = 0.4f + mRand.nextFloat() * 0.2f;
			p.b = 0.1f;
		}
		p.a = 1;
		p.TTL = 300;
		return p;
	}

	@Override
	public void setColor(float red, float green, float blue) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
	}

	public void explode() {
		mEmitting = true;
		start();
		stopEmitting();
	}

	/**
	 * Set the dispersal angle. The angle in degrees is the largest deviation,
	 * to either side of the axis angle given at
	 * {@link #initiate(float, float, float, int)}, at which particles are
	 * emitted.
	 * 
	 * @param angle the dispersal angle for the emitter.
	 */
	public void setDispersalAngle(float angle) {
		mDispAngle = angle;
	}
}
