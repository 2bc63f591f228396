/*
 * Base for objects that report statistics: each instance registers with StatisticsManager when
 * built and unregisters when finalized. An unset name reads as an empty string.
 */
package dy.android.at.pighunter.util;

public abstract class Statistic {
	private String mStatName;

	public Statistic() {
		StatisticsManager.getInstance().register(this);
	}

	@Override
	protected void finalize() throws Throwable {
		StatisticsManager.getInstance().unregister(this);
		super.finalize();
	}

	public String getStatisticName() {
		return mStatName == null ? "" : mStatName;
	}

	public void setStatisticName(String statName) {
		mStatName = statName;
	}

	public abstract String getStats();
}
