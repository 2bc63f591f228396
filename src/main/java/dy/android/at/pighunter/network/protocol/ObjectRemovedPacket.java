/*
 * Packet tagged TYPE_OBJECT_REMOVED naming the removed game object by entityId; toString shows
 * that id.
 */
package dy.android.at.pighunter.network.protocol;

public class ObjectRemovedPacket extends GamePacket {
	private static final long serialVersionUID = -6132499508429721994L;
	
	public ObjectRemovedPacket() {
		type = TYPE_OBJECT_REMOVED;
	}
	
	public int entityId;
	
	@Override
	public String toString() {
		return String.format("{ObjectRemovedPacket: %d}", entityId);
	}

}
