/*
 * Receives the license result for a ProTanks activity, sets the shared ad flag and both logo ids
 * in LocalConfig to match, and shows the new logo.
 */
package dy.android.at.pighunter;

import android.widget.ImageView;

import dy.android.at.pighunter.config.LocalConfig;
import dy.android.at.pighunter.licensing.LicensingManager;

class ProTanksLicenseCallback implements LicensingManager.Callback {
	final ProTanks tanks;

	ProTanksLicenseCallback(ProTanks tanks) {
		super();
		this.tanks = tanks;
	}

	public void onLicenseRetrieved(boolean hasLicense) {
		// choose ads and logos depending on the license state
		if (!hasLicense) {
			LocalConfig.showAds = true;
			LocalConfig.LOGO_ID = R.drawable.logo_pirate;
			LocalConfig.LOGO_ID_MUTLIPLAYER = R.drawable.logo_pirate_mp;
		} else {
			LocalConfig.showAds = false;
			LocalConfig.LOGO_ID = R.drawable.logo_pro;
			LocalConfig.LOGO_ID_MUTLIPLAYER = R.drawable.logo_pro_mp;
		}

		// Posted to the UI thread because views must be changed there, whatever thread delivers
		// the license result.
		tanks.runOnUiThread(new Runnable() {
			public void run() {
				ImageView logo = (ImageView) tanks.findViewById(R.id.logo);
				logo.setImageResource(LocalConfig.LOGO_ID);
			}
		});

		// Unregistering after one result drops the manager's hold on this callback and its
		// activity.
		LicensingManager.getInstance().setCallback(null);
	}
}
