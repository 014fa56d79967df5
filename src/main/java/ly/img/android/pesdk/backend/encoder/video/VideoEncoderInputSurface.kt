package ly.img.android.pesdk.backend.encoder.video

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL window surface on a codec's input surface, made current with the context that was
 * current at creation (or, when none was, a context of its own), so the export draws with the
 * textures and framebuffers of the render context.
 */
class VideoEncoderInputSurface(private val surface: Surface?) {
  private var display: EGLDisplay? = EGL14.eglGetCurrentDisplay()
  private var context: EGLContext? = EGL14.eglGetCurrentContext()
  /**
   * Decided at creation; only an owned context is created and destroyed here.
   */
  private val ownsContext = context == EGL14.EGL_NO_CONTEXT
  private val eglSurface: EGLSurface?

  private var previousDisplay: EGLDisplay? = null
  private var previousDraw: EGLSurface? = null
  private var previousRead: EGLSurface? = null
  private var previousContext: EGLContext? = null
  private var enabled = false

  init {
    val configs = arrayOfNulls<EGLConfig>(1)
    val attributes = if (ownsContext) {
      // With no current context, the default display is initialized and an OpenGL ES 2 context is
      // made.
      display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
      EGL14.eglInitialize(display, IntArray(1), 0, IntArray(1), 0)
      // EGL_RECORDABLE_ANDROID asks for a config that a codec's input surface accepts.
      intArrayOf(
          EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
          EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE
      )
    } else {
      // The window surface takes the config of the current context.
      val configId = IntArray(1)
      EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, configId, 0)
      intArrayOf(EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE)
    }
    // Takes the first matching config.
    EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, IntArray(1), 0)
    if (ownsContext) {
      val contextAttributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
      // Created without a share context.
      context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0)
    }
    eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
  }

  /** Makes this surface current; [disable] restores what was current before. */
  fun enable() {
    // Saves what is current so disable can restore it.
    previousDisplay = EGL14.eglGetCurrentDisplay()
    previousDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
    previousRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
    previousContext = EGL14.eglGetCurrentContext()
    EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)
    enabled = true
  }

  fun disable() {
    // A surface that is not enabled has nothing to restore.
    if (!enabled) return
    enabled = false
    // Nothing was current before, so everything is unbound.
    if (previousContext == EGL14.EGL_NO_CONTEXT) {
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    } else {
      EGL14.eglMakeCurrent(previousDisplay, previousDraw, previousRead, previousContext)
    }
  }

  fun setPresentationTime(timeInNanoseconds: Long) {
    // Nanoseconds; must be set before swapBuffers to stamp the frame the codec receives.
    EGLExt.eglPresentationTimeANDROID(display, eglSurface, timeInNanoseconds)
  }

  fun swapBuffers() {
    // Hands the drawn frame to the codec.
    EGL14.eglSwapBuffers(display, eglSurface)
  }

  fun release() {
    // Takes ownership of the Surface: it is released here and must not be used afterwards.
    EGL14.eglDestroySurface(display, eglSurface)
    if (ownsContext) EGL14.eglDestroyContext(display, context)
    surface?.release()
  }

  private companion object {
    const val EGL_RECORDABLE_ANDROID = 0x3142
  }
}
