/*
 * Combines a spark ring and a fading textured cloud into one explosion. start fires the ring at
 * once, and process starts the cloud once more than 40 ms have accumulated in mTime. init and
 * initiate are forwarded to both children, and the cloud is rendered only after it has started.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.game.World;

import javax.microedition.khronos.opengles.GL10;

public class TankExplosion extends Emitter {

	private RingExplosion mRing;

	private TexturedEmitter mFade;

	private long mTime;

	private boolean mFadeRunning;

	public TankExplosion(World world) {
		super(world);
		mRing = new RingExplosion(world);
		mFade = new TexturedEmitter(world);
		mFade.setTTL(300, 600);
		mFade.setSpeed(80, 130);
		mFade.setColor(0.9f, 1);
		mTime = 0;
		mFadeRunning = false;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		mRing.init(gl, width, height, realWidth, realHeight);
		mFade.init(gl, width, height, realWidth, realHeight);
	}

	@Override
	public void initiate(float x, float y, int count) {
		mRing.initiate(x, y, count);
		mFade.initiate(x, y, count);
	}

	@Override
	public void process(long dt) {
		mTime += dt;
		// the fading cloud starts shortly after the ring
		if (mTime > 40) {
			if (!mFadeRunning) {
				// mFadeRunning limits this start sequence to the first frame past 40 ms.
				mFade.mEmitting = true;
				mFade.start();
				mFade.stopEmitting();
				mFadeRunning = true;
			}
			mFade.process(dt);
		}
		mRing.process(dt);
	}

	@Override
	public void start() {
		mRing.explode();
	}

	@Override
	public void render(GL10 gl) {
		if (mFadeRunning) {
			mFade.render(gl);
		}
		mRing.render(gl);
	}

}
