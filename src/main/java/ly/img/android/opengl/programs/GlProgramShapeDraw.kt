/*
 * Holds two lazily linked GL programs that share one vertex shader: one samples a sampler2D, the
 * other a samplerExternalOES. setUniformImage records which program the texture needs and sets
 * that program's image and texture-matrix uniforms. use then selects that program, and
 * blitToViewPort draws a full-viewport quad through it. Programs are built on first request, so
 * calls need a current GL context.
 */
package ly.img.android.opengl.programs

import android.opengl.GLES11Ext
import android.opengl.GLES20
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * Draws a texture, 2D or external (OES): each kind has its own shader variant, chosen by the
 * texture given to [setUniformImage]. Both variants bind the same attribute locations, so a shape
 * enabled before the choice still feeds the right one.
 */
class GlProgramShapeDraw {
  /**
   * GL program names, one per variant; 0 means not yet linked.
   */
  private val programs = IntArray(2)
  private var variant = 0

  /**
   * A unit rect with a 1x1 texture and no container: corner (0,1) gets position (-1,-1) and
   * texture coordinate (0,0), so the quad covers clip space and the whole texture.
   */
  private val fullViewport by lazy {
    GlRect().apply {
      val rect = MultiRect.obtain(0, 0, 1, 1)
      setTexture(rect, null, 1, 1)
      rect.recycle()
    }
  }

  fun use() {
    GLES20.glUseProgram(program(variant))
  }

  /** Uses the variant for [texture] and binds it as the image to draw. */
  fun setUniformImage(texture: GlTexture) {
    variant = if (texture.target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) 1 else 0
    val program = program(variant)
    GLES20.glUseProgram(program)
    texture.bind(0)
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_image"), 0)
    // The vertex shader multiplies each texture coordinate by this matrix before the fragment
    // shader samples.
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_textureMatrix"), 1, false, texture.textureMatrix, 0)
  }

  /** Draws the image over the whole viewport. */
  fun blitToViewPort() {
    // enable calls use, which picks the variant chosen by the last setUniformImage.
    fullViewport.enable(this)
    fullViewport.draw()
    fullViewport.disable()
  }

  private fun program(variant: Int): Int {
    if (programs[variant] == 0) {
      val program = GLES20.glCreateProgram()
      GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
      GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, if (variant == 1) FRAGMENT_SHADER_EXTERNAL else FRAGMENT_SHADER_2D))
      // Locations are bound before linking, since glBindAttribLocation takes effect at link time.
      GLES20.glBindAttribLocation(program, ATTRIBUTE_POSITION, "a_position")
      GLES20.glBindAttribLocation(program, ATTRIBUTE_TEXTURE_COORDINATE, "a_textureCoordinate")
      GLES20.glLinkProgram(program)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      // A failed link throws IllegalStateException carrying the info log.
      check(status[0] == GLES20.GL_TRUE) { "Linking failed: " + GLES20.glGetProgramInfoLog(program) }
      programs[variant] = program
    }
    return programs[variant]
  }

  private fun shader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    return shader
  }

  companion object {
    const val ATTRIBUTE_POSITION = 0
    const val ATTRIBUTE_TEXTURE_COORDINATE = 1

    private const val VERTEX_SHADER = """
      attribute vec4 a_position;
      attribute vec4 a_textureCoordinate;
      uniform mat4 u_textureMatrix;
      varying vec2 v_textureCoordinate;
      void main() {
        gl_Position = a_position;
        v_textureCoordinate = (u_textureMatrix * a_textureCoordinate).xy;
      }
    """

    private const val FRAGMENT_SHADER_2D = """
      precision mediump float;
      uniform sampler2D u_image;
      varying vec2 v_textureCoordinate;
      void main() {
        gl_FragColor = texture2D(u_image, v_textureCoordinate);
      }
    """

    /**
     * The #extension directive sits at the very start of the string, before any other token.
     */
    private const val FRAGMENT_SHADER_EXTERNAL = """#extension GL_OES_EGL_image_external : require
      precision mediump float;
      uniform samplerExternalOES u_image;
      varying vec2 v_textureCoordinate;
      void main() {
        gl_FragColor = texture2D(u_image, v_textureCoordinate);
      }
    """
  }
}
