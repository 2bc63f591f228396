/*
 * Checks how TimeKeeper turns a time-sync reply into a clock offset and an average latency, and
 * how it bounds the latency of later packets. It also checks GamePacketComparator's ordering by
 * timestamp.
 */
package dy.android.at.pighunter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;

import org.junit.Test;

public class TimeKeeperTest {

	private static long now() {
		// Milliseconds from the monotonic nanosecond clock.
		return System.nanoTime() / 1000000;
	}

	private static GamePacket sentAt(long timestamp) {
		GamePacket p = new GamePacket();
		p.timestamp = timestamp;
		return p;
	}

	@Test
	public void latencyIsZeroUntilTheFirstReplyThenFollowsTheOtherClock() {
		TimeKeeper keeper = new TimeKeeper();
		// the other phone's clock runs 100 s ahead of ours
		long ahead = 100000;
		// Before any reply, latency is 0 whatever the stamp.
		assertEquals(0f, keeper.getPacketLatency(sentAt(now() + ahead - 50)), 0f);
		assertEquals(0f, keeper.getAverageLatency(), 0f);

		// the offer left 40 ms ago; the reply left the other phone 20 ms ago
		TimeSyncPacket reply = new TimeSyncPacket();
		// The round trip is 40 ms, so one way is 20. The reply stamped ahead - 20 plus those 20
		// gives an offset of ahead, and a packet stamped ahead - 50 then reads 50. The tolerances
		// allow for time passing while the test runs.
		reply.initialTimestamp = now() - 40;
		reply.convertToReply();
		reply.timestamp = now() + ahead - 20;
		keeper.updateTime(reply);

		assertEquals(20f, keeper.getAverageLatency(), 2f);
		assertEquals(50f, keeper.getPacketLatency(sentAt(now() + ahead - 50)), 3f);
		// kept within bounds
		assertEquals(TimeKeeper.MAX_LATENCY, keeper.getPacketLatency(sentAt(now() + ahead - 60000)), 0f);
		assertEquals(0f, keeper.getPacketLatency(sentAt(now() + ahead + 60000)), 0f);
	}

	@Test
	public void packetsOfOneTypeAndTimestampCompareEqual() {
		GamePacketComparator comparator = new GamePacketComparator();
		// All packets here share one type, so only their timestamps differ.
		GamePacket first = sentAt(100), same = sentAt(100), later = sentAt(200);
		assertEquals(0, comparator.compare(first, first));
		assertEquals(0, comparator.compare(first, same));
		assertTrue(comparator.compare(first, later) < 0 && comparator.compare(later, first) > 0);
	}
}
