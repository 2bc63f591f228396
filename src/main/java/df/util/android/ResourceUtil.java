/*
 * Looks up a view id at run time by its resource name, in the app's own package.
 */
package df.util.android;

import android.content.Context;

public class ResourceUtil {

	/**
	 * The id resource of the given name in the app's package, or 0 if there is none.
	 */
	public static int getIdResourceIdFromName(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}
}
