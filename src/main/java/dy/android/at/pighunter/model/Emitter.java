/*
 * Shared state and particle creation for the emitters. makeParticle rolls position, direction,
 * speed, rotation, life and colour from the configured bounds, and reuses a particle object when
 * one is passed in. Apart from world registration, start, startInternal, stopEmitting and stop
 * change only the flags mEmitting and mMakeNew, which subclasses read to decide whether dead
 * particles are renewed.
 */
package dy.android.at.pighunter.model;

import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.game.World;

import java.util.Random;

/**
 * Base of the particle emitters. A subclass lays out its particles in initiate; start() puts the
 * emitter in the world as a pausable renderable, and stop() takes it out again, which the
 * subclasses call when their last particle has died.
 */
public abstract class Emitter implements Renderable {

	/**
	 * One particle: position, velocity per second, colour, rotation in degrees and the time it
	 * has left to live in milliseconds.
	 */
	public static class Particle {
		/**
		 * makeParticle always sets z and vz to zero on a new particle.
		 */
		public float x, y, z, vx, vy, vz, r, g, b, a, angle;
		public int TTL;
	}

	/**
	 * The area in which new particles are placed.
	 */
	public interface EmitterShape {
		void newInitialPosition(Random rand, Particle p);

		void setPosition(float x, float y);
	}

	public static class ParticleColor {
		public float r, g, b;

		public ParticleColor(float r, float g, float b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	protected World mWorld;
	protected Particle[] mParticles;
	protected Random mRand = new Random();
	/**
	 * Only stored here; the base class never reads it.
	 */
	protected int mCount;
	protected float mX, mY;

	/**
	 * mEmitting is true while the emitter runs; mMakeNew while dead particles are made anew.
	 */
	protected boolean mEmitting, mMakeNew;

	/**
	 * The alpha every new particle starts with.
	 */
	protected float mAlpha = 1f;

	/**
	 * Speed in units per second, life in milliseconds and grey level, each picked between its
	 * lower and upper bound.
	 */
	protected int mSPEED_LOWER = 10, mSPEED_UPPER = 30;
	protected int mTTL_LOWER = 500, mTTL_UPPER = 1000;
	protected float mCOLOR_LOWER = 1, mCOLOR_UPPER = 1;

	/**
	 * A fixed colour; a negative part takes the grey level picked between the colour bounds.
	 */
	private float mRed = -1, mGreen = -1, mBlue = -1;

	/**
	 * When set, each particle takes one of these colours at random.
	 */
	private ParticleColor[] mColors;

	/**
	 * While this is null, every new particle starts at mX, mY.
	 */
	private EmitterShape mEmitterShape;

	public Emitter(World world) {
		mWorld = world;
	}

	/**
	 * Sets the position and the particle count; subclasses then lay out mParticles.
	 */
	public void initiate(float x, float y, int count) {
		mX = x;
		mY = y;
		mCount = count;
	}

	/**
	 * Makes a new particle, or makes p anew when it is not null.
	 */
	protected Particle makeParticle(Particle p) {
		if (p == null) {
			p = new Particle();
		}
		p.z = 0;
		if (mEmitterShape != null) {
			// The shape places the particle, and mX and mY are then not used.
			mEmitterShape.newInitialPosition(mRand, p);
		} else {
			p.x = mX;
			p.y = mY;
		}
		// A random direction; angle 0 moves along +y, 90 toward -x.
		double dir = Math.toRadians(mRand.nextFloat() * 360);
		// Speed is uniform between the bounds; with the defaults 10 and 30, a roll of 0.5 gives 20
		// units per second.
		float speed = mSPEED_LOWER + mRand.nextFloat()
				* (mSPEED_UPPER - mSPEED_LOWER);
		p.vx = (float) -Math.sin(dir) * speed;
		p.vy = (float) Math.cos(dir) * speed;
		p.vz = 0;
		p.angle = mRand.nextFloat() * 360;
		// With the defaults 500 and 1000, a roll of 0.25 gives 500 + 125 = 625 ms; the cast
		// truncates toward zero.
		p.TTL = mTTL_LOWER + (int) (mRand.nextFloat() * (mTTL_UPPER - mTTL_LOWER));
		// A colour list overrides both the fixed colour and the grey bounds.
		if (mColors != null) {
			ParticleColor c = mColors[mRand.nextInt(mColors.length)];
			p.r = c.r;
			p.g = c.g;
			p.b = c.b;
		} else {
			float grey = mCOLOR_LOWER + mRand.nextFloat()
					* (mCOLOR_UPPER - mCOLOR_LOWER);
			// Each negative channel takes the same grey, so setColor(1, -1, -1) with a grey of 0.6
			// gives 1, 0.6, 0.6.
			p.r = mRed < 0 ? grey : mRed;
			p.g = mGreen < 0 ? grey : mGreen;
			p.b = mBlue < 0 ? grey : mBlue;
		}
		p.a = mAlpha;
		return p;
	}

	/**
	 * Puts the emitter in the world, keeping the particles laid out in initiate.
	 */
	public void start() {
		startInternal();
		// The true flag passed here matches the one stop passes when unregistering.
		mWorld.registerPausableRenderable(this, true);
	}

	/**
	 * Starts emitting without entering the world, for emitters that another one drives.
	 */
	public void startInternal() {
		mEmitting = true;
		mMakeNew = true;
	}

	/**
	 * Dead particles are no longer made anew; the emitter stops when the last one dies.
	 */
	public void stopEmitting() {
		mMakeNew = false;
	}

	/**
	 * Stops the emitter and takes it out of the world.
	 */
	public void stop() {
		mEmitting = false;
		mWorld.unregisterPausableRenderable(this, true);
	}

	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
		// The shape moves with the emitter, so new particles appear at the new place; particles
		// already alive stay where they are.
		if (mEmitterShape != null) {
			mEmitterShape.setPosition(x, y);
		}
	}

	public void setEmitterShape(EmitterShape shape) {
		mEmitterShape = shape;
	}

	public void setSpeed(int lower, int upper) {
		// There is no check that lower is at most upper; a reversed pair still yields values
		// between the two.
		mSPEED_LOWER = lower;
		mSPEED_UPPER = upper;
	}

	public void setTTL(int lower, int upper) {
		// The same rule holds for life: reversed bounds still give a value between them.
		mTTL_LOWER = lower;
		mTTL_UPPER = upper;
	}

	/**
	 * Grey level bounds, used for the parts of the colour that are not fixed.
	 */
	public void setColor(float lower, float upper) {
		mCOLOR_LOWER = lower;
		mCOLOR_UPPER = upper;
	}

	public void setColor(float red, float green, float blue) {
		// A negative channel follows the grey level picked from the colour bounds.
		mRed = red;
		mGreen = green;
		mBlue = blue;
	}

	public void setColors(ParticleColor[] colors) {
		mColors = colors;
	}

	@Override
	public int getRank() {
		return 7;
	}

	@Override
	public float getX() {
		return mX;
	}

	@Override
	public float getY() {
		return mY;
	}

	@Override
	public Shape getShape() {
		return null;
	}

	@Override
	public RectF getBounds() {
		return null;
	}

	@Override
	public void destroy() {
	}
}
