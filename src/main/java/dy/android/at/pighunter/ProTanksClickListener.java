/*
 * Click listener bound to a ProTanks activity, which it keeps in a final field from construction.
 */
package dy.android.at.pighunter;

import android.view.View;
import android.view.View.OnClickListener;

class ProTanksClickListener implements OnClickListener {
	final ProTanks tanks;
	
	ProTanksClickListener(ProTanks tanks) {
		super();
		this.tanks = tanks;
	}
	
	@Override
	public void onClick(View v) {
	
	}
}
