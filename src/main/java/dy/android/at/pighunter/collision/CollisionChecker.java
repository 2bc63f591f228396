/*
 * Sends each pair of shapes to one of two tests. Two circles get a closed-form distance test. Any
 * other pair gets a separating axis test: it gathers edge normals from each vertex list, plus one
 * axis toward a circle, projects both shapes and keeps the axis of least overlap. Compound shapes
 * are unpacked first, recursively. Every contact found overwrites the static sLastContact, which
 * draw reads later, so the drawing shows whichever pair touched last.
 */
package dy.android.at.pighunter.collision;

import android.graphics.Canvas;
import android.graphics.Paint;

import dy.android.at.pighunter.model.VisualDebug;

/**
 * Tests two shapes for contact with the separating axis test. Rectangles, polygons, lines and
 * points are taken as convex vertex lists, circles by centre and radius, compound shapes through
 * their children. The shapes' own hasCollided methods delegate here. As a {@link VisualDebug} it
 * draws the last contact found.
 */
public class CollisionChecker implements VisualDebug {

	// x, y of the first shape's centre and the normal of the last contact
	private static volatile float[] sLastContact;

	/**
	 * @return the contact between <code>a</code> and <code>b</code>, its normal pointing from b
	 *         toward a, or null when they don't touch
	 */
	public static ResponseObject hasCollided(Shape a, Shape b) {
		// A compound on either side is split into its children, a before b, and the first child
		// contact found is returned; the recursion ends at non-compound shapes.
		if (a.type == Shape.COMPOUND) {
			for (Shape s : ((CompoundShape) a).getShapes()) {
				ResponseObject r = hasCollided(s, b);
				if (r != null) {
					return r;
				}
			}
			return null;
		}
		if (b.type == Shape.COMPOUND) {
			for (Shape s : ((CompoundShape) b).getShapes()) {
				ResponseObject r = hasCollided(a, s);
				if (r != null) {
					return r;
				}
			}
			return null;
		}
		ResponseObject r;
		if (a.type == Shape.CIRCLE && b.type == Shape.CIRCLE) {
			r = circles((Circle) a, (Circle) b);
		} else {
			r = separatingAxes(a, b);
		}
		// Every contact, including one inside a compound, replaces the drawn one; a miss leaves it
		// as it was.
		if (r != null) {
			sLastContact = new float[] { a.x, a.y, r.getNormal()[0], r.getNormal()[1] };
		}
		return r;
	}

	private static ResponseObject circles(Circle a, Circle b) {
		float dx = a.x - b.x;
		float dy = a.y - b.y;
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		// Example: a at (3, 4) and b at (0, 0), both of radius 3, give dist 5, overlap 1 and
		// normal (0.6, 0.8).
		float overlap = a.radius + b.radius - dist;
		if (overlap < 0) {
			return null;
		}
		// Coincident centres have no direction, so (0, 1) is used instead of dividing by zero.
		if (dist == 0) {
			return new ResponseObject(0, 1, overlap);
		}
		return new ResponseObject(dx / dist, dy / dist, overlap);
	}

	/**
	 * @return the vertices (x0, y0, x1, y1, ...) of a shape taken as a convex polygon, or null
	 *         for a circle or a shape type without vertices
	 */
	private static float[] vertices(Shape s) {
		switch (s.type) {
		case Shape.RECTANGLE:
			return ((Rectangle) s).vertices;
		case Shape.POLYGON:
			return ((Polygon) s).vertices;
		case Shape.LINE:
			return ((Line) s).vertices;
		case Shape.POINT:
			return new float[] { s.x, s.y };
		default:
			return null;
		}
	}

	private static ResponseObject separatingAxes(Shape a, Shape b) {
		float[] va = vertices(a);
		float[] vb = vertices(b);
		Circle ca = a.type == Shape.CIRCLE ? (Circle) a : null;
		Circle cb = b.type == Shape.CIRCLE ? (Circle) b : null;
		// A shape with neither vertices nor a circle gives no contact.
		if ((va == null && ca == null) || (vb == null && cb == null)) {
			return null;
		}

		// candidate axes, two floats each
		float[] axes = new float[2 * (axisCount(va) + axisCount(vb) + 1)];
		// The array fits max(2, points) axes per vertex list plus one circle axis; e.g. a
		// rectangle against a line needs 4 + 2 + 1 pairs.
		int n = addAxes(va, axes, 0);
		n = addAxes(vb, axes, n);
		if (ca != null) {
			n = addCircleAxis(ca, vb, axes, n);
		} else if (cb != null) {
			n = addCircleAxis(cb, va, axes, n);
		}

		// n is also 0 for a point at a circle's exact centre, where the positions coincide.
		if (n == 0) {
			// two points
			if (a.x == b.x && a.y == b.y) {
				return new ResponseObject(0, 1, 0);
			}
			return null;
		}

		float minOverlap = Float.MAX_VALUE;
		float nx = 0, ny = 0;
		float[] pa = new float[2];
		float[] pb = new float[2];
		for (int i = 0; i < n; i += 2) {
			float ax = axes[i];
			float ay = axes[i + 1];
			project(va, ca, ax, ay, pa);
			project(vb, cb, ax, ay, pb);
			// Example: projections [0, 10] and [8, 20] overlap by 10 - 8 = 2; [0, 5] and [8, 20]
			// give -3, a gap.
			float overlap = Math.min(pa[1], pb[1]) - Math.max(pa[0], pb[0]);
			// A gap on any axis proves the shapes apart, so the loop stops early.
			if (overlap < 0) {
				return null;
			}
			// The axis of least overlap becomes the normal, and its overlap the depth.
			if (overlap < minOverlap) {
				minOverlap = overlap;
				nx = ax;
				ny = ay;
			}
		}

		// let the normal point from b toward a
		float[] centerA = center(va, ca);
		float[] centerB = center(vb, cb);
		// A negative dot product of the centre difference with the axis means the axis points from
		// a toward b, so it is reversed.
		if ((centerA[0] - centerB[0]) * nx + (centerA[1] - centerB[1]) * ny < 0) {
			nx = -nx;
			ny = -ny;
		}
		return new ResponseObject(nx, ny, minOverlap);
	}

	private static int axisCount(float[] v) {
		// Two points still get two axes, the line's normal and its direction; a single point gets
		// none.
		return v == null ? 0 : Math.max(2, v.length / 2);
	}

	/**
	 * Adds the unit normals of the polygon's edges; a line also gets its direction, so two lines
	 * on one straight are told apart.
	 */
	private static int addAxes(float[] v, float[] axes, int n) {
		if (v == null || v.length < 4) {
			return n;
		}
		int points = v.length / 2;
		// Two points form one edge, not a closed pair back to the start, which would repeat it.
		int edges = points == 2 ? 1 : points;
		for (int i = 0; i < edges; i++) {
			int j = (i + 1) % points;
			float ex = v[2 * j] - v[2 * i];
			float ey = v[2 * j + 1] - v[2 * i + 1];
			float len = (float) Math.sqrt(ex * ex + ey * ey);
			// A repeated vertex gives a zero-length edge with no normal.
			if (len == 0) {
				continue;
			}
			// (-ey, ex) turns the edge a quarter left, then divides by its length to make a unit
			// normal.
			axes[n++] = -ey / len;
			axes[n++] = ex / len;
			if (points == 2) {
				axes[n++] = ex / len;
				axes[n++] = ey / len;
			}
		}
		return n;
	}

	/**
	 * Adds the axis from the circle's centre to the closest vertex of the other shape.
	 */
	private static int addCircleAxis(Circle c, float[] v, float[] axes, int n) {
		float best = Float.MAX_VALUE;
		float bx = 0, by = 0;
		// Finds the vertex nearest the circle's centre by squared distance.
		for (int i = 0; i < v.length; i += 2) {
			float dx = v[i] - c.x;
			float dy = v[i + 1] - c.y;
			float d = dx * dx + dy * dy;
			if (d < best) {
				best = d;
				bx = dx;
				by = dy;
			}
		}
		float len = (float) Math.sqrt(best);
		// A vertex on the centre gives no axis.
		if (len > 0) {
			axes[n++] = bx / len;
			axes[n++] = by / len;
		}
		return n;
	}

	private static void project(float[] v, Circle c, float ax, float ay, float[] out) {
		if (c != null) {
			float p = c.x * ax + c.y * ay;
			out[0] = p - c.radius;
			out[1] = p + c.radius;
			return;
		}
		// A vertex list projects to the span of its vertices' dot products with the axis.
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 0; i < v.length; i += 2) {
			float p = v[i] * ax + v[i + 1] * ay;
			min = Math.min(min, p);
			max = Math.max(max, p);
		}
		out[0] = min;
		out[1] = max;
	}

	private static float[] center(float[] v, Circle c) {
		if (c != null) {
			return new float[] { c.x, c.y };
		}
		// The centre is the plain average of the vertices.
		float x = 0, y = 0;
		int points = v.length / 2;
		for (int i = 0; i < v.length; i += 2) {
			x += v[i];
			y += v[i + 1];
		}
		return new float[] { x / points, y / points };
	}

	/**
	 * Draws the last contact's normal from the first shape's centre, y flipped to the canvas.
	 */
	@Override
	public void draw(Canvas canvas) {
		// Reads the field once, so this whole frame uses the same contact.
		float[] c = sLastContact;
		if (c == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFFFFF00);
		paint.setStrokeWidth(2.0f);
		// Game y grows upward, canvas y downward, so y is drawn as height minus y.
		float h = canvas.getHeight();
		canvas.drawCircle(c[0], h - c[1], 4, paint);
		canvas.drawLine(c[0], h - c[1], c[0] + c[2] * 20, h - (c[1] + c[3] * 20), paint);
	}
}
