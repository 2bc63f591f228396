/*
 * Connects cancelling a dialog to BluetoothNfcConnectActivity.removeDialog for id 3434.
 */
package dy.android.at.pighunter.network.connection.bluetooth;

import android.content.DialogInterface;

/**
 * Removes dialog 3434 when it is cancelled, so it is rebuilt next time. Ignores a null dialog.
 */
class NfcVersionDialogCancelListener implements android.content.DialogInterface.OnCancelListener
{
  final BluetoothNfcConnectActivity activity;

  /**
   * The activity is kept because the callback receives only the dialog, and removeDialog belongs
   * to the activity.
   */
  NfcVersionDialogCancelListener(BluetoothNfcConnectActivity activity)
  {
    this.activity = activity;
  }

  public void onCancel(DialogInterface dialog)
  {
    if (dialog != null)
      this.activity.removeDialog(3434);
  }
}
