/*
 * Checks that ArgsParser turns level argument strings into floats, integers, booleans and drawable
 * ids, and throws ParseException for malformed, null or unknown input.
 */
package dy.android.at.pighunter.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dy.android.at.pighunter.R;

import org.junit.Test;

public class ArgsParserTest {

	/**
	 * Lets a lambda throw the checked ParseException.
	 */
	private interface Parse {
		void run() throws ArgsParser.ParseException;
	}

	/**
	 * Fails the test if the parse returns normally.
	 */
	private static void refuses(Parse p) {
		try {
			p.run();
			fail("accepted bad input");
		} catch (ArgsParser.ParseException e) {
			// expected
		}
	}

	@Test
	public void badOrMissingInputThrowsParseException() throws Exception {
		// Texture names are looked up among the fields of R.drawable.
		assertEquals(R.drawable.lvl_block, ArgsParser.parseTextureId(new R.drawable(), "lvl_block"));

		refuses(() -> ArgsParser.parseFloat((String) null));
		refuses(() -> ArgsParser.parseFloat("12,5"));
		refuses(() -> ArgsParser.parseFloat("NaN"));
		refuses(() -> ArgsParser.parseInteger("1.5"));
		refuses(() -> ArgsParser.parseBoolean("yes"));
		refuses(() -> ArgsParser.parseBoolean(null));
		refuses(() -> ArgsParser.parseTextureId(new R.drawable(), "no_such_texture"));
		refuses(() -> ArgsParser.parseTextureId(new R.drawable(), null));
		// A fresh Level.Object carries no "x" argument.
		refuses(() -> ArgsParser.parseFloat(new LevelLoader.Level.Object(), "x"));
	}
}
