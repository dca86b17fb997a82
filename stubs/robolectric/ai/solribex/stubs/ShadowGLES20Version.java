/*
 * Stand-in for the GPU driver's version string on the host (Robolectric). Robolectric's GLES20
 * shadow answers glGenTextures, glCreateProgram and the status queries, but glGetString gives
 * null, so PixelTransfer would see no current GLES context. This shadow keeps all of that and
 * answers GL_VERSION with an OpenGL ES 3.0 string. robolectric.properties registers it.
 */
package ai.solribex.stubs;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowGLES20Version extends ShadowGLES20 {
  @Implementation
  protected static String glGetString(int name) {
    return name == GLES20.GL_VERSION ? "OpenGL ES 3.0 host stand-in" : null;
  }
}
