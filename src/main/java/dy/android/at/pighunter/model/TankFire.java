/*
 * Builds tank fire from four textured emitters for glow, smoke, fire and sparks, which share a
 * position and an emitter shape. initiate sets speed, lifetime and colour for each and seeds them
 * at the last set position. process and render visit the children in the same fixed order, so glow
 * is drawn first and sparks end up on top. start starts every child and registers this composite
 * with the World.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.game.World;

import javax.microedition.khronos.opengles.GL10;

/**
 * Some tank fire.
 */
public class TankFire extends Emitter {

	private TexturedEmitter mGlow, mSparks, mEmitter, mSmoke;

	public TankFire(World world) {
		super(world);
		mGlow = new TexturedEmitter(mWorld, R.drawable.glow);
		mSparks = new TexturedEmitter(mWorld, R.drawable.sparks);
		mEmitter = new TexturedEmitter(mWorld, R.drawable.fire);
		mSmoke = new TexturedEmitter(mWorld);
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		mGlow.init(gl, width, height, realWidth, realHeight);
		mSparks.init(gl, width, height, realWidth, realHeight);
		mEmitter.init(gl, width, height, realWidth, realHeight);
		mSmoke.init(gl, width, height, realWidth, realHeight);
	}

	@Override
	public void initiate(float x, float y, int count) {
		// fire
		mEmitter.setColor(-1, 0.369f, 0.204f);
		mEmitter.setColor(0.7f, 0.9f);
		mEmitter.setSpeed(15, 25);
		mEmitter.setTTL(400, 1600);
		mEmitter.mAlpha = 0.5f;

		// smoke
		mSmoke.setColor(0.3f, 0.6f);
		mSmoke.setSpeed(5, 15);
		mSmoke.setTTL(500, 2000);
		mSmoke.mAlpha = 0.8f;

		// random burst
		mSparks.setColors(new ParticleColor[] { new ParticleColor(1, 0.9f, 0),
				new ParticleColor(0.7f, 0.369f, 0.204f) });
		mSparks.setSpeed(50, 120);
		mSparks.setTTL(200, 900);

		// center ball
		mGlow.setColor(0.7f, 0.369f, 0.204f);
		mGlow.setSpeed(5, 10);
		mGlow.setTTL(1000, 3000);

		// Seeded at mX, mY from setPosition, not at the arguments, so setPosition must come first;
		// counts are fixed at 10, 6, 10 and 10 rather than taken from count.
		mGlow.initiate(mX, mY, 10);
		mSparks.initiate(mX, mY, 6);
		mEmitter.initiate(mX, mY, 10);
		mSmoke.initiate(mX, mY, 10);
	}

	@Override
	public void setEmitterShape(EmitterShape shape) {
		// The same shape instance goes to all four children; the composite keeps none itself.
		mEmitter.setEmitterShape(shape);
		mSparks.setEmitterShape(shape);
		mSmoke.setEmitterShape(shape);
		mGlow.setEmitterShape(shape);
	}

	@Override
	public void process(long dt) {
		mGlow.process(dt);
		mSmoke.process(dt);
		mEmitter.process(dt);
		mSparks.process(dt);
	}

	@Override
	public void render(GL10 gl) {
		mGlow.render(gl);
		mSmoke.render(gl);
		mEmitter.render(gl);
		mSparks.render(gl);
	}

	@Override
	public void setPosition(float x, float y) {
		// Stored for initiate, which seeds the children at this point.
		this.mX = x;
		this.mY = y;
		mGlow.setPosition(x, y);
		mSmoke.setPosition(x, y);
		mEmitter.setPosition(x, y);
		mSparks.setPosition(x, y);
	}

	@Override
	public void start() {
		mGlow.startInternal();
		mSmoke.startInternal();
		mEmitter.startInternal();
		mSparks.startInternal();
		// Only the composite is registered; its process and render forward to the four children.
		mWorld.registerPausableRenderable(this, true);
	}

}
