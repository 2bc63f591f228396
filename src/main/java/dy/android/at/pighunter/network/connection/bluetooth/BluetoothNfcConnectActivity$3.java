package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 3434 on click, so a later showDialog builds it anew.
 */
class BluetoothNfcConnectActivity$3 implements android.content.DialogInterface.OnClickListener
{
  final BluetoothNfcConnectActivity this$0;

  BluetoothNfcConnectActivity$3(BluetoothNfcConnectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    this.this$0.removeDialog(3434);
  }
}
