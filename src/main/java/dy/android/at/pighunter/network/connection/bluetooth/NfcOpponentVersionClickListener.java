package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 5434 on click, so a later showDialog builds it anew.
 */
class NfcOpponentVersionClickListener implements android.content.DialogInterface.OnClickListener
{
  final BluetoothNfcConnectActivity this$0;

  NfcOpponentVersionClickListener(BluetoothNfcConnectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    this.this$0.removeDialog(5434);
  }
}
