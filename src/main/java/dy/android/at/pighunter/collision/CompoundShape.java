package dy.android.at.pighunter.collision;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class CompoundShape extends Shape {
	private List<Shape> mShapes;

	public CompoundShape() {
		super(COMPOUND);
		mShapes = new ArrayList<Shape>();
	}

	/**
	 * Adds <code>sh</code> to this CompoundShape.
	 * @param sh
	 */
	public void addShape(Shape sh) {
		mShapes.add(sh);
		// Each added shape overwrites the compound's rotation, so the compound ends up with the
		// angle of the last shape added.
		setRotation(sh.rotationAngle);
	}

	/**
	 * Returns the list of Shapes that has been added using the addShape-method
	 * @return The list of shapes in this compound shape
	 */
	public List<Shape> getShapes() {
		return mShapes;
	}

	/**
	 * @return the Compound Shape's bounds, which are set in setPosition to the
	 * smallest bounds that fit all the shapes (in the current position).
	 */
	@Override
	public RectF getBounds() {
		return mBounds;
	}

	/**
	 * Returns a ResponseObject with information about a collision, if any, with
	 * the given shape "other". Otherwise returns null
	 * @param other The shape this Shape shall test collision with
	 * @return ResponseObject with information about a collision, if any,
	 * otherwise null
	 */
	@Override
	public ResponseObject hasCollided(Shape other) {
		// Returns the first child hit in insertion order. Once one child hits, later children are
		// not tested.
		ResponseObject r;
		for (Shape s : mShapes) {
			r = s.hasCollided(other);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Transposes all the shapes in the compound shape to position <code>x</code>, <code>y</code>
	 * and sets the bounds to the max and min values of left, right, top and bottom
	 * @param x The the new x-position of this shape
	 * @param y The the new y-position of this shape
	 */
	@Override
	public void setPosition(float x, float y) {
		// Every child gets the same x and y, and only their own offsets separate them. With no
		// children the bounds stay inverted: left is Float.MAX_VALUE and right is
		// -Float.MAX_VALUE.
		float maxX = -Float.MAX_VALUE;	// start with the lowest float:)
		float minX = Float.MAX_VALUE;
		float maxY = -Float.MAX_VALUE;
		float minY = Float.MAX_VALUE;
		RectF r;
		for (Shape s : mShapes) {
			s.setPosition(x, y);
			r = s.getBounds();
			if (r.left < minX) {
				minX = r.left;
			}
			if (r.right > maxX) {
				maxX = r.right;
			}
			// top takes the largest y, since all shapes keep y pointing up.
			if (r.top > maxY) {
				maxY = r.top;
			}
			if (r.bottom < minY) {
				minY = r.bottom;
			}
		}
		// we know there must be at least one shape in our compound so we can
		// be sure these 4 values have something. If not, Something is wrong
		// with the compound shape construction code
		mBounds.left = minX;
		mBounds.right = maxX;
		mBounds.top = maxY;
		mBounds.bottom = minY;
	}
}
