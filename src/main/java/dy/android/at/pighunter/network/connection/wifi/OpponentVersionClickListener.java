/*
 * On any button press, whatever button id is passed, removes the opponent version warning from the
 * activity's managed dialogs, so it is rebuilt next time.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.DialogInterface;

class OpponentVersionClickListener implements DialogInterface.OnClickListener
{
    final WiFiActivity activity;

    OpponentVersionClickListener( WiFiActivity ac )
    {
        activity = ac;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {
        // 5434: opponent game version too low
        activity.removeDialog( 5434 );
    }

}
