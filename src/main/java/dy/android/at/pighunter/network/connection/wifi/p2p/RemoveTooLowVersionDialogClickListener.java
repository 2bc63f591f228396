/*
 * Click listener that removes managed dialog 3434, SHOW_TOO_LOW_GAME_VERSION, whichever button was
 * pressed, so onCreateDialog builds it again when next shown.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.DialogInterface;

class RemoveTooLowVersionDialogClickListener implements DialogInterface.OnClickListener {
	final WiFiDirectActivity activity;

	RemoveTooLowVersionDialogClickListener(WiFiDirectActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(3434);
	}
}
