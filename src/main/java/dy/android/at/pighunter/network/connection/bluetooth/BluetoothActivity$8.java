package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

class BluetoothActivity$8 implements android.content.DialogInterface.OnClickListener {

	final BluetoothActivity mActivity;
	
	BluetoothActivity$8(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	public void onClick(DialogInterface dialog, int id)
	{
		// Removes dialog 3434, SHOW_TOO_LOW_GAME_VERSION, so it is rebuilt next time.
		mActivity.removeDialog(3434);
	}
}
