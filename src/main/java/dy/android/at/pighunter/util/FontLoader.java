package dy.android.at.pighunter.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Load and cache activity fonts for extending activities.
 */
public class FontLoader {

	private static Typeface thf;
	private static Typeface charis;
	/**
	 * Both fonts are loaded by the first getter call and then shared by every caller; the context
	 * is only used that once.
	 */
	private static boolean mFontsLoaded = false;
	
	private static void loadFonts(final Context c) {
		// try to load title font
    	try {
    		// A missing or unreadable asset falls back to the default normal typeface, so the
    		// getters do not return null after loading.
    		thf = Typeface.createFromAsset(c.getAssets(), "fonts/TrashHand.TTF");
    	} catch(RuntimeException e) {
    		Log.e("Unable to title load font. Using default.");
    		thf = Typeface.defaultFromStyle(Typeface.NORMAL);
    	}
    	
    	// try to load info text font
    	try {
        	charis = Typeface.createFromAsset(c.getAssets(), "fonts/CharisSILBI.ttf");    		
    	} catch(RuntimeException e) {
    		Log.e("Unable to load info text font. Using default.");
    		charis = Typeface.defaultFromStyle(Typeface.NORMAL);    		
    	}
    	
    	// finish
    	mFontsLoaded = true;
	}
	
	/**
	 * Return our title font.
	 * 
	 * @param c the context
	 * @return the typeface
	 */
	public static Typeface getTitleFont(final Context c) {
		if (!mFontsLoaded) {
			loadFonts(c);
		}
		return thf;
	}
	
	/**
	 * Return the info font.
	 * 
	 * @param c the context
	 * @return the typeface
	 */
	public static Typeface getInfoTextFont(final Context c) {
		if (!mFontsLoaded) {
			loadFonts(c);
		}
		return charis;
	}
	
}
