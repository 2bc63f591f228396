package dy.android.at.pighunter.util;

/**
 * Simple class measuring frames per second.
 */
public class Fpser extends Statistic {

	/**
	 * Frames counted since last measure time.
	 */
	private int mCount = 0;
	
	/**
	 * Average count
	 */
	private int mAvgCnt = 0;
	
	/**
	 * Current/last fps.
	 */
	private float mFps = 0;
	
	/**
	 * Running fps average.
	 */
	private float mAvgFps = 0;
	
	/**
	 * Last measure time.
	 */
	private long mTime = 0;
	
	/**
	 * Tick count. Call this to measure.
	 */
	public void tick() {
		mCount++;
		final long now = System.nanoTime();
		// Updates at most once per second; the first tick only starts timing because mTime is
		// still 0.
		if (now >= (mTime + 1000L * 1000L * 1000L)) {
			if (mTime != 0) {
				final float actualSeconds = (now - mTime) / (1000f * 1000f * 1000f);
				// The average takes the previous window's fps before the new one is computed, so
				// it lags one window and its first sample is 0.
				mAvgFps += (mFps - mAvgFps) / ++mAvgCnt;
				// 120 frames over 2.0 s give 60 fps; the guard keeps a zero interval from
				// dividing.
				mFps = (float)mCount / (actualSeconds > 0 ? actualSeconds : 1);
			}
			mCount = 0;
			mTime = now;
		}
	}
	
	/**
	 * Return current fps.
	 * 
	 * @return frame per second, current
	 */
	public float currentFps() {
		return mFps;
	}
	
	/**
	 * Return average fps.
	 * 
	 * @return frame per second, average
	 */
	public float averageFps() {
		return mAvgFps;
	}
	
	@Override
	public String getStats() {
		return "[Fpser-" + getStatisticName() + ", " + mAvgFps + " average fps]";
	}

}
