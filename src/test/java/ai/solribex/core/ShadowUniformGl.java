/*
 * Test helper: a GL whose current program holds a mat2 "uM", a vec3 array "uOff" of two elements
 * and an ivec2 "uI". Each location holds one element, and glGetUniform writes that element's
 * components at the offset given, as a driver does.
 */
package ai.solribex.core;

import ai.solribex.stubs.ShadowGLES20Version;
import android.opengl.GLES20;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class ShadowUniformGl extends ShadowGLES20Version {
  private static final int PROGRAM = 7;
  private static final String[] NAMES = {"uM", "uOff[0]", "uI"};
  private static final int[] TYPES = {GLES20.GL_FLOAT_MAT2, GLES20.GL_FLOAT_VEC3, GLES20.GL_INT_VEC2};
  /** Locations in order: uM, uOff[0], uOff[1], uI. */
  private static final List<String> LOCATIONS = Arrays.asList("uM", "uOff[0]", "uOff[1]", "uI");
  private static final float[][] VALUES = {{1, 2, 3, 4}, {5, 6, 7}, {8, 9, 10}, {11, 12}};

  @Implementation
  protected static void glGetIntegerv(int pname, int[] params, int offset) {
    if (pname == GLES20.GL_CURRENT_PROGRAM) params[offset] = PROGRAM;
  }

  @Implementation
  protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
    if (program == PROGRAM && pname == GLES20.GL_ACTIVE_UNIFORMS) params[offset] = NAMES.length;
    else ShadowGLES20.glGetProgramiv(program, pname, params, offset);
  }

  @Implementation
  protected static String glGetActiveUniform(int program, int index, int[] size, int sizeOffset,
      int[] type, int typeOffset) {
    size[sizeOffset] = index == 1 ? 2 : 1;
    type[typeOffset] = TYPES[index];
    return NAMES[index];
  }

  @Implementation
  protected static int glGetUniformLocation(int program, String name) {
    return LOCATIONS.indexOf(name);
  }

  @Implementation
  protected static void glGetUniformfv(int program, int location, float[] params, int offset) {
    System.arraycopy(VALUES[location], 0, params, offset, VALUES[location].length);
  }

  @Implementation
  protected static void glGetUniformiv(int program, int location, int[] params, int offset) {
    for (int i = 0; i < VALUES[location].length; i++) params[offset + i] = (int) VALUES[location][i];
  }
}
