/*
 * Connects a button press on its dialog to BluetoothNfcConnectActivity.removeDialog for id 5434.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 5434 on click, so a later showDialog builds it anew.
 */
class NfcOpponentVersionClickListener implements android.content.DialogInterface.OnClickListener
{
  final BluetoothNfcConnectActivity activity;

  NfcOpponentVersionClickListener(BluetoothNfcConnectActivity activity)
  {
    this.activity = activity;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    // The button id is not looked at, so every button this is set on does the same.
    this.activity.removeDialog(5434);
  }
}
