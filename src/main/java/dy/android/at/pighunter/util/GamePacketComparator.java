package dy.android.at.pighunter.util;

import dy.android.at.pighunter.network.protocol.GamePacket;

import java.util.Comparator;

public class GamePacketComparator implements Comparator<GamePacket> {

	// Type 13 packets come first, then type 5, type 2 packets last;
	// everything else is ordered by timestamp.
	@Override
	public int compare(GamePacket first, GamePacket second) {
		// Where the timestamp decides, an equal timestamp compares as 0.
		int ret = -1;
		if (first.type == second.type) {
			ret = Long.compare(first.timestamp, second.timestamp);
		} else if (first.type == GamePacket.TYPE_GAME_ENDED) {
			ret = -1;
		} else if (second.type == GamePacket.TYPE_GAME_ENDED) {
			ret = 1;
		} else if (first.type == GamePacket.TYPE_PROJECTILE) {
			ret = -1;
		} else if (second.type == GamePacket.TYPE_PROJECTILE) {
			ret = 1;
		} else if (first.type == GamePacket.TYPE_TANK_HEARTBEAT) {
			ret = 1;
		} else if (second.type == GamePacket.TYPE_TANK_HEARTBEAT) {
			ret = -1;
		} else {
			ret = Long.compare(first.timestamp, second.timestamp);
		}
		return ret;
	}

}
