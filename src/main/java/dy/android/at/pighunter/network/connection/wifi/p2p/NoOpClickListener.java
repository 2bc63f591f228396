/*
 * Dialog click listener whose onClick has no effect; the activity passed in is only kept in a
 * field.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final WiFiDirectActivity activity;

	NoOpClickListener(WiFiDirectActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		// do nothing
	}
}
