/*
 * Spawns particles at random points inside a rectangle with y growing upward, and recentres that
 * rectangle on setPosition while keeping its size.
 */
package dy.android.at.pighunter.model;

import android.graphics.RectF;

import java.util.Random;

/**
 * Emitter Shape of a square area.
 */
public class SquareEmitterShape implements Emitter.EmitterShape {

	private RectF mBounds = new RectF(0, 0, 0, 0);

	@Override
	public void newInitialPosition(Random rand, Emitter.Particle p) {
		// top minus bottom is the height: bottom 0 and top 10 give y in [0, 10).
		float y = rand.nextFloat() * (mBounds.top - mBounds.bottom);
		float x = rand.nextFloat() * mBounds.width();
		p.x = mBounds.left + x;
		p.y = mBounds.bottom + y;
	}

	@Override
	public void setPosition(float x, float y) {
		float wOff = (mBounds.right - mBounds.left) / 2f, hOff = (mBounds.top - mBounds.bottom) / 2f;
		mBounds.left = x - wOff;
		mBounds.right = x + wOff;
		mBounds.top = y + hOff;
		mBounds.bottom = y - hOff;
	}

	public void setBounds(RectF bounds) {
		this.mBounds = bounds;
	}

}
