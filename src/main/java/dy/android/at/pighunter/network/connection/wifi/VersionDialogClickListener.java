/*
 * On any button press, whatever button id is passed, removes the own-version warning from the
 * activity's managed dialogs, so it is rebuilt next time.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.DialogInterface;

class VersionDialogClickListener implements DialogInterface.OnClickListener
{
    final WiFiActivity activity;

    VersionDialogClickListener( WiFiActivity ac )
    {
        activity = ac;
    }

    @Override
    public void onClick( DialogInterface dialog, int id )
    {
        // 3434: own game version too low
        activity.removeDialog( 3434 );
    }

}
