/*
 * Reads every shipped level the way the game finds them and checks each one fully. It checks order
 * and count, unique names, the app's package and a preview. Every special object must be a start
 * point with parsable x and y, every texture argument must name a drawable, and every shape string
 * must build.
 */
package dy.android.at.pighunter.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dy.android.at.pighunter.R;
import dy.android.at.pighunter.collision.ShapeFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {

	@Test
	public void shippedLevelsAreFoundInOrderAndRead() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		LevelLoader loader = new LevelLoader(context);
		List<LevelLoader.Level> single = loader.findCompatibleLevels(context, "singleplayer", "paid");
		List<LevelLoader.Level> multi = loader.findCompatibleLevels(context, "multiplayer", "paid");

		// The singleplayer levels come back in rising difficulty.
		assertEquals(4, single.size());
		int[] difficulties = { 255, 256, 257, 666 };
		for (int i = 0; i < 4; i++) {
			assertEquals(difficulties[i], single.get(i).getDifficulty());
		}
		assertEquals(2, multi.size());

		Set<String> names = new HashSet<String>();
		Set<String> classes = new HashSet<String>();
		for (List<LevelLoader.Level> list : Arrays.asList(single, multi)) {
			for (LevelLoader.Level l : list) {
				// Names must be unique across single and multiplayer lists together.
				assertTrue("duplicate name " + l, names.add(l.getName()));
				assertEquals(context.getPackageName(), l.getPackage());
				assertNotNull(l.getLevelPreview());
				int startPoints = 0;
				for (LevelLoader.Level.Object o : l.getObjects()) {
					// Special objects are start points, and exactly two must appear in each level.
					if (o.special) {
						assertTrue(o.klass.endsWith("-start-point"));
						ArgsParser.parseFloat(o, "x");
						ArgsParser.parseFloat(o, "y");
						startPoints++;
						continue;
					}
					// Only the simple class name, after the last dot, is collected.
					classes.add(o.klass.substring(o.klass.lastIndexOf('.') + 1));
					for (Map.Entry<String, String> arg : o.args.entrySet()) {
						// Texture keys are those starting with "texture", such as texture-can, or
						// dest-texture followed by digits. parseTextureId throws for an unknown
						// name.
						if (arg.getKey().startsWith("texture") || arg.getKey().matches("dest-texture-\\d+")) {
							ArgsParser.parseTextureId(new R.drawable(), arg.getValue());
						}
					}
					if (o.shape != null) {
						assertNotNull(ShapeFactory.createShape(o.shape));
					}
				}
				assertEquals(l.getName(), 2, startPoints);
			}
		}
		// The classes used across all levels must be exactly this set, no more and no fewer.
		assertEquals(new HashSet<String>(Arrays.asList("StaticImage", "MapObject", "DestroyableMapObject",
				"ExplodingBall", "SmokingObject", "SprayCan", "PowerUp", "EmitterHolder")), classes);
	}
}
