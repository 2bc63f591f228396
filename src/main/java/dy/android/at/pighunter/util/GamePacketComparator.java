package dy.android.at.pighunter.util;

import dy.android.at.pighunter.network.protocol.GamePacket;

import java.util.Comparator;

public class GamePacketComparator implements Comparator<GamePacket> {

	// Type 13 packets come first, then type 5, type 2 packets last;
	// everything else is ordered by timestamp.
	@Override
	public int compare(GamePacket first, GamePacket second) {
		// Starts at -1, so two packets of the same type and timestamp compare as -1; the method
		// never returns 0.
		int ret = -1;
		if (first.type == second.type) {
			if (first.timestamp > second.timestamp) {
				ret = 1;
			}
		} else if (first.type == 13) {
			ret = -1;
		} else if (second.type == 13) {
			ret = 1;
		} else if (first.type == 5) {
			ret = -1;
		} else if (second.type == 5) {
			ret = 1;
		} else if (first.type == 2) {
			ret = 1;
		} else if (second.type == 2) {
			ret = -1;
		} else {
			if (first.timestamp > second.timestamp) {
				ret = 1;
			}
		}
		return ret;
	}

}
