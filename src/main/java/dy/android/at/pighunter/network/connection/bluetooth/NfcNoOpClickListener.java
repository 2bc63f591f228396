/*
 * Lets BluetoothNfcConnectActivity attach a handler to a dialog button whose press needs no code.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Dialog button listener that does nothing when clicked.
 */
class NfcNoOpClickListener implements android.content.DialogInterface.OnClickListener
{
  final BluetoothNfcConnectActivity activity;

  NfcNoOpClickListener(BluetoothNfcConnectActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Closing the dialog, if it closes, is left to the dialog itself.
   */
  public void onClick(DialogInterface dialog, int id)
  {
  }
}
