/*
 * Base for animations placed in the world: it stores the item and a position, and render draws the
 * item there each frame. start and finish add it to and remove it from the world's animation list
 * when a world was given, and do nothing otherwise. Subclasses supply process and call finish when
 * they are done.
 */
package dy.android.at.pighunter.model;

import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.game.World;
import dy.android.at.pighunter.util.RenderItem;

import javax.microedition.khronos.opengles.GL10;

/**
 * An animated {@link RenderItem} drawn at a position. Given a {@link World}, start() adds it to
 * the world's animations, where it is processed and drawn until it finishes; without one, its
 * owner processes and draws it.
 */
public abstract class Animation implements Renderable {

	protected World mWorld;
	protected RenderItem mItem;
	protected float mX, mY;

	public Animation(World world, RenderItem item, float x, float y) {
		mWorld = world;
		mItem = item;
		mX = x;
		mY = y;
	}

	public void start() {
		if (mWorld != null) {
			mWorld.addAnimation(this);
		}
	}

	protected void finish() {
		if (mWorld != null) {
			mWorld.removeAnimation(this);
		}
	}

	public void setPosition(float x, float y) {
		mX = x;
		mY = y;
	}

	/**
	 * The item is initialised by its owner.
	 */
	@Override
	public void init(GL10 gl, int width, int height, int realWidth,
			int realHeight) {
	}

	@Override
	public void render(GL10 gl) {
		mItem.render(gl, mX, mY);
	}

	@Override
	public int getRank() {
		// Rank 7, the same rank the emitters use.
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
