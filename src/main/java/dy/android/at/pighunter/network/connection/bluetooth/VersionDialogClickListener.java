/*
 * Connects a button press in BluetoothActivity to dropping the activity's managed dialog 3434.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

class VersionDialogClickListener implements android.content.DialogInterface.OnClickListener {

	final BluetoothActivity mActivity;
	
	/**
	 * Stored so onClick, which receives only the dialog and button id, can reach removeDialog.
	 */
	VersionDialogClickListener(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		// Removes dialog 3434, SHOW_TOO_LOW_GAME_VERSION, so it is rebuilt next time.
		mActivity.removeDialog(3434);
	}
}
