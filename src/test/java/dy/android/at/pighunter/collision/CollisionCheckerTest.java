/*
 * Tests the collision layer and the two spatial indexes. Rectangles, circles, points and compound
 * shapes from ShapeFactory are tested in pairs, either through CollisionChecker.hasCollided or
 * through a shape's own hasCollided. Both return a ResponseObject carrying a normal and an overlap
 * on contact, and null otherwise. QuadTree and AdaptiveQuadTree hold MapObjects and must keep
 * finding them as their shapes move or the tree splits. The static helpers build shapes that are
 * already placed, so each test states only sizes and positions.
 */
package dy.android.at.pighunter.collision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dy.android.at.pighunter.entities.Entity;
import dy.android.at.pighunter.entities.MapObject;
import dy.android.at.pighunter.util.AdaptiveQuadTree;
import dy.android.at.pighunter.util.QuadTree;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollisionCheckerTest {

	/**
	 * Builds a w x h rectangle centred on (x, y) and turned by angle degrees. The constructor's
	 * third argument is always 0 here, and placement goes only through updatePosition.
	 */
	private static Rectangle rect(int w, int h, float x, float y, float angle) {
		Rectangle r = new Rectangle(w, h, 0);
		r.updatePosition(x, y, angle);
		return r;
	}

	private static Circle circle(int radius, float x, float y) {
		Circle c = new Circle();
		c.setRadius(radius);
		c.setPosition(x, y);
		return c;
	}

	/**
	 * A map object whose collision shape is a radius-5 circle at (x, y). The trees below follow
	 * that shape, so moving the shape is enough to move the object.
	 */
	private static MapObject object(float x, float y) {
		MapObject o = new MapObject(null, 0, x, y, 0);
		o.setShape(circle(5, x, y));
		return o;
	}

	/**
	 * The objects an adaptive tree keeps in the given child ("mLL", "mUL", "mUR", "mLR").
	 */
	private static Object objects(AdaptiveQuadTree tree, String child) throws Exception {
		// Reads the named quadrant of the tree, which is itself an AdaptiveQuadTree, and then that
		// child's mObjects. The result is the list the child holds directly.
		Field quadrant = AdaptiveQuadTree.class.getDeclaredField(child);
		Field objects = AdaptiveQuadTree.class.getDeclaredField("mObjects");
		quadrant.setAccessible(true);
		objects.setAccessible(true);
		return objects.get(quadrant.get(tree));
	}

	@Test
	public void rotatedRectangleReachesFartherThanUnrotated() {
		// a 20x20 square turned 45 degrees reaches 14.1 from its centre along x
		Rectangle diamond = rect(20, 20, 0, 0, 45);
		Rectangle square = rect(20, 20, 0, 0, 0);

		// The centres are 24 apart. Unrotated, the two half widths give 10 + 10 = 20 < 24, so
		// there is no contact. Turned, the diamond reaches 14.1 + 10 = 24.1 > 24, so the shapes
		// touch.
		assertNotNull(CollisionChecker.hasCollided(diamond, rect(20, 20, 24, 0, 0)));
		assertNull(CollisionChecker.hasCollided(square, rect(20, 20, 24, 0, 0)));
		// bounds overlap, the diamond's edge does not
		assertNull(CollisionChecker.hasCollided(diamond, rect(20, 20, 19, 19, 0)));
	}

	@Test
	public void circleAgainstRectangleEdgeAndCorner() {
		Rectangle wall = rect(40, 20, 0, 0, 0);

		// The wall's top edge is at y 10 and the circle's lowest point is at 14 - 5 = 9. That is
		// an overlap of 1, with the normal pointing up from the wall toward the circle.
		ResponseObject edge = circle(5, 0, 14).hasCollided(wall);
		assertNotNull(edge);
		assertEquals(0f, edge.getNormal()[0], 1e-4f);
		assertEquals(1f, edge.getNormal()[1], 1e-4f);
		assertEquals(1f, edge.getOverlap(), 1e-4f);

		// 4.2 from the corner (20, 10): touches
		assertNotNull(wall.hasCollided(circle(5, 23, 13)));
		// 5.7 from the corner, though inside the rectangle's bounds grown by the radius
		assertNull(wall.hasCollided(circle(5, 24, 14)));
	}

	@Test
	public void pointInRotatedRectangle() {
		// a 40x10 rectangle standing upright
		Rectangle r = rect(40, 10, 100, 100, 90);

		// Turned 90 degrees, the rectangle reaches 20 above and below its centre but only 5 to
		// either side. So 18 up lies inside, and 18 to the right lies outside.
		assertNotNull(r.hasCollided(new Point(100, 118)));
		assertNull(r.hasCollided(new Point(118, 100)));
	}

	@Test
	public void compoundShapeTouchesThroughItsChildrenOnly() {
		// an L: left arm and bottom arm of a 100x100 square
		Shape l = ShapeFactory.createShape("rectangle 20 100 offset -40 0; rectangle 100 20 offset 0 -40");
		// Offsets are relative to the compound's position. The left arm spans x 150..170 and y
		// 150..250, and the bottom arm spans x 150..250 and y 150..170. A circle of radius 10 at
		// (230, 230) stays 50 away from both arms.
		l.setPosition(200, 200);

		assertNotNull(CollisionChecker.hasCollided(new Point(160, 240), l));
		assertNotNull(CollisionChecker.hasCollided(new Point(240, 160), l));
		// inside the bounds, in the empty corner of the L
		assertNull(CollisionChecker.hasCollided(new Point(230, 230), l));
		assertNull(CollisionChecker.hasCollided(circle(10, 230, 230), l));
	}

	@Test
	public void bounceAngleFollowsTheContactNormal() {
		// Projectile mirrors its reversed flight angle about this angle; a shot hitting a floor
		// gets a normal pointing up: 0 degrees
		Rectangle floor = rect(200, 20, 0, 0, 0);
		// The floor's top is at y 10 and the circle reaches 17 - 8 = 9, so the normal is (0, 1).
		// VectorUtils.getAngle reports that as 0 and reports (1, 0) as 270.
		ResponseObject r = CollisionChecker.hasCollided(circle(8, 5, 17), floor);
		float pAngle = VectorUtils.getAngle(r.getNormal());
		assertEquals(0f, pAngle, 1e-3f);

		// a wall on the left pushes back toward +x: 270 degrees
		Rectangle leftWall = rect(20, 200, 0, 0, 0);
		r = CollisionChecker.hasCollided(circle(8, 17, 5), leftWall);
		assertEquals(270f, VectorUtils.getAngle(r.getNormal()), 1e-3f);
	}

	@Test
	public void quadTreeRefreshFollowsEntitiesThatMove() {
		// refresh with empty add and remove lists must re-file objects whose shapes moved. At x 2,
		// the radius-5 circle spans -3..7, so it crosses the tree's left edge.
		QuadTree tree = new QuadTree(100, 100);
		Entity moving = object(70, 20), still = object(20, 20);
		tree.addObject(moving);
		tree.addObject(still);
		List<Entity> none = new ArrayList<Entity>();
		// it moves level, out of the lower right quarter into the lower left one
		moving.getShape().setPosition(30, 20);
		tree.refresh(none, none);
		assertTrue(tree.findCandidates(circle(5, 30, 20)).contains(moving));
		// then over the tree's left edge, its right edge still inside
		moving.getShape().setPosition(2, 20);
		tree.refresh(none, none);
		assertTrue(tree.findCandidates(circle(5, 2, 20)).contains(moving));
	}

	@Test
	public void adaptiveTreeKeepsEveryObjectInTheQuarterItLiesIn() throws Exception {
		// Every radius-5 circle lies wholly inside one quarter around (50, 50), so each object
		// must end up in a child list, in insertion order. e joins b in the lower left and f joins
		// c in the upper right.
		AdaptiveQuadTree tree = new AdaptiveQuadTree(100, 100);
		// left to right a, b, c, d; bottom to top b, d, a, c: split at (50, 50)
		MapObject a = object(10, 80), b = object(30, 10), c = object(70, 90), d = object(90, 20);
		// the fifth comes to a full tree, the sixth to a split one
		MapObject e = object(20, 20), f = object(80, 80);
		for (MapObject o : new MapObject[] { a, b, c, d, e, f }) {
			tree.addObject(o);
		}
		assertEquals(Arrays.asList(b, e), objects(tree, "mLL"));
		assertEquals(Arrays.asList(a), objects(tree, "mUL"));
		assertEquals(Arrays.asList(c, f), objects(tree, "mUR"));
		assertEquals(Arrays.asList(d), objects(tree, "mLR"));
	}
}
