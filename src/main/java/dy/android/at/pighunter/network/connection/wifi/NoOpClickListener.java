/*
 * Dialog click listener that takes no action when a button is pressed; it only keeps the activity
 * it is built with.
 */
package dy.android.at.pighunter.network.connection.wifi;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener
{
    final WiFiActivity activity;

    NoOpClickListener( WiFiActivity ac )
    {
        activity = ac;
    }

    @Override
    public void onClick(DialogInterface dialog, int id)
    {

    }
}
