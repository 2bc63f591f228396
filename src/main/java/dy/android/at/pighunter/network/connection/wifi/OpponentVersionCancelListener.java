/*
 * When a dialog is cancelled, removes the opponent version warning from the activity's managed
 * dialogs, so the next showDialog call builds it again instead of reusing it.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.DialogInterface;

class OpponentVersionCancelListener implements DialogInterface.OnCancelListener
{
    final WiFiActivity activity;

    OpponentVersionCancelListener( WiFiActivity ac )
    {
        activity = ac;
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        // 5434: opponent game version too low
        if ( dialog != null )
            activity.removeDialog( 5434 );
    }
}
