/*
 * Never reads packageName, so every package is refused, the app's own included.
 */
package dy.android.at.pighunter.licensing;

/**
 * Stand-in for the market's licence server, which this machine lacks: it always refuses.
 */
class LicenseServer {

	static boolean isLicensed(String packageName) {
		return false;
	}
}
