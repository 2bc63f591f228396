/*
 * Turns string values, mostly attributes read from level XML, into floats, integers, booleans and
 * resource ids. Each method trims its input first. A null value, a malformed value or a failed
 * lookup becomes a ParseException whose message names the value, so a caller needs only one catch.
 */
package dy.android.at.pighunter.level;

import java.lang.reflect.Field;

/**
 * Parses the string arguments of level objects. Missing or bad input throws
 * {@link ParseException}, never another exception.
 */
public class ArgsParser {

	public static class ParseException extends Exception {
		private static final long serialVersionUID = 5136468339581230917L;

		public ParseException(String message) {
			super(message);
		}
	}

	public static float parseFloat(String value) throws ParseException {
		if (value == null) {
			throw new ParseException("missing float");
		}
		float f;
		try {
			// Trimming lets padded values such as " 12.5 " through.
			f = Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw new ParseException("not a float: " + value);
		}
		// Float.parseFloat accepts "NaN" and "Infinity", so those are refused here.
		if (Float.isNaN(f) || Float.isInfinite(f)) {
			throw new ParseException("not a finite float: " + value);
		}
		return f;
	}

	/**
	 * Parses the argument <code>key</code> of a level object.
	 */
	public static float parseFloat(LevelLoader.Level.Object o, String key) throws ParseException {
		if (o.args == null) {
			throw new ParseException("no arguments for " + key);
		}
		// An absent key yields null, which the other overload reports as a missing float.
		return parseFloat(o.args.get(key));
	}

	public static int parseInteger(String value) throws ParseException {
		if (value == null) {
			throw new ParseException("missing integer");
		}
		try {
			// There is no range check: any value that fits in an int, negatives included, is
			// accepted, while "3.0" is rejected.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw new ParseException("not an integer: " + value);
		}
	}

	/**
	 * Accepts "true" and "false" in any case.
	 */
	public static boolean parseBoolean(String value) throws ParseException {
		if (value != null) {
			String v = value.trim();
			if (v.equalsIgnoreCase("true")) {
				return true;
			} else if (v.equalsIgnoreCase("false")) {
				return false;
			}
		}
		throw new ParseException("not a boolean: " + value);
	}

	/**
	 * Finds the resource id named <code>name</code> among the int fields of an R class, e.g.
	 * <code>parseTextureId(new R.drawable(), "bullet")</code>.
	 */
	public static int parseTextureId(Object rClass, String name) throws ParseException {
		if (rClass == null || name == null) {
			throw new ParseException("missing texture name");
		}
		try {
			Field f = rClass.getClass().getField(name.trim());
			// A public field of any other type is not taken as an id.
			if (f.getType() != int.class) {
				throw new ParseException("not a resource id: " + name);
			}
			// For a static field the instance passed in is ignored, so any R.drawable object
			// serves.
			return f.getInt(rClass);
		} catch (NoSuchFieldException e) {
			throw new ParseException("no texture named " + name);
		} catch (IllegalAccessException e) {
			throw new ParseException("no texture named " + name);
		} catch (SecurityException e) {
			throw new ParseException("no texture named " + name);
		}
	}
}
