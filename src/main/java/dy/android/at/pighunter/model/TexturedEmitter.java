package dy.android.at.pighunter.model;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import javax.microedition.khronos.opengles.GL10;

public class TexturedEmitter extends Emitter {

	/**
	 * mALPHA_OUT is the remaining TTL in ms at which fading begins; mANG_VEL is in degrees per
	 * second.
	 */
	protected int mALPHA_OUT = 500, mANG_VEL = 50;
	private Texture mTex;
	private RenderItem mItem;
	private int mResId;

	/**
	 * Create a new {@link TexturedEmitter}, using the default texture for this
	 * TexturedEmitter.
	 * 
	 * @param world the {@link World} in which to place this {@link Emitter}.
	 */
	public TexturedEmitter(World world) {
		this(world, R.drawable.particle32);
	}

	/**
	 * Create a new TexturedEmitter, using the texture specified by resourceID.
	 * 
	 * @param world the {@link World} in which to place this {@link Emitter}.
	 * @param resourceID the resource description of the texture to use with
	 *            this emitter.
	 */
	public TexturedEmitter(World world, int resourceID) {
		super(world);
		mResId = resourceID;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		// Needs a live GL context. render before init fails because mItem is still null.
		mTex = TextureUtil.loadBitmap(gl, mResId);
		mItem = new RenderItem(mTex);
		mItem.init(gl, 0, 0);
	}

	@Override
	public void initiate(float x, float y, int count) {
		super.initiate(x, y, count);
		mParticles = new Particle[count];
		for (int i = 0; i < count; i++) {
			mParticles[i] = makeParticle(null);
		}
	}

	@Override
	public void process(long dt) {
		if (!mEmitting) {
			return;
		}
		float dt_p = dt / 1000f;
		int alive = 0;
		for (Particle p : mParticles) {
			p.x += p.vx * dt_p;
			p.y += p.vy * dt_p;
			p.z += p.vz * dt_p;
			// At 50 degrees per second and a 16 ms step, a particle turns 0.8 degrees.
			p.angle += mANG_VEL * dt_p;
			if (p.angle >= 360) {
				// Resets to 0 instead of subtracting 360, so the angle can jump by up to one step.
				p.angle = 0;
			}
			p.TTL -= dt;
			// When mMakeNew is false, expired particles stay dead until alive reaches 0.
			if (p.TTL <= 0 && mMakeNew) {
				makeParticle(p);
			}

			// fade out particles near the end of their life
			if (p.TTL < mALPHA_OUT) {
				// Alpha drops by 0.05 per process call, not per millisecond, so a fade from 1 to 0
				// takes 20 calls whatever the frame rate.
				p.a -= 0.05f;
				if (p.a < 0) {
					p.a = 0;
				}
			}

			if (p.TTL > 0) {
				alive++;
			}
		}
		if (alive == 0) {
			stop();
		}
	}

	@Override
	public void render(GL10 gl) {
		if (!mEmitting) {
			return;
		}
		// Every particle shares one texture, and each gets its own colour before it is drawn.
		for (Particle p : mParticles) {
			mItem.setColor(p.r, p.g, p.b, p.a);
			mItem.render(gl, p.x, p.y, p.angle);
		}
	}

	/**
	 * Get the angular velocity in degrees/second of this emitters particles.
	 * The default is 50.
	 */
	public int getAngularVelocity() {
		return mANG_VEL;
	}

	/**
	 * Set the angular velocity in degrees/second at which the particles
	 * rotate. The default is 50.
	 * 
	 * @param vel
	 */
	public void setAngularVelocity(int vel) {
		mANG_VEL = vel;
	}

}
