/*
 * When a dialog is cancelled, removes the own-version warning from the activity's managed dialogs,
 * so the next showDialog call builds it again instead of reusing it.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.DialogInterface;

class VersionDialogCancelListener implements DialogInterface.OnCancelListener
{
    final WiFiActivity activity;

    VersionDialogCancelListener( WiFiActivity ac )
    {
        activity = ac;
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        // 3434: own game version too low
        if ( dialog != null )
            activity.removeDialog( 3434 );
    }
}
