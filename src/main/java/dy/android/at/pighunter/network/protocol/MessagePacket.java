/*
 * Text packet tagged TYPE_MESSAGE; every constructor chains to this() so type is set before
 * message or what.
 */
package dy.android.at.pighunter.network.protocol;

public class MessagePacket extends GamePacket {
	private static final long serialVersionUID = 5770280188987315794L;
	
	public MessagePacket() {
		type = TYPE_MESSAGE;
	}
	
	public MessagePacket(String message) {
		this();
		this.message = message;
	}
	
	public MessagePacket(int what) {
		this();
		this.what = what;
	}
	
	public MessagePacket(String message, int what) {
		this();
		this.message = message;
		this.what = what;
	}
	
	public String message = "";
	public int what = -1;
	
	@Override
	public String toString() {
		// Returns the raw message, which is empty when only what was given.
		return message;
	}
}
