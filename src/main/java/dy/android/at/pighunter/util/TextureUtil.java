/*
 * Caches one Texture per drawable id in a static map locked on itself, filled by loadBitmap on the
 * GL thread and emptied by destroy. init must run first; until then every load yields an unloaded
 * texture. Failed loads are not cached, so each later call tries the decode again.
 */
package dy.android.at.pighunter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import dy.android.at.pighunter.model.Texture;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads drawables into OpenGL textures, once per resource id until {@link #destroy()}.
 */
public class TextureUtil {
	private static Context sContext;
	private static final HashMap<Integer, Texture> sTextures = new HashMap<Integer, Texture>();

	public static void init(Context context) {
		// The application context is kept so this static field never holds an Activity.
		sContext = context.getApplicationContext();
	}

	/**
	 * Never returns null: a texture that could not be loaded has <code>loaded</code> false.
	 */
	public static Texture loadBitmap(GL10 gl, int resId) {
		synchronized (sTextures) {
			Texture t = sTextures.get(resId);
			if (t != null && t.loaded) {
				return t;
			}
			t = new Texture();
			t.resId = resId;
			Bitmap bitmap = null;
			if (sContext != null) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Keeps the image at its pixel size instead of scaling it for screen density, so
				// width and height are the image's own.
				opts.inScaled = false;
				try {
					bitmap = BitmapFactory.decodeResource(sContext.getResources(), resId, opts);
				} catch (RuntimeException e) {
					Log.e("TextureUtil: can't load texture " + resId, e);
				}
			}
			if (bitmap != null) {
				int[] names = new int[1];
				gl.glGenTextures(1, names, 0);
				t.name = names[0];
				gl.glBindTexture(GL10.GL_TEXTURE_2D, t.name);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
				t.width = bitmap.getWidth();
				// Read before recycle frees the bitmap's pixels; the GL copy made by texImage2D
				// remains.
				t.height = bitmap.getHeight();
				t.loaded = true;
				bitmap.recycle();
				sTextures.put(resId, t);
			}
			return t;
		}
	}

	/**
	 * Forgets the loaded textures; they die with their GL context, so no GL call is made here.
	 */
	public static void destroy() {
		synchronized (sTextures) {
			sTextures.clear();
		}
	}
}
