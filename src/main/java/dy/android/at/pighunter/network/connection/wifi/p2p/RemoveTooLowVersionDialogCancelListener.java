/*
 * Cancel listener that removes the activity's managed dialog 3434 (SHOW_TOO_LOW_GAME_VERSION) when
 * given a non-null dialog, so it is rebuilt when next shown.
 */
package dy.android.at.pighunter.network.connection.wifi.p2p;

import android.content.DialogInterface;

class RemoveTooLowVersionDialogCancelListener implements DialogInterface.OnCancelListener {
	final WiFiDirectActivity activity;

	RemoveTooLowVersionDialogCancelListener(WiFiDirectActivity activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		if (dialog != null) {
			activity.removeDialog(3434);
		}
	}
}
