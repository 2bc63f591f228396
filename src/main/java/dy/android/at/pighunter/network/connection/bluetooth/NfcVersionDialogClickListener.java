package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 3434 on click, so a later showDialog builds it anew.
 */
class NfcVersionDialogClickListener implements android.content.DialogInterface.OnClickListener
{
  final BluetoothNfcConnectActivity this$0;

  NfcVersionDialogClickListener(BluetoothNfcConnectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(DialogInterface dialog, int id)
  {
    this.this$0.removeDialog(3434);
  }
}
