package dy.android.at.pighunter.util;

import android.graphics.RectF;

import dy.android.at.pighunter.model.Renderable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Quad tree whose split point comes from the gaps between the stored objects' bounds, not from the
 * centre of the node.
 */
public class AdaptiveQuadTree {

	/**
	 * Start subdividing when this threshold is
	 * exceeded.
	 */
	private static final int SUBDIVISION_THRESHOLD = 4;

	/**
	 * Quadrant trees.
	 */
	private AdaptiveQuadTree mUL, mLL, mLR, mUR;
	
	/**
	 * Object store.
	 */
	private List<Renderable> mObjects;
	
	/**
	 * Vars.
	 */
	private float mX, mY, mWidth, mHeight;
	
	/**
	 * Create new root quad tree instance.
	 * This gets the width of the whole tree.
	 * 
	 * @param w width
	 * @param h height
	 */
	public AdaptiveQuadTree(final float w, final float h) {
		this(0f, 0f, w, h);
	}
	
	/**
	 * Constructor for tree creation.
	 * 
	 * @param x x min
	 * @param y y min
	 * @param w width
	 * @param h height
	 */
	private AdaptiveQuadTree(final float x, final float y, final float w, final float h) {
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;
		mObjects = new LinkedList<Renderable>();
	}
	
	/**
	 * Add a renderable object to the correct tree.
	 * If necessary, split a tree bucket into sub-buckets.
	 * 
	 * @param r the renderable to add
	 */
	public void addObject(final Renderable r) {
		// Only leaves store objects; each holds at most SUBDIVISION_THRESHOLD, and the add that
		// finds it full splits the four held objects into children and then adds r to the node
		// again. A node with children passes r to the one on its side of the split point.
		if (mLL == null) {
			if (mObjects.size() < SUBDIVISION_THRESHOLD) {
				mObjects.add(r);
			} else {
				subdivide();
				addObject(r);
			}
		} else {
			final boolean right = r.getX() >= mLR.mX, upper = r.getY() >= mUL.mY;
			(right ? (upper ? mUR : mLR) : (upper ? mUL : mLL)).addObject(r);
		}
	}
	
	/**
	 * Binsplit by object x,y cluster.
	 */	
	private void subdivide() {

		// Requires at least four objects, since indices 0..3 are read; only the first four take
		// part.
		Renderable[] sortX = sortX(mObjects);
		
		// bounds
		final RectF bd0 = sortX[0].getBounds();
		final RectF bd1 = sortX[1].getBounds();
		final RectF bd2 = sortX[2].getBounds();
		final RectF bd3 = sortX[3].getBounds();

		int[][] pos = new int[4][2];
		float diff = 0;
		
		// start with x cluster
		float splitPointX = 0;
		// Tries the middle gap (two left, two right) first, then 0|1, then 2|3. The split is the
		// gap's midpoint: right edge 10 and left edge 30 give 20. pos[i][0] = 1 means right of the
		// split.
		if (bd1.right < bd2.left) {
			// 1|2 on x
			diff = bd2.left - bd1.right;
			splitPointX = bd1.right + diff / 2f;
			pos[0] = new int[2];
			pos[1] = new int[2];
			pos[2] = new int[]{1, 0};
			pos[3] = new int[]{1, 0};
		} else if (bd0.right < bd1.left) {
			// 0|1 on x
			diff = bd1.left - bd0.right;
			splitPointX = bd0.right + diff / 2f;
			pos[0] = new int[2];
			pos[1] = new int[]{1, 0};
			pos[2] = new int[]{1, 0};
			pos[3] = new int[]{1, 0};
		} else if (bd2.right < bd3.left) {
			// 2|3 on x
			diff = bd3.left - bd2.right;
			splitPointX = bd2.right + diff / 2f;
			pos[0] = new int[2];
			pos[1] = new int[2];
			pos[2] = new int[2];
			pos[3] = new int[]{1, 0};
		} else {
			// not subdividable
			pos[0] = new int[2];
			pos[1] = new int[2];
			pos[2] = new int[2];
			pos[3] = new int[2];
			// No x gap: all four stay on the left side.
			splitPointX = bd3.left + 1;
		}

		// now subdivide y
		float splitPointY = 0;
		// Y gaps are tested on the objects sorted by y, with the same pair priority; iy[k] is the
		// x-sorted index of the k-th object by y. pos[i][1] = 1 means the upper side.
		final Renderable[] sortY = sortY(mObjects);
		final int[] iy = new int[4];
		for (int k = 0; k < iy.length; k++) {
			iy[k] = Arrays.asList(sortX).indexOf(sortY[k]);
		}
		final RectF by0 = sortY[0].getBounds();
		final RectF by1 = sortY[1].getBounds();
		final RectF by2 = sortY[2].getBounds();
		final RectF by3 = sortY[3].getBounds();
		if (by1.top < by2.bottom) {
			// 1|2 on y
			diff = by2.bottom - by1.top;
			splitPointY = by1.top + diff / 2f;
			pos[iy[0]][1] = 0;
			pos[iy[1]][1] = 0;
			pos[iy[2]][1] = 1;
			pos[iy[3]][1] = 1;
		} else if (by0.top < by1.bottom) {
			// 0|1 on y
			diff = by1.bottom - by0.top;
			splitPointY = by0.top + diff / 2f;
			pos[iy[0]][1] = 0;
			pos[iy[1]][1] = 1;
			pos[iy[2]][1] = 1;
			pos[iy[3]][1] = 1;
		} else if (by2.top < by3.bottom) {
			// 2|3 on y
			diff = by3.bottom - by2.top;
			splitPointY = by2.top + diff / 2f;
			pos[iy[0]][1] = 0;
			pos[iy[1]][1] = 0;
			pos[iy[2]][1] = 0;
			pos[iy[3]][1] = 1;
		} else {
			// not subdividable
			splitPointY = by3.top + 1;			
			pos[iy[0]][1] = 0;
			pos[iy[1]][1] = 0;
			pos[iy[2]][1] = 0;
			pos[iy[3]][1] = 0;
		}
		
		// create trees and add elements
		final float x = mX, y = mY;
		// LL reaches from the origin to the split point, the others cover the rest of the node;
		// a 100x100 node at (0,0) split at (20,50) gives LL 20x50 and UR 80x50 at (20,50).
		final float w = splitPointX - x, h = splitPointY - y;
		mLL = new AdaptiveQuadTree(x, y, w, h);
		mUL = new AdaptiveQuadTree(x, y + h, w, mHeight - h);
		mUR = new AdaptiveQuadTree(x + w, y + h, mWidth - w, mHeight - h);
		mLR = new AdaptiveQuadTree(x + w, y, mWidth - w, h);
		for (int i = 0; i < pos.length; i++) {
			final int xp = pos[i][0];
			final int yp = pos[i][1];
			// (0,0) goes to LL, (0,1) to UL, (1,0) to LR, (1,1) to UR.
			if (xp == 0) {
				if (yp == 0) {
					mLL.mObjects.add(sortX[i]);
				} else {
					mUL.mObjects.add(sortX[i]);
				}
			} else {
				if (yp == 0) {
					mLR.mObjects.add(sortX[i]);
				} else {
					mUR.mObjects.add(sortX[i]);
				}
			}
		}

		// clear bucket
		mObjects.clear();
	}
	
	/**
	 * Sorts the first four entries by getX ascending in at most five comparisons: sort each pair,
	 * move the larger pair maximum to slot 3, then insert slot 2 into slots 0 and 1.
	 */
	private Renderable[] sortX(final List<Renderable> list) {
		final Renderable a = list.get(0);
		final Renderable b = list.get(1);
		final Renderable c = list.get(2);
		final Renderable d = list.get(3);
		
		final Renderable[] order = new Renderable[] {a, b, c, d};
		if (order[0].getX() > order[1].getX()) {
			Renderable t;
			t = order[1];
			order[1] = order[0];
			order[0] = t;
		}
		if (order[2].getX() > order[3].getX()) {
			Renderable t;
			t = order[3];
			order[3] = order[2];
			order[2] = t;
		}
		if (order[1].getX() > order[3].getX()) {
			Renderable t;
			t = order[3];
			order[3] = order[1];
			order[1] = t;
			t = order[2];
			order[2] = order[0];
			order[0] = t;
		}
		if (order[2].getX() < order[0].getX()) {
			Renderable t;
			t = order[2];
			order[2] = order[1];
			order[1] = order[0];
			order[0] = t;
		} else if (order[2].getX() < order[1].getX()) {
			Renderable t;
			t = order[2];
			order[2] = order[1];
			order[1] = t;
		}
		return order;

	}
	
	/**
	 * Same sorting network, ordered by getY.
	 */
	private Renderable[] sortY(final List<Renderable> list) {
		final Renderable a = list.get(0);
		final Renderable b = list.get(1);
		final Renderable c = list.get(2);
		final Renderable d = list.get(3);
		
		final Renderable[] order = new Renderable[] {a, b, c, d};
		if (order[0].getY() > order[1].getY()) {
			Renderable t;
			t = order[1];
			order[1] = order[0];
			order[0] = t;
		}
		if (order[2].getY() > order[3].getY()) {
			Renderable t;
			t = order[3];
			order[3] = order[2];
			order[2] = t;
		}
		if (order[1].getY() > order[3].getY()) {
			Renderable t;
			t = order[3];
			order[3] = order[1];
			order[1] = t;
			t = order[2];
			order[2] = order[0];
			order[0] = t;
		}
		if (order[2].getY() < order[0].getY()) {
			Renderable t;
			t = order[2];
			order[2] = order[1];
			order[1] = order[0];
			order[0] = t;
		} else if (order[2].getY() < order[1].getY()) {
			Renderable t;
			t = order[2];
			order[2] = order[1];
			order[1] = t;
		}
		return order;

	}

}
