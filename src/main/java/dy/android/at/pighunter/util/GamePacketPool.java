/*
 * Recycles network packet objects so callers reuse instances instead of allocating new ones. The
 * shared instance keeps one list per packet type, at index type minus one. obtainPacket hands out
 * a free item, or creates one through createPacket, and marks it in use. freePacket marks it free
 * again by matching the exact instance. Each list is locked on its own, and as a Statistic the
 * pool registers itself for reporting when created.
 */
package dy.android.at.pighunter.util;

import dy.android.at.pighunter.network.protocol.GameConfigPacket;
import dy.android.at.pighunter.network.protocol.GameEndedPacket;
import dy.android.at.pighunter.network.protocol.GamePacket;
import dy.android.at.pighunter.network.protocol.HitPacket;
import dy.android.at.pighunter.network.protocol.LifeUpdatePacket;
import dy.android.at.pighunter.network.protocol.MessagePacket;
import dy.android.at.pighunter.network.protocol.ObjectRemovedPacket;
import dy.android.at.pighunter.network.protocol.PlayerInfoPacket;
import dy.android.at.pighunter.network.protocol.ProjectilePacket;
import dy.android.at.pighunter.network.protocol.TankAimPacket;
import dy.android.at.pighunter.network.protocol.TankHeartBeatPacket;
import dy.android.at.pighunter.network.protocol.TankPathPacket;
import dy.android.at.pighunter.network.protocol.TimeSyncPacket;

import java.util.ArrayList;

public class GamePacketPool extends Statistic {
	/**
	 * One list per packet type; the lists only grow, since items are never removed, only flagged
	 * free.
	 */
	private ArrayList<ArrayList<PoolItem>> mPools;
	private static GamePacketPool sInstance;

	private GamePacketPool() {
		mPools = new ArrayList<ArrayList<PoolItem>>(GamePacket.MAX_TYPE_VAL);
		for (int i = 0; i < GamePacket.MAX_TYPE_VAL; i++) {
			mPools.add(new ArrayList<PoolItem>());
		}
	}

	/**
	 * Creates the pool lazily on the first call; after that the same instance is always returned.
	 */
	public static GamePacketPool getInstance() {
		if (sInstance == null) {
			sInstance = new GamePacketPool();
		}
		return sInstance;
	}

	/**
	 * Packet types are 1-based, so type n uses list n-1. A reused packet is scrubbed before it is
	 * returned, while a freshly built one is returned as is. A type above MAX_TYPE_VAL yields
	 * null.
	 */
	public GamePacket obtainPacket(int type) {
		PoolItem ret = null;
		if (type <= GamePacket.MAX_TYPE_VAL) {
			ArrayList<PoolItem> items = mPools.get(type - 1);
			synchronized (items) {
				for (PoolItem item : items) {
					if (!item.inUse) {
						item.inUse = true;
						ret = item;
						break;
					}
				}
				if (ret == null) {
					ret = createPacket(type);
					ret.inUse = true;
					items.add(ret);
					// freshly created packets need no scrubbing
					return ret.packet;
				}
			}
		}
		return ret == null ? null : ret.packet.scrub();
	}

	/**
	 * Matches by reference, so a packet that did not come from this pool leaves every flag
	 * unchanged.
	 */
	public void freePacket(GamePacket p) {
		if (p.type - 1 < mPools.size()) {
			ArrayList<PoolItem> items = mPools.get(p.type - 1);
			synchronized (items) {
				for (PoolItem item : items) {
					if (item.packet == p) {
						item.inUse = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Marks every item free without discarding any, so packets still held elsewhere can be handed
	 * out again.
	 */
	public void clear() {
		for (ArrayList<PoolItem> pools : mPools) {
			synchronized (pools) {
				for (PoolItem item : pools) {
					item.inUse = false;
				}
			}
		}
	}

	@Override
	public String getStats() {
		int i = 1;
		StringBuilder sb = new StringBuilder();
		sb.append("[GamePacketPool stats, \n");
		for (ArrayList<PoolItem> pools : mPools) {
			sb.append("\t" + i++ + ": " + pools.size() + ",\n");
		}
		// Drops the trailing comma and newline of the last entry; e.g. two lists of sizes 3 and 0
		// give "[GamePacketPool stats, \n\t1: 3,\n\t2: 0]".
		sb.setLength(sb.length() - 2);
		sb.append("]");
		return sb.toString();
	}

	private PoolItem createPacket(int type) {
		PoolItem item = new PoolItem();
		switch (type) {
		case GamePacket.TYPE_MESSAGE:
			item.packet = new MessagePacket();
			break;
		case GamePacket.TYPE_TANK_HEARTBEAT:
			item.packet = new TankHeartBeatPacket();
			break;
		case GamePacket.TYPE_TANK_PATH:
			item.packet = new TankPathPacket();
			break;
		case GamePacket.TYPE_TANK_AIM:
			item.packet = new TankAimPacket();
			break;
		case GamePacket.TYPE_PROJECTILE:
			item.packet = new ProjectilePacket();
			break;
		// The time sync request and reply share one packet class, but each type still gets its own
		// list.
		case GamePacket.TYPE_TIMESYNC_REQ:
			item.packet = new TimeSyncPacket();
			break;
		case GamePacket.TYPE_TIMESYNC_REPLY:
			item.packet = new TimeSyncPacket();
			break;
		case GamePacket.TYPE_PLAYER_INFO:
			item.packet = new PlayerInfoPacket();
			break;
		case GamePacket.TYPE_HIT:
			item.packet = new HitPacket();
			break;
		case GamePacket.TYPE_LIFE:
			item.packet = new LifeUpdatePacket();
			break;
		case GamePacket.TYPE_OBJECT_REMOVED:
			item.packet = new ObjectRemovedPacket();
			break;
		case GamePacket.TYPE_GAME_CONFIG:
			item.packet = new GameConfigPacket();
			break;
		case GamePacket.TYPE_GAME_ENDED:
			item.packet = new GameEndedPacket();
			break;
		}
		return item;
	}

	private static class PoolItem {
		public boolean inUse;
		public GamePacket packet;
	}
}
