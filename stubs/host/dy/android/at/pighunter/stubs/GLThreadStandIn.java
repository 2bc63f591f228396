/*
 * Unlike the real GLSurfaceView, which throws IllegalStateException on a second setRenderer, this
 * shadow starts another thread on each call and keeps only the newest in mThread.
 */
package dy.android.at.pighunter.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Stand-in for the phone's GL thread and GPU. Under Robolectric a GLSurfaceView never calls its
 * renderer; this shadow of {@link GLSurfaceView} (registered in robolectric.properties) runs it on
 * its own thread as the GL thread would: onSurfaceCreated, onSurfaceChanged with the view's size
 * (854x480 while the view has none, and again when the size changes), then onDrawFrame about
 * every 20 ms. Its GL object draws nothing, gives out texture names and returns defaults.
 * onPause/onResume pause and resume drawing; it stops when the view is detached or the
 * application that made it is gone (the next test).
 */
@Implements(GLSurfaceView.class)
public class GLThreadStandIn extends ShadowSurfaceView {

	@RealObject
	private GLSurfaceView mView;

	private Thread mThread;

	private volatile boolean mRunning, mPaused;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		final Object app = RuntimeEnvironment.application;
		mRunning = true;
		mThread = new Thread("GLThread stand-in") {
			@Override
			public void run() {
				GL10 gl = newGL();
				int w = 0, h = 0;
				// The real view passes the chosen EGLConfig here; this passes null.
				renderer.onSurfaceCreated(gl, null);
				while (mRunning && app == RuntimeEnvironment.application) {
					if (!mPaused) {
						int vw = mView.getWidth(), vh = mView.getHeight();
						if (vw <= 0 || vh <= 0) {
							vw = w > 0 ? w : 854;
							vh = h > 0 ? h : 480;
						}
						if (vw != w || vh != h) {
							w = vw;
							h = vh;
							renderer.onSurfaceChanged(gl, w, h);
						}
						renderer.onDrawFrame(gl);
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		mThread.setDaemon(true);
		// As on the phone, the surface comes once the app's own thread is free, after onCreate.
		final Thread thread = mThread;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				thread.start();
			}
		});
	}

	@Implementation
	protected void onPause() {
		// A real GLSurfaceView releases its EGL context on pause unless asked to preserve it, so
		// onSurfaceCreated runs again after resume; here drawing just stops and resumes on the
		// same surface.
		mPaused = true;
	}

	@Implementation
	protected void onResume() {
		mPaused = false;
	}

	@Implementation
	protected void onDetachedFromWindow() {
		if (mThread != null) {
			mRunning = false;
			mThread.interrupt();
			try {
				mThread.join();
			} catch (InterruptedException e) {
			}
			mThread = null;
		}
		reflector(ViewReflector.class, mView).onDetachedFromWindow();
	}

	/**
	 * A GL object that draws nothing: glGenTextures hands out 1, 2, 3, ...; every other call
	 * returns its type's default.
	 */
	private static GL10 newGL() {
		InvocationHandler handler = new InvocationHandler() {
			private int mNextName = 1;

			@Override
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (name.equals("glGenTextures")) {
					int n = (Integer) args[0];
					for (int i = 0; i < n; i++) {
						if (args[1] instanceof IntBuffer) {
							IntBuffer b = (IntBuffer) args[1];
							b.put(b.position() + i, mNextName++);
						} else {
							((int[]) args[1])[(Integer) args[2] + i] = mNextName++;
						}
					}
					return null;
				}
				if (name.equals("equals")) {
					return proxy == args[0];
				}
				if (name.equals("hashCode")) {
					return System.identityHashCode(proxy);
				}
				if (name.equals("toString")) {
					return "GL stand-in";
				}
				Class<?> t = m.getReturnType();
				if (t == boolean.class) {
					return false;
				}
				if (t == int.class) {
					return 0;
				}
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class, GL11.class, GL11Ext.class }, handler);
	}

	@ForType(GLSurfaceView.class)
	interface ViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
