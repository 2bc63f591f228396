/*
 * Holds the drive path as a list whose head is the current target; every synchronized mutator sets
 * mLineStripDirty, so getLineStrip rebuilds the GL strip only when needed. convertToSmoothPath
 * curves the nodes from the mark index on and moves the mark to the end, so later calls smooth
 * only new nodes. nodeReached shifts the mark as nodes leave the head.
 */
package dy.android.at.pighunter.model;

import dy.android.at.pighunter.util.PTPoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * The path a tank drives along: a list of nodes in game units, the first node being the next
 * one to reach. The tank asks for {@link #getNextNode()} while the follower is enabled and calls
 * {@link #nodeReached()} when it gets there.
 */
public class PathFollower {

	/**
	 * A line strip through the nodes, for glDrawElements(GL_LINE_STRIP): three floats per vertex.
	 */
	public static class GLPath {
		public FloatBuffer vertices;
		public ShortBuffer indices;
		public int vertCount;
	}

	// distance between the points convertToSmoothPath puts on a curve
	private static final float SMOOTH_STEP = 10f;

	private LinkedList<PTPoint> mNodes;
	private boolean mEnabled;
	private int mMarkIndex;
	private GLPath mLineStrip;
	private boolean mLineStripDirty;

	public PathFollower() {
		mNodes = new LinkedList<PTPoint>();
	}

	public LinkedList<PTPoint> getNodes() {
		return mNodes;
	}

	/**
	 * Adds a node at the end of the path.
	 */
	public synchronized void addAbsoluteNode(float x, float y) {
		mNodes.add(new PTPoint(x, y));
		mLineStripDirty = true;
	}

	/**
	 * Puts <code>p</code> first, so it is reached before the rest of the path.
	 */
	public synchronized void addPoint(PTPoint p) {
		mNodes.addFirst(p);
		mLineStripDirty = true;
	}

	/**
	 * Replaces the path by <code>list</code>, or appends it when <code>delta</code> is set (the
	 * list continues the path sent before).
	 */
	public synchronized void setPath(List<PTPoint> list, boolean delta) {
		if (!delta) {
			mNodes.clear();
			mMarkIndex = 0;
		}
		if (list != null) {
			mNodes.addAll(list);
		}
		mLineStripDirty = true;
		// An empty path disables the follower; any non-empty one enables it, even after
		// setEnabled(false).
		mEnabled = mNodes.size() > 0;
	}

	/**
	 * Drops the whole path.
	 */
	public synchronized void reset() {
		mNodes.clear();
		mMarkIndex = 0;
		mLineStripDirty = true;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Marks the node index from which the path was added last; nodes before it are already
	 * handled (smoothed).
	 */
	public void mark(int index) {
		mMarkIndex = index;
	}

	public int getMarkIndex() {
		return mMarkIndex;
	}

	/**
	 * @return the node to drive to, or null when the path is empty or the follower disabled
	 */
	public synchronized PTPoint getNextNode() {
		if (!mEnabled || mNodes.isEmpty()) {
			return null;
		}
		return mNodes.getFirst();
	}

	/**
	 * Removes the first node. The follower disables itself at the end of the path.
	 */
	public synchronized void nodeReached() {
		if (!mNodes.isEmpty()) {
			mNodes.removeFirst();
			// Every index has shifted down by one, so the mark follows its node: 3 becomes 2.
			if (mMarkIndex > 0) {
				mMarkIndex--;
			}
			mLineStripDirty = true;
		}
		// Checked after the removal, so a call on an empty path also disables the follower.
		if (mNodes.isEmpty()) {
			mEnabled = false;
		}
	}

	/**
	 * Replaces the nodes from the mark index on by a Catmull-Rom curve through them, with points
	 * about SMOOTH_STEP apart, and marks the end of the path.
	 */
	public synchronized void convertToSmoothPath() {
		// Starts one node before the mark so the curve joins the already smoothed part at its last
		// node; mark 4 gives from 3.
		int from = Math.max(0, mMarkIndex - 1);
		// With fewer than three points from there nothing is curved, and the nodes simply count as
		// handled.
		if (mNodes.size() - from < 3) {
			mMarkIndex = mNodes.size();
			return;
		}
		PTPoint[] p = mNodes.subList(from, mNodes.size()).toArray(new PTPoint[0]);
		LinkedList<PTPoint> smooth = new LinkedList<PTPoint>();
		for (int i = 0; i < p.length - 1; i++) {
			// The ends are clamped: the first segment uses p1 as its p0 and the last uses p2 as
			// its p3.
			PTPoint p0 = p[Math.max(i - 1, 0)];
			PTPoint p1 = p[i];
			PTPoint p2 = p[i + 1];
			PTPoint p3 = p[Math.min(i + 2, p.length - 1)];
			float dx = p2.x - p1.x;
			float dy = p2.y - p1.y;
			// One point per SMOOTH_STEP of chord length, at least one: a 35-unit segment gets t =
			// 1/3, 2/3 and 1.
			int steps = Math.max(1, (int) (Math.sqrt(dx * dx + dy * dy) / SMOOTH_STEP));
			// Only the first segment emits t = 0; for later segments that point equals the
			// previous segment's t = 1 point.
			for (int s = (i == 0 ? 0 : 1); s <= steps; s++) {
				float t = (float) s / steps;
				float t2 = t * t;
				float t3 = t2 * t;
				// At t = 0 this gives p1 and at t = 1 it gives p2, so the curve passes through
				// every original node.
				float x = 0.5f * ((2 * p1.x) + (-p0.x + p2.x) * t
						+ (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2
						+ (-p0.x + 3 * p1.x - 3 * p2.x + p3.x) * t3);
				float y = 0.5f * ((2 * p1.y) + (-p0.y + p2.y) * t
						+ (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2
						+ (-p0.y + 3 * p1.y - 3 * p2.y + p3.y) * t3);
				smooth.add(new PTPoint(x, y, s == 0 && p1.startPoint));
			}
		}
		// Removes nodes from index from on, the joining node included, since the curve emits it
		// again as its first point.
		while (mNodes.size() > from) {
			mNodes.removeLast();
		}
		mNodes.addAll(smooth);
		mMarkIndex = mNodes.size();
		mLineStripDirty = true;
	}

	/**
	 * @return the path as a line strip, or null when it has fewer than two nodes
	 */
	public synchronized GLPath getLineStrip() {
		if (mNodes.size() < 2) {
			return null;
		}
		if (mLineStrip == null || mLineStripDirty) {
			int count = mNodes.size();
			GLPath path = mLineStrip;
			// Reused while they hold count * 3 floats; new buffers hold twice the node count, at
			// least 128 vertices, so 100 nodes get room for 200.
			if (path == null || path.vertices.capacity() < count * 3) {
				path = new GLPath();
				int capacity = Math.max(count, 64) * 2;
				path.vertices = ByteBuffer.allocateDirect(capacity * 3 * 4)
						.order(ByteOrder.nativeOrder()).asFloatBuffer();
				path.indices = ByteBuffer.allocateDirect(capacity * 2)
						.order(ByteOrder.nativeOrder()).asShortBuffer();
			}
			path.vertices.clear();
			path.indices.clear();
			short i = 0;
			for (PTPoint p : mNodes) {
				path.vertices.put(p.x).put(p.y).put(0f);
				path.indices.put(i++);
			}
			// Rewound for GL; the limit stays at capacity, so vertCount gives the number to draw.
			path.vertices.position(0);
			path.indices.position(0);
			path.vertCount = count;
			mLineStrip = path;
			mLineStripDirty = false;
		}
		return mLineStrip;
	}
}
