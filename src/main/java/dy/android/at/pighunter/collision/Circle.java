/*
 * A circular collision shape: setPosition stores the offset-shifted center and sets the bounds to
 * the enclosing square with top above bottom, and collision tests go to CollisionChecker.
 */
package dy.android.at.pighunter.collision;

import android.graphics.RectF;

public class Circle extends Shape {
	public float radius;

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public Circle() {
		super(Shape.CIRCLE);
	}

	@Override
	public void setPosition(float x, float y) {
		this.x = offsetX + x;
		this.y = offsetY + y;

		// The bounds use the radius at call time, so set the radius before positioning.
		mBounds.top = this.y + radius;
		mBounds.bottom = this.y - radius;
		mBounds.right = this.x + radius;
		mBounds.left = this.x - radius;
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
