package dy.android.at.pighunter.collision;

import android.graphics.RectF;

/**
 * Abstract shape class. A shape is defined by a rotation angle, a position
 * and an offset. The offset is where the center of the shape will be relative
 * to the shape's drawn image's center.
 * When having a set of shapes, which is only done by having a Compound Shape
 * reference, it is the compound shape's bounds that matter,
 * even if the shapes in it might have offset, rotation, and so on.
 * When setting a position in a compound shape, all shape's positions will be
 * changed to that coordinates, <code>x, </code> and <code>y</code>.
 *
 */
public abstract class Shape {
	public float x;		// the x position of this shape
	public float y;		// the y position of this shape

	/**
	 * Bounds use y pointing up: top holds the larger y and bottom the smaller one. This is the
	 * reverse of RectF's usual screen order.
	 */
	protected RectF mBounds;	// the absolute bounds as Rectangle

	public float offsetX;	// an offset to know where the images is compared to where the shape is
	public float offsetY;
	/**
	 * In degrees; Rectangle and Polygon convert it to radians.
	 */
	public float rotationAngle;
	public float boundingRadius; // the radius of the circle that contains everything
	public int type;	// set to one of the definitions below
	public static final int RECTANGLE = 1;
	public static final int CIRCLE = 2;
	public static final int TRIANGLE = 3;
	public static final int COMPOUND = 4;
	public static final int POLYGON = 5;
	public static final int LINE = 6;
	public static final int POINT = 7;

	/**
	 * Special debug stuff for tanks only to be able to render rotation lines
	 * which can then be removed later.
	 */
	private boolean mIsTankShape = false;

	/**
	 * Create a shape with all default values.
	 */
	public Shape(int type) {
		this.type = type;
		mBounds = new RectF();
		// Position and offset start at zero; rotation also starts at zero as a field default.
		offsetX = offsetY = x = y = 0;
	}

	/**
	 * Update the rotation angle, in degrees.
	 * @param rotation
	 */
	public void setRotation(float rotation) {
		// Only stores the angle. Rectangle and Polygon apply it on the next setPosition, and
		// Circle ignores it.
		this.rotationAngle = rotation;
	}

	/**
	 * Update the offset for the shape, i.e. from the Shape's position to the
	 * center of the drawn image
	 * @param x
	 * @param y
	 */
	public void setOffset(int x, int y) {
		// Offsets are taken as ints and stored as floats.
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Specific method to be able to render debug lines originating from tank's
	 * and not guns, etc
	 */
	public boolean isTankShape() {
		return mIsTankShape;
	}

	/**
	 * Marks whether this shape belongs to a tank
	 * @param isTankShape
	 */
	public void setIsTankShape(boolean isTankShape) {
		mIsTankShape = isTankShape;
	}


	/**
	 * Returns the bounds of the shape.
	 * @return The RectF value, left, right, top and bottom, of the bounds of the
	 * shape
	 */
	public abstract RectF getBounds();

	/**
	 * Calculates and returns the ResponseObject, if any exists, between this
	 * Shape and the given shape.
	 * @param s The shape we shall check collision with
	 * @return
	 */
	public abstract ResponseObject hasCollided(Shape s);

	/**
	 * Moves the this shape to position (x, y)
	 * @param x
	 * @param y
	 */
	public abstract void setPosition(float x, float y);
}
