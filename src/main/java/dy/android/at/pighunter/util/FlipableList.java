package dy.android.at.pighunter.util;

import java.util.ArrayList;

/**
 * Implement a flipable list where the view is not cleared upon flip
 * but a flipable response of the list is returned.
 * Also log statistics.
 * 
 * @param <E> element
 */
public class FlipableList<E> extends Statistic {

	/**
	 * Array list count.
	 */
	private static final int ARRAYS = 2;
	
	/**
	 * Inner array list count
	 */
	private static final int COUNT = 5;
	
	/**
	 * Member lists.
	 */
	private ArrayList<ArrayList<E>> mFlip;

	/**
	 * Insert position count.
	 */
	private int mIdx = 0;
	
	/**
	 * Stats:
	 * 	- iteration count
	 * 	- average load over iterations
	 *  - maximum load over iterations
	 */
	private int mStatCnt = 0;
	/**
	 * Running mean: avg += (load - avg) / n; loads 4 then 6 give 4, then 5.
	 */
	private float mStatAvgLoad = 0;
	private float mStatMaxLoad = 0;
	
	/**
	 * Constructor.
	 * 
	 * @param arrays array count
	 * @param inner inner list size
	 */
	public FlipableList(final int arrays, final int inner) {
		mFlip = new ArrayList<ArrayList<E>>(arrays);
		for (int i = 0; i < arrays; i++) {
			mFlip.add(new ArrayList<E>(inner));
		}
		mIdx = 0;
	}
	
	/**
	 * Default constructor.
	 */
	public FlipableList() {
		this(ARRAYS, COUNT);
	}
	
	/**
	 * Add an element to the flipable list.
	 * 
	 * @param elem element to be insert
	 */
	public void add(final E elem) {
		// Writers add to the current list while the reader works on the list returned by the last
		// flip.
		synchronized (mFlip) {
			mFlip.get(mIdx).add(elem);
		}
	}
	
	/**
	 * Return the flip'ed list. The list view is not cleared, but
	 * the inserted element index is increased, therefore elements
	 * may now be added to the next empty list, while the full list
	 * is currently being iterated.
	 * 
	 * @return flip'ed list
	 */
	public ArrayList<E> flipAndRetrieve() {
		ArrayList<E> cur;
		synchronized (mFlip) {
			cur = mFlip.get(mIdx);
			mStatAvgLoad += (cur.size() - mStatAvgLoad) / ++mStatCnt;
			if (cur.size() > mStatMaxLoad) {
				mStatMaxLoad = cur.size();
			}
			mIdx++;
			// With the default two lists the index alternates 0, 1, 0.
			mIdx = mIdx == ARRAYS ? 0 : mIdx;
			// The list being switched to is cleared now, so a returned list stays intact only
			// until the following flip.
			mFlip.get(mIdx).clear();
		}
		// Returned outside the lock; the caller iterates it while adds go to the other list.
		return cur;
	}
	
	/**
	 * Return the average load over all iterations.
	 * 
	 * @return the average load
	 */
	public float getAverageLoad() {
		return mStatAvgLoad;
	}
	
	/**
	 * Return the maximum load.
	 * 
	 * @return the maximum load
	 */
	public float getMaxLoad() {
		return mStatMaxLoad;
	}
	
	@Override
	public String getStats() {
		return "[FlipableList-" + getStatisticName() + ", " + mStatMaxLoad + " max load, "
				+ mStatAvgLoad + " " + "average load]";
	}

}
