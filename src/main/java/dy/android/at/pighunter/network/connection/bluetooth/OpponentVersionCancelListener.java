/*
 * Connects cancelling a dialog in BluetoothActivity to removeDialog, so the activity's next
 * showDialog for 5434 does not reuse the cancelled one.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Cancel listener that removes dialog 5434, SHOW_OPPONENT_TOO_LOW_GAME_VERSION, when a dialog is
 * given.
 */
class OpponentVersionCancelListener implements android.content.DialogInterface.OnCancelListener {

	final BluetoothActivity mActivity;
	
	/**
	 * The activity is kept because the callback receives only the dialog.
	 */
	OpponentVersionCancelListener(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	public void onCancel(DialogInterface dialog)
	{
		if (dialog != null)
			mActivity.removeDialog(5434);
	}
}
