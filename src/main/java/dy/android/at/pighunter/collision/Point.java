/*
 * A zero-size shape whose bounds shrink to its position; collision tests go to CollisionChecker,
 * which takes it as a single vertex.
 */
package dy.android.at.pighunter.collision;

import android.graphics.RectF;

/**
 * A shape without size at (x, y).
 */
public class Point extends Shape {

	public Point(float x, float y) {
		super(Shape.POINT);
		setPosition(x, y);
	}

	@Override
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
		mBounds.left = mBounds.right = x;
		mBounds.top = mBounds.bottom = y;
	}

	@Override
	public ResponseObject hasCollided(Shape s) {
		return CollisionChecker.hasCollided(this, s);
	}

	@Override
	public RectF getBounds() {
		return mBounds;
	}
}
