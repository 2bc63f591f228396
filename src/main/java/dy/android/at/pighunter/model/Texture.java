package dy.android.at.pighunter.model;

/**
 * Keeps track of an OpenGL texture's name, source resource, width and
 * height.
 */
public class Texture {
	/**
	 * name is the OpenGL texture name and resId the resource it came from.
	 */
	public int name, height, width, resId;
	public boolean loaded;
}
