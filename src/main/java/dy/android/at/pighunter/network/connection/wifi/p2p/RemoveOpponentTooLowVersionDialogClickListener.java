/*
 * Click listener that removes the activity's managed dialog 5434
 * (SHOW_OPPONENT_TOO_LOW_GAME_VERSION) for any button, so onCreateDialog builds it anew next time.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.DialogInterface;

class RemoveOpponentTooLowVersionDialogClickListener implements DialogInterface.OnClickListener {
	final WiFiDirectActivity activity;

	RemoveOpponentTooLowVersionDialogClickListener(WiFiDirectActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.removeDialog(5434);
	}
}
