/*
 * Cancel listener that makes WiFiDirectActivity drop its managed dialog 5434, the
 * SHOW_OPPONENT_TOO_LOW_GAME_VERSION id, so a later showDialog rebuilds it.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.DialogInterface;

class RemoveOpponentTooLowVersionDialogCancelListener implements DialogInterface.OnCancelListener {
	final WiFiDirectActivity activity;

	RemoveOpponentTooLowVersionDialogCancelListener(WiFiDirectActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		// A null dialog leaves the managed dialog in place.
		if (dialog != null) {
			activity.removeDialog(5434);
		}
	}
}
