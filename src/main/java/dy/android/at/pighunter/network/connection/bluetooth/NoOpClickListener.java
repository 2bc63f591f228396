/*
 * Lets BluetoothActivity give a dialog button a listener whose press runs no code of its own, the
 * role NfcNoOpClickListener has for the NFC screen.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

class NoOpClickListener implements android.content.DialogInterface.OnClickListener {
	final BluetoothActivity mActivity;
	
	NoOpClickListener(BluetoothActivity bluetoothactivity)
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
