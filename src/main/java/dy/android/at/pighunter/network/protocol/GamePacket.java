/*
 * Serializable base for every network packet: each subclass constructor sets type to one of the
 * TYPE_ constants so the receiver can tell packets apart, and id and timestamp travel with all of
 * them.
 */
package dy.android.at.pighunter.network.protocol;

import java.io.Serializable;

public class GamePacket implements Serializable {
	private static final long serialVersionUID = 4199476657222131176L;
	
	/**
	 * Values run from 1 to 13 with no gaps, and MAX_TYPE_VAL equals the highest.
	 */
	public static final int TYPE_MESSAGE = 1;
	public static final int TYPE_TANK_HEARTBEAT = 2;
	public static final int TYPE_TANK_PATH = 3;
	public static final int TYPE_TANK_AIM = 4;
	public static final int TYPE_PROJECTILE = 5;
	public static final int TYPE_TIMESYNC_REQ = 6;
	public static final int TYPE_TIMESYNC_REPLY = 7;
	public static final int TYPE_PLAYER_INFO = 8;
	public static final int TYPE_HIT = 9;
	public static final int TYPE_LIFE = 10;
	public static final int TYPE_OBJECT_REMOVED = 11;
	public static final int TYPE_GAME_CONFIG = 12;
	public static final int TYPE_GAME_ENDED = 13;
	
	public static final int MAX_TYPE_VAL = 13;
	
	public int type;
	public int id;
	public long timestamp;
	
	/**
	 * Returns this unchanged; some subclasses override it to reset part of their own fields and
	 * still return this.
	 */
	public GamePacket scrub() { return this; }
}
