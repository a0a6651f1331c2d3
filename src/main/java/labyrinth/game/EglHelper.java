package labyrinth.game;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * The EGL display, config and context that the game thread renders with in 3D. The window surface
 * is made by the game thread for its SurfaceHolder; finish() releases all of it.
 */
final class EglHelper {
	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;

	void init(final int[] configSpec) {
		egl = (EGL10) EGLContext.getEGL();
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		egl.eglInitialize(eglDisplay, new int[2]);
		final EGLConfig[] configs = new EGLConfig[1];
		egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, new int[1]);
		eglConfig = configs[0];
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		eglSurface = null;
	}

	void finish() {
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
