/*
 * Connects cancelling a dialog in BluetoothActivity to dropping the activity's managed dialog
 * 3434.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

class VersionDialogCancelListener implements android.content.DialogInterface.OnCancelListener {

	final BluetoothActivity mActivity;
	
	/**
	 * The activity is kept because the callback receives only the dialog.
	 */
	VersionDialogCancelListener(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	public void onCancel(DialogInterface dialog)
	{
		// Removes dialog 3434, SHOW_TOO_LOW_GAME_VERSION, only when a dialog is passed in.
		if (dialog != null)
			mActivity.removeDialog(3434);
	}
}
