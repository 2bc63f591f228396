/*
 * Tells whether a string is null or has no characters.
 */
package df.util.type;

public class StringUtil {

	public static boolean empty(String s) {
		return s == null || s.length() == 0;
	}
}
