/*
 * Sets the window flag that keeps the display from dimming or sleeping while the activity is
 * shown.
 */
package df.util.enjoyad.universal;

import android.app.Activity;
import android.view.WindowManager;

public class EnjoyitUniversalMenu {

	/**
	 * Keeps the screen on while the activity's window is shown.
	 */
	public static void screenLightOn(Activity activity) {
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
