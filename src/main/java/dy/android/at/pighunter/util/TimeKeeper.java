/*
 * Each sync reply yields a clock offset and a one-way latency sample, assuming the trip takes as
 * long each way. The offset is overwritten every time, while the samples only feed the mean.
 */
package dy.android.at.pighunter.util;

import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;

/**
 * Estimates how old a received packet is. Packets carry the sender's clock
 * (System.nanoTime() in milliseconds, stamped when they are written); the time-sync replies tell
 * how far that clock is from ours. Until the first reply every latency is 0.
 */
public class TimeKeeper {
	/**
	 * Latencies are kept within 0..MAX_LATENCY ms, since they are replayed frame by frame.
	 */
	public static final float MAX_LATENCY = 500f;

	private boolean mSynced;
	// the other clock minus ours, in ms
	private long mOffset;
	private float mLatencySum;
	private int mSyncCount;

	/**
	 * Takes a time-sync reply: the packet's initialTimestamp is our clock when the offer left, its
	 * timestamp the other clock when the reply left.
	 */
	public synchronized void updateTime(TimeSyncPacket reply) {
		long now = now();
		long roundTrip = now - reply.initialTimestamp;
		// A reply whose offer time lies in our future is ignored and changes nothing.
		if (roundTrip < 0) {
			return;
		}
		float oneWay = clamp(roundTrip / 2f);
		// E.g. offer sent at our 1000, reply back at 1080 stamped 5040: one way is 40, offset 5040
		// + 40 - 1080 = 4000.
		mOffset = reply.timestamp + Math.round(oneWay) - now;
		mLatencySum += oneWay;
		mSyncCount++;
		mSynced = true;
	}

	/**
	 * @return the milliseconds since the packet was sent, 0 before the first time-sync reply
	 */
	public synchronized float getPacketLatency(GamePacket packet) {
		if (!mSynced) {
			return 0;
		}
		// With offset 4000, a packet stamped 6000 and read at our 2030 is 2030 + 4000 - 6000 = 30
		// ms old.
		return clamp(now() + mOffset - packet.timestamp);
	}

	/**
	 * @return the mean one-way latency of the time-sync replies, 0 before the first
	 */
	public synchronized float getAverageLatency() {
		return mSyncCount == 0 ? 0 : mLatencySum / mSyncCount;
	}

	private static float clamp(float latency) {
		return Math.max(0, Math.min(MAX_LATENCY, latency));
	}

	private static long now() {
		return System.nanoTime() / (1000 * 1000);
	}
}
