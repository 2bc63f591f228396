/*
 * Splits the description at ';', builds one shape per part and wraps several in a compound. Each
 * part's tokens are read in two passes: numbers up to the first keyword, then keyword groups. The
 * type name picks the shape, which must get exactly the count of numbers it needs. Any parse error
 * becomes an IllegalArgumentException.
 */
package dy.android.at.pighunter.collision;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the collision shape a level file describes. A description is one or more parts
 * separated by ';' (more than one part gives a {@link CompoundShape}); each part is
 *
 * <pre>
 * rectangle WIDTH HEIGHT
 * circle RADIUS
 * polygon X1 Y1 X2 Y2 X3 Y3 ...
 * </pre>
 *
 * optionally followed by <code>rotate DEGREES</code> and <code>offset X Y</code>, e.g.
 * "rectangle 200 20 rotate 30; circle 20 offset 100 0".
 */
public class ShapeFactory {

	/**
	 * @throws IllegalArgumentException on a description it can't read
	 */
	public static Shape createShape(String description) {
		if (description == null) {
			throw new IllegalArgumentException("no shape");
		}
		// String.split drops trailing empty parts, so "circle 5;" is one circle, while an empty
		// part in the middle fails as an unknown type.
		String[] parts = description.split(";");
		if (parts.length == 1) {
			return createPart(parts[0]);
		}
		CompoundShape compound = new CompoundShape();
		for (String part : parts) {
			compound.addShape(createPart(part));
		}
		return compound;
	}

	private static Shape createPart(String part) {
		// Example: "circle 20 offset 100 0" gives tokens [circle, 20, offset, 100, 0], numbers
		// [20] and offset (100, 0).
		String[] tokens = part.trim().split("\\s+");
		List<Float> numbers = new ArrayList<Float>();
		float rotation = 0;
		int offsetX = 0, offsetY = 0;
		int i = 1;
		try {
			// A number after a keyword group falls to the else branch below and is refused.
			while (i < tokens.length && !tokens[i].equals("rotate") && !tokens[i].equals("offset")) {
				numbers.add(Float.parseFloat(tokens[i++]));
			}
			while (i < tokens.length) {
				if (tokens[i].equals("rotate") && i + 1 < tokens.length) {
					rotation = Float.parseFloat(tokens[i + 1]);
					i += 2;
				} else if (tokens[i].equals("offset") && i + 2 < tokens.length) {
					// Offsets are read as integers, so "offset 1.5 0" fails.
					offsetX = Integer.parseInt(tokens[i + 1]);
					offsetY = Integer.parseInt(tokens[i + 2]);
					i += 3;
				} else {
					throw new IllegalArgumentException("bad shape: " + part);
				}
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("bad shape: " + part);
		}

		Shape shape;
		String type = tokens[0];
		int n = numbers.size();
		// Rectangle needs 2 numbers, circle 1, and polygon an even count of at least 6, three
		// points.
		if (type.equals("rectangle") && n == 2) {
			Rectangle r = new Rectangle();
			r.mW = numbers.get(0);
			r.mH = numbers.get(1);
			shape = r;
		} else if (type.equals("circle") && n == 1) {
			Circle c = new Circle();
			c.radius = numbers.get(0);
			shape = c;
		} else if (type.equals("polygon") && n >= 6 && n % 2 == 0) {
			float[] points = new float[n];
			for (int k = 0; k < n; k++) {
				points[k] = numbers.get(k);
			}
			Polygon p = new Polygon();
			p.setPoints(points);
			shape = p;
		} else {
			throw new IllegalArgumentException("bad shape: " + part);
		}
		shape.setRotation(rotation);
		shape.setOffset(offsetX, offsetY);
		// vertices and bounds stay valid until the entity moves the shape to its place
		shape.setPosition(0, 0);
		return shape;
	}
}
