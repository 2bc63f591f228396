package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

class BluetoothActivity$7 implements android.content.DialogInterface.OnClickListener {
	final BluetoothActivity mActivity;
	
	BluetoothActivity$7(BluetoothActivity bluetoothactivity)
	{
		mActivity = bluetoothactivity;
	}

	/**
	 * Does nothing itself; an AlertDialog button still dismisses the dialog.
	 */
	public void onClick(DialogInterface dialog, int id)
	{
	}
}
