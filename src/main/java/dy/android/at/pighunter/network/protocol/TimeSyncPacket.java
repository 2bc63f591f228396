/*
 * Time sync packet that starts as TYPE_TIMESYNC_REQ carrying initialTimestamp; convertToReply
 * switches the same object to TYPE_TIMESYNC_REPLY, so toString labels it req or reply.
 */
package dy.android.at.pighunter.network.protocol;

public class TimeSyncPacket extends GamePacket {	
	private static final long serialVersionUID = 6527438589585924355L;
	
	public TimeSyncPacket() {
		type = TYPE_TIMESYNC_REQ;
	}
	
	public long initialTimestamp;
	
	public void convertToReply() {
		type = TYPE_TIMESYNC_REPLY;
	}
	
	@Override
	public String toString() {
		return String.format("{TimeSyncPacket-%s: initial: %d}", 
				(type == TYPE_TIMESYNC_REQ ? "req" : "reply"), initialTimestamp);
	}
}
