/*
 * A self-running explosion sprite shown at a point with a random rotation. The constructor adds it
 * to the world and registers it, so creating it with new is enough; Projectile does exactly that
 * without keeping a reference. init loads nine frame textures by resource name. render draws the
 * current frame at 0.4 scale and counts calls, and process advances the frame once more than four
 * renders have passed, unregistering itself after the last frame.
 */
package dy.android.at.pighunter.entities;

import android.graphics.RectF;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.level.ArgsParser;
import dy.android.at.pighunter.model.Renderable;
import dy.android.at.pighunter.model.Texture;
import dy.android.at.pighunter.util.RenderItem;
import dy.android.at.pighunter.util.TextureUtil;

import javax.microedition.khronos.opengles.GL10;

public class ProjectileExplosion implements Renderable {

	private final String res_name = "explosion_small_";
	/**
	 * This counts render calls, not milliseconds, so each frame lasts five renders whatever the
	 * frame time.
	 */
	private final static long sNextFrameThreasHold = 4;
	private final int mNbrOfTextures = 9;
	private Texture[] mTextures;
	private RenderItem mItem;
	private int mNextTextureIndex = 1;
	private float mX;
	private float mY;
	private World mWorld;
	private long mTimeToChangeTexture = 0;
	private float mAngle = 0;

	public ProjectileExplosion(World w, float x, float y) {
		mWorld = w;
		mX = x;
		mY = y;
		mWorld.addObject(this);
		mWorld.registerPausableRenderable(this, true);
		mAngle = (float)Math.random() * 360;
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
	public int getRank() {
		return 8;
	}

	@Override
	public RectF getBounds() {
		return null;
	}

	@Override
	public Shape getShape() {
		return null;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
		mTextures = new Texture[mNbrOfTextures];
		int textureId = -1;
		for (int i = 0; i < mTextures.length; i++) {
			try {
				// If a name fails to parse, the exception is printed and textureId keeps the
				// previous frame's id, or -1 for the first frame.
				textureId = ArgsParser.parseTextureId(new R.drawable(), res_name + i);
			} catch (ArgsParser.ParseException e) {
				e.printStackTrace();
			}
			mTextures[i] = TextureUtil.loadBitmap(gl, textureId);
		}
		mItem = new RenderItem(mTextures[0]);
		mItem.init(gl, width, height);

	}

	@Override
	public void render(GL10 gl) {
		mItem.render(gl, mX, mY, mAngle, 0.4f);
		mTimeToChangeTexture++;
	}

	@Override
	public void process(long dt) {
		if (mTimeToChangeTexture > sNextFrameThreasHold) {
			if (mNextTextureIndex < mNbrOfTextures) {
				mItem.setTexture(mTextures[mNextTextureIndex++]);
				mTimeToChangeTexture = 0;
			} else {
				// Frames 0 through 8 have been shown at this point, so the explosion removes
				// itself.
				mWorld.unregisterPausableRenderable(this, true);
			}
		}
	}

	@Override
	public void destroy() {
	}

}
