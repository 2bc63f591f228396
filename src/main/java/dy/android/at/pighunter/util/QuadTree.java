/*
 * Spatial index that splits the area into quadrants, so candidate lookups return only the entities
 * in the leaves an entity's bounds reach. Entities are pushed down on insert. A leaf shallower
 * than depth 3 that receives a second entity subdivides. An entity crossing a split line is stored
 * in each quadrant it touches. Child nodes come from a static array of preallocated nodes handed
 * out in order, so every tree shares the array and its free index, and rebuild rewinds that index
 * to reuse the nodes. refresh drops removed entities and re-places entities that have moved.
 */
package dy.android.at.pighunter.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import dy.android.at.pighunter.collision.Shape;
import dy.android.at.pighunter.entities.Entity;
import dy.android.at.pighunter.model.VisualDebug;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

//---------------------------------------------------------------------
// QuadTree class
//---------------------------------------------------------------------
public class QuadTree implements VisualDebug {

	/**
	 * Nodes at this depth never split and keep any number of entities.
	 */
	private static final int SUBDIVIDE_MAX_DEPTH = 3;
	/**
	 * A leaf not at max depth holds at most this many entities before it splits.
	 */
	private static final int SUBDIVIDE_TRESHOLD = 1;

	private LinkedList<Entity> mObjects;
	private QuadTree mUL; // upper left
	private QuadTree mUR; // upper right
	private QuadTree mLR; // lower right
	private QuadTree mLL; // lower left
	private float mX;
	private float mY;
	private float mWidth;
	private float mHeight;
	private int mDepth;
	private static int sFreeIdx;
	private static QuadTree[] sTrees;

	public QuadTree(float width, float height) {
		this(0.0f, 0.0f, width, height, 0);
		sFreeIdx = 0;
		if (sTrees == null) {
			// 85 is the node count of a full tree down to depth 3: 1 + 4 + 16 + 64.
			sTrees = new QuadTree[85];
			for (int i = 0; i < sTrees.length; i++) {
				sTrees[i] = new QuadTree();
			}
		}
	}
	
	private QuadTree () {
		mObjects = new LinkedList<Entity>();
	}

	private QuadTree(float x, float y, float width, float height, int depth) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
		mDepth = depth;
		mObjects = new LinkedList<Entity>();
	}
	
	/**
	 * Resets this node to an empty root and rewinds the node array, so nodes from the previous
	 * build are reused rather than allocated.
	 */
	public void rebuild(float width, float height, List<Entity> entities) {
		mX = 0.0f;
		mY = 0.0f;
		mWidth = width;
		mHeight = height;
		mDepth = 0;
		sFreeIdx = 0;
		mUR = null;
		mLR = null;
		mUL = null;
		mLL = null;
		mObjects.clear();
		
		for(Entity e : entities) {
			addObject(e);
		}
	}

	public Set<Entity> findCandidates(Shape shp) {
		// Wraps the shape in a throwaway entity so its bounds drive the search; no stored entity
		// is that entity, so nothing is excluded.
		Entity fake = new Entity("testEntity");
		fake.setShape(shp);
		return findCandidates(fake);
	}

	public Set<Entity> findCandidates(Entity ent) {
		Set<Entity> ret;
		// An unsplit root returns all its entities without any bounds test.
		if (mLL == null) {
			ret = new HashSet<Entity>();
			for (Entity o : mObjects) {
				ret.add(o);
			}
			return ret;
		}
		final RectF r = ent.getBounds();
		// Entities stored in several quadrants are collected once, compared by reference.
		IdentityHashSet<Entity> candidates = new IdentityHashSet<Entity>();
		findCandidates(ent, r, candidates);
		return candidates.asSet();
	}
	
	private static QuadTree obtain(float x, float y, float width, float height, int depth) {
		// Hands out array slots in order; past the end the exception is printed and null is
		// returned.
		int freeIdx = sFreeIdx++;
		QuadTree tree = null; 
		try {
			tree = sTrees[freeIdx];
			tree.mX = x;
			tree.mY = y;
			tree.mWidth = width;
			tree.mHeight = height;
			tree.mDepth = depth;
			tree.mObjects.clear();
			tree.mUR = null;
			tree.mLR = null;
			tree.mUL = null;
			tree.mLL = null;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return tree;
	}

	private void findCandidates(Entity ent, RectF r, UniqueSet<Entity> candidates) {
		if (mLL == null) {
			for (Entity o : mObjects) {
				if (o != ent) { // make sure the entity is not returned
					candidates.put(o);
				}
			}
		} else {
			if(r == null) return;
			final float vx = mX + mWidth / 2.0f;
			final float vy = mY + mHeight / 2.0f;
			// Uses the same quadrant tests as placeObject, so the search visits the leaves an
			// entity with these bounds would be stored in.
			if (r.left < vx) {
				if (r.top > vy) {
					mUL.findCandidates(ent, r, candidates);
				}
				if (r.bottom < vy) {
					mLL.findCandidates(ent, r, candidates);
				}
			}
			if (r.right > vx) {
				if (r.top > vy) {
					mUR.findCandidates(ent, r, candidates);
				}
				if (r.bottom < vy) {
					mLR.findCandidates(ent, r, candidates);
				}
			}
		}
	}

	public void addObject(Entity o) {
		if(o.getBounds() == null) return; // entities without bounds can not be placed in the tree
		if (mDepth >= SUBDIVIDE_MAX_DEPTH) {
			mObjects.add(o);
		} else if (mLL != null) {
			final float vx = mX + mWidth / 2.0f;
			final float vy = mY + mHeight / 2.0f;
			addObject(vx, vy, o);
		} else {
			// Worked case: an empty leaf stores A because its size 0 is below 1. Adding B makes
			// two entries, and subdivide then spreads both into children.
			if (mObjects.size() < SUBDIVIDE_TRESHOLD) {
				mObjects.add(o);
			} else {
				mObjects.add(o);
				subdivide();
			}
		}
	}

	/**
	 * Only unlinks the children; the nodes stay in the static array for later obtain calls.
	 */
	public void clear() {
		if (mLL != null) {
			mLL.clear();
			mUL.clear();
			mLR.clear();
			mUR.clear();
			mUR = null;
			mLR = null;
			mUL = null;
			mLL = null;
		}
		mObjects.clear();
	}

	/**
	 * Creates four children at depth plus one and moves this node's entities into them. Any child
	 * holding more than one is split, then this node is emptied and from then on only routes
	 * entities.
	 */
	private void subdivide() {
		if (mDepth < SUBDIVIDE_MAX_DEPTH) {
			final float x = mX;
			final float y = mY;
			final float hw_w = mWidth / 2.0f;
			final float hw_h = mHeight / 2.0f;
			final int d = mDepth + 1;
			
			mLL = obtain(x, y, hw_w, hw_h, d);
			// y grows upward here: the upper quadrants start at y plus half the height.
			mUL = obtain(x, y + hw_h, hw_w, hw_h, d);
			mUR = obtain(x + hw_w, y + hw_h, hw_w, hw_h, d);
			mLR = obtain(x + hw_w, y, hw_w, hw_h, d);

			for (Entity o : mObjects) {
				placeObject(x + hw_w, y + hw_h, o);
			}
			checkAndSplit();
			mObjects.clear();
		}
	}

	private void checkAndSplit() {
		if (mUL.mObjects.size() > SUBDIVIDE_TRESHOLD) {
			mUL.subdivide();
		}
		if (mLL.mObjects.size() > SUBDIVIDE_TRESHOLD) {
			mLL.subdivide();
		}
		if (mUR.mObjects.size() > SUBDIVIDE_TRESHOLD) {
			mUR.subdivide();
		}
		if (mLR.mObjects.size() > SUBDIVIDE_TRESHOLD) {
			mLR.subdivide();
		}
	}

	/**
	 * Splits at the centre (vx, vy), treating top as the higher edge: top above vy means upper and
	 * bottom below vy means lower, so a rectangle crossing a line lands on both sides. E.g. with
	 * centre (5,5), bounds left 4, right 6, top 7, bottom 3 go into all four children.
	 */
	private void placeObject(float vx, float vy, Entity o) {
		final RectF r = o.getBounds();
		if (r.left < vx) {
			if (r.top > vy) {
				mUL.mObjects.add(o);
			}
			if (r.bottom < vy) {
				mLL.mObjects.add(o);
			}
		}
		if (r.right > vx) {
			if (r.top > vy) {
				mUR.mObjects.add(o);
			}
			if (r.bottom < vy) {
				mLR.mObjects.add(o);
			}
		}
	}

	/**
	 * Works like placeObject but recurses through addObject, so the children may subdivide in
	 * turn.
	 */
	private void addObject(float vx, float vy, Entity o) {
		final RectF r = o.getBounds();
		if (r.left < vx) {
			if (r.top > vy) {
				mUL.addObject(o);
			}
			if (r.bottom < vy) {
				mLL.addObject(o);
			}
		}
		if (r.right > vx) {
			if (r.top > vy) {
				mUR.addObject(o);
			}
			if (r.bottom < vy) {
				mLR.addObject(o);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		Paint cellPaint = new Paint();
		cellPaint.setStyle(Paint.Style.STROKE);
		cellPaint.setColor(0xFFFF0000);
		cellPaint.setStrokeWidth(2.0f);
		cellPaint.setTextSize(20.0f);

		Paint itemPaint = new Paint();
		itemPaint.setStyle(Paint.Style.STROKE);
		itemPaint.setColor(0xFF00FF00);
		itemPaint.setStrokeWidth(1.0f);
		draw(canvas, cellPaint, itemPaint, mHeight, null);
	}

	private void draw(Canvas canvas, Paint cellPaint, Paint itemPaint, float h, String label) {
		// Flips y against the canvas height, because canvas y grows downward while the tree's y
		// grows upward.
		final float y = h - mY;
		canvas.drawRect(mX, y, mX + mWidth, y - mHeight, cellPaint);

		if (label != null) {
			canvas.drawText(label, mX, y, cellPaint);
		}

		if (mLL != null) {

			mLL.draw(canvas, cellPaint, itemPaint, h, "LL");
			mUL.draw(canvas, cellPaint, itemPaint, h, "UL");
			mLR.draw(canvas, cellPaint, itemPaint, h, "LR");
			mUR.draw(canvas, cellPaint, itemPaint, h, "UR");
		}

		for (Entity o : mObjects) {
			final RectF r = o.getBounds();
			canvas.drawRect(r.left, h - r.top, r.right, h - r.bottom, itemPaint);
		}
	}
	
	public String toString() {
		return String.format("{QuadTree, (%.2f, %.2f) %.2fx%.2f, %s", mX, mY, mWidth, mHeight, mObjects.toString() + "}");
	}
	
	/**
	 * The removal set is keyed by identity, so an equal but distinct entity is kept. Entities that
	 * moved outside the root's bounds end up in removed and are not re-added. The entities in
	 * adding are inserted last.
	 */
	public void refresh(List<Entity> adding, List<Entity> removing) {
		Set<Entity> removed = new HashSet<Entity>();
		if (!removing.isEmpty()) {
			IdentityHashMap<Entity, Boolean> rem = new IdentityHashMap<Entity, Boolean>();
			final Boolean dummy = new Boolean(false);
			for (final Entity e : removing) {
				rem.put(e, dummy);
			}
			update(rem, removed);
		} else {
			update(null, removed);
		}
		for(Entity add : adding) {
			addObject(add);
		}
	}
	
	/**
	 * A leaf drops the entities listed for removal and moves those that no longer overlap its cell
	 * into out. A split node gathers what its children moved out, re-inserts those that still
	 * overlap it and passes the rest up.
	 */
	private void update(IdentityHashMap<Entity, Boolean> entities, Set<Entity> out) {
		final float x1 = mX;
		final float y1 = mY; 
		final float y2 = mY + mHeight;
		final float x2 = mX + mWidth;
		if(!mObjects.isEmpty()) {
			// Iterates backwards because entries are removed during the walk.
			for(int i = mObjects.size() - 1; i >= 0; i--) {
				final Entity ent = mObjects.get(i);
				if(entities != null && entities.containsKey(ent)) {
					mObjects.remove(ent);
				} else {
					final RectF r = ent.getBounds();
					// Overlap means a left or right edge strictly inside the x range and a top or
					// bottom edge strictly inside the y range; e.g. cell 0..10 keeps bounds left
					// 2, right 12, top 8, bottom -3.
					if(!((r.left > x1 && r.left < x2 || r.right > x1 && r.right < x2) 
						  && (r.top < y2 && r.top > y1 || r.bottom < y2 && r.bottom > y1))) {
						mObjects.remove(ent);
						out.add(ent);
					}
				}
			}
		 } else if(mLL != null) {
			 final Set<Entity> ret = new HashSet<Entity>();
			 mLL.update(entities, ret);
			 mUL.update(entities, ret);
			 mLR.update(entities, ret);
			 mUR.update(entities, ret);
			 if(!ret.isEmpty()) {
				 for(Entity e : ret) {
					 final RectF r = e.getBounds();
					 if((r.left > x1 && r.left < x2 || r.right > x1 && r.right < x2) 
						 && (r.top < y2 && r.top > y1 || r.bottom < y2 && r.bottom > y1)) {
						 addObject(e);
					 } else {
						 out.add(e);
					 }
				 }
			 }
		 }
	}
	
    private static interface UniqueSet<T> {
    	void put(T entry);
        Set<T> asSet();
    }

    /**
     * A set view over an IdentityHashMap, giving uniqueness by reference rather than by equals as
     * in HashSet.
     */
    private static class IdentityHashSet<T> implements UniqueSet<T> {
        private IdentityHashMap<T, Boolean> mHashMap;

        public IdentityHashSet() {
            mHashMap = new IdentityHashMap<T, Boolean>();
        }

        @Override
        public Set<T> asSet() {
            return mHashMap.keySet();
        }
        
        @Override
        public void put(T entry) {
        	mHashMap.put(entry, Boolean.TRUE);
        }

    }

}
