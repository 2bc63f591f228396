/*
 * One lazily created instance guards a WeakHashMap used as a set, always locking the map itself;
 * print holds that lock while it logs, so register and unregister wait until it is done.
 */
package dy.android.at.pighunter.util;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps every live {@link Statistic} and prints them to the debug log. Statistics register from
 * any thread and unregister from the finalizer thread; they are held weakly, so registering
 * keeps none of them from being finalized.
 */
public class StatisticsManager {
	private static StatisticsManager sInstance;

	/**
	 * The Boolean value is only a placeholder; membership alone counts.
	 */
	private final Map<Statistic, Boolean> mStatistics = new WeakHashMap<Statistic, Boolean>();

	/**
	 * Synchronized on the class so two threads cannot each create an instance.
	 */
	public static synchronized StatisticsManager getInstance() {
		if (sInstance == null) {
			sInstance = new StatisticsManager();
		}
		return sInstance;
	}

	public void register(Statistic s) {
		synchronized (mStatistics) {
			mStatistics.put(s, Boolean.TRUE);
		}
	}

	public void unregister(Statistic s) {
		synchronized (mStatistics) {
			mStatistics.remove(s);
		}
	}

	public void print() {
		synchronized (mStatistics) {
			for (Statistic s : mStatistics.keySet()) {
				Log.d(s.getStatisticName() + ": " + s.getStats());
			}
		}
	}
}
