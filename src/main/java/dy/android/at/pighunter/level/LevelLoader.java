/*
 * Lists the XML files in the levels asset folder and parses each one with a pull parser into a
 * Level holding its header values and its object entries. It returns the levels that match a mode
 * and an edition, sorted by id. A file that fails in any way is logged and skipped instead of
 * ending the search. Object shapes are only test-built here, and all other object attributes are
 * kept as raw strings.
 */
package dy.android.at.pighunter.level;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.ShapeFactory;
import dy.android.at.pighunter.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the levels shipped in assets/levels/, one XML file per level:
 *
 * <pre>
 * &lt;level id="2" name="..." mode="singleplayer" difficulty="256" preview="lvl_preview_easy"&gt;
 *     &lt;object class="dy.android.at.pighunter.entities.MapObject" x="427" y="240"
 *         texture="lvl_wall_long" shape="rectangle 200 20 rotate 90"/&gt;
 *     &lt;special class="tank-start-point" x="80" y="240"/&gt;
 * &lt;/level&gt;
 * </pre>
 *
 * Every attribute of an object other than class and shape is an argument of its construct
 * method. A level may carry edition="paid" to ship only with that edition.
 */
public class LevelLoader {
	private static final String LEVEL_DIR = "levels";

	/**
	 * Levels are read from the context given to {@link #findCompatibleLevels}.
	 */
	public LevelLoader(Context context) {
	}

	/**
	 * @param mode "singleplayer" or "multiplayer"
	 * @param edition "" for the free edition, "paid" for the paid one
	 * @return the matching levels, ordered by id; a file that can't be read is left out
	 */
	public List<Level> findCompatibleLevels(Context context, String mode, String edition) {
		List<Level> levels = new ArrayList<Level>();
		String[] files;
		try {
			// list returns bare file names, so the folder is prefixed again when each file is
			// opened.
			files = context.getAssets().list(LEVEL_DIR);
		} catch (IOException e) {
			Log.e("no levels: " + e.getMessage());
			return levels;
		}
		for (String file : files) {
			if (!file.endsWith(".xml")) {
				continue;
			}
			try {
				Level l = readLevel(context, LEVEL_DIR + "/" + file);
				// The mode must match exactly, case included. A level without an edition attribute
				// matches every edition, while one with edition="paid" matches only when "paid" is
				// asked for.
				if (l.mMode.equals(mode) && (l.mEdition.length() == 0 || l.mEdition.equals(edition))) {
					levels.add(l);
				}
			} catch (ArgsParser.ParseException e) {
				Log.e("bad level " + file + ": " + e.getMessage());
			}
		}
		// Comparing with < avoids the overflow that subtracting ids of opposite sign could cause.
		// Collections.sort is stable, so levels with equal ids keep the order in which their files
		// were listed.
		Collections.sort(levels, new Comparator<Level>() {
			@Override
			public int compare(Level a, Level b) {
				return a.mId < b.mId ? -1 : (a.mId == b.mId ? 0 : 1);
			}
		});
		return levels;
	}

	private Level readLevel(Context context, String path) throws ArgsParser.ParseException {
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			Level level = null;
			// Only start tags matter; text, comments and end tags are passed over.
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("level")) {
					// A second level tag starts a new Level and drops the objects read so far, so
					// the last level tag in a file wins.
					level = new Level(context);
					// id and difficulty must be integers and name and mode must be non-empty, or
					// the whole file is rejected; preview and edition are optional.
					level.mId = ArgsParser.parseInteger(parser.getAttributeValue(null, "id"));
					level.mName = required(parser, "name");
					level.mMode = required(parser, "mode");
					level.mDifficulty = ArgsParser.parseInteger(parser.getAttributeValue(null, "difficulty"));
					level.mPreview = parser.getAttributeValue(null, "preview");
					String edition = parser.getAttributeValue(null, "edition");
					level.mEdition = edition == null ? "" : edition;
				} else if (level != null && (tag.equals("object") || tag.equals("special"))) {
					Level.Object o = new Level.Object();
					o.special = tag.equals("special");
					o.args = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String name = parser.getAttributeName(i);
						String value = parser.getAttributeValue(i);
						if (name.equals("class")) {
							o.klass = value;
						} else if (name.equals("shape")) {
							o.shape = value;
						} else {
							// Every other attribute, such as x, y or texture, becomes a string
							// argument keyed by its name.
							o.args.put(name, value);
						}
					}
					if (o.klass == null) {
						throw new ArgsParser.ParseException("object without class in " + path);
					}
					if (o.shape != null) {
						try {
							// The shape is built only to prove that it parses; the result is
							// discarded and the string is kept.
							ShapeFactory.createShape(o.shape);
						} catch (IllegalArgumentException e) {
							throw new ArgsParser.ParseException(e.getMessage());
						}
					}
					level.mObjects.add(o);
				}
			}
			// A well-formed file that has no level tag is rejected here.
			if (level == null) {
				throw new ArgsParser.ParseException("no level in " + path);
			}
			return level;
		} catch (IOException e) {
			throw new ArgsParser.ParseException(path + ": " + e.getMessage());
		} catch (XmlPullParserException e) {
			throw new ArgsParser.ParseException(path + ": " + e.getMessage());
		} finally {
			// The stream is closed whether parsing succeeds or throws, and a failure to close it
			// is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static String required(XmlPullParser parser, String attribute) throws ArgsParser.ParseException {
		String value = parser.getAttributeValue(null, attribute);
		// An empty attribute counts as missing.
		if (value == null || value.length() == 0) {
			throw new ArgsParser.ParseException("level without " + attribute);
		}
		return value;
	}

	public static class Level {
		private Context mContext;
		private int mId;
		private String mName;
		private String mMode;
		private String mEdition;
		private int mDifficulty;
		private String mPreview;
		/**
		 * Starts false, and the loader itself never sets it.
		 */
		private boolean mEnabled;
		private List<Object> mObjects = new ArrayList<Object>();

		/**
		 * One entry of a level: an entity built by class name, or a special object (a start
		 * point) the world reads itself.
		 */
		public static class Object {
			public boolean special;
			/**
			 * Taken from the class attribute; an object without one makes the whole file fail.
			 */
			public String klass;
			/**
			 * Never null for objects read by the loader, but empty when the tag had only class and
			 * shape.
			 */
			public Map<String, String> args;
			/**
			 * The shape description for {@link ShapeFactory#createShape(String)}, or null.
			 */
			public String shape;
		}

		Level(Context context) {
			mContext = context;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		/**
		 * @return 255 practice, 256 easy, 257 medium, 666 hard
		 */
		public int getDifficulty() {
			return mDifficulty;
		}

		public List<Object> getObjects() {
			// Returns the live list rather than a copy, so changes made through it show in the
			// level.
			return mObjects;
		}

		/**
		 * @return the package whose code the level's classes come from: this app
		 */
		public String getPackage() {
			return mContext.getPackageName();
		}

		/**
		 * @return the preview drawable the level names, or null
		 */
		public Bitmap getLevelPreview() {
			if (mPreview == null) {
				return null;
			}
			try {
				// The name is looked up among the drawable ids; an unknown name gives null instead
				// of an error.
				int id = ArgsParser.parseTextureId(new R.drawable(), mPreview);
				return BitmapFactory.decodeResource(mContext.getResources(), id);
			} catch (ArgsParser.ParseException e) {
				return null;
			}
		}

		/**
		 * Multiplayer: whether the other phone has this level too.
		 */
		public boolean isEnabled() {
			return mEnabled;
		}

		public void setEnabled(boolean enabled) {
			mEnabled = enabled;
		}

		@Override
		public String toString() {
			return mName;
		}
	}
}
