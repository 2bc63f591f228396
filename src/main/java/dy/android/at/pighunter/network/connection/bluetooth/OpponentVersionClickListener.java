/*
 * Connects a button press in BluetoothActivity to dropping the activity's managed dialog 5434.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Button listener that removes dialog 5434, SHOW_OPPONENT_TOO_LOW_GAME_VERSION.
 */
class OpponentVersionClickListener implements android.content.DialogInterface.OnClickListener {

	final BluetoothActivity mActivity;
	
	OpponentVersionClickListener(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		// The button id is not looked at, so every button this is set on does the same.
		mActivity.removeDialog(5434);
	}
}
