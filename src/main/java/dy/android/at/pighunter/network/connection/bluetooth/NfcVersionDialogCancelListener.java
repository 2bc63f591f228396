package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 3434 when it is cancelled, so it is rebuilt next time. Ignores a null dialog.
 */
class NfcVersionDialogCancelListener implements android.content.DialogInterface.OnCancelListener
{
  final BluetoothNfcConnectActivity this$0;

  NfcVersionDialogCancelListener(BluetoothNfcConnectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onCancel(DialogInterface dialog)
  {
    if (dialog != null)
      this.this$0.removeDialog(3434);
  }
}
