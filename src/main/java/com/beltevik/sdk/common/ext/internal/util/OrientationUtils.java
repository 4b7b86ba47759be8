package com.beltevik.sdk.common.ext.internal.util;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import proguard.KeepLib;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class OrientationUtils {
  public final static int ORIENTATION_PORTRAIT = 0;
  public final static int ORIENTATION_DEFAULT = 1;
  public final static int ORIENTATION_REVERSE_PORTRAIT = 2;
  public final static int ORIENTATION_REVERSE_LANDSCAPE = 3;


  /**
   * Combines two angles in 0..360 into a quadrant. For 90 and 180: 90 + 180 - 90 = 180, index 2,
   * ORIENTATION_REVERSE_LANDSCAPE. For 0 and 0: -90 wraps to 270, index 3.
   */
  public static int getRelativeOrientation(int rotationBegin, int rotationEnd) {

    if (rotationBegin < 0) {
      // These orientation can not be valid;
      return ORIENTATION_DEFAULT;
    }

    if (rotationEnd < 0) {
      // Prevent IndexOutOfBoundsException
      return ORIENTATION_DEFAULT;
    }

    rotationBegin = rotationEnd + rotationBegin - 90; //Combine both rotations, shifted by 90
    // degrees, and wrap into a positive loop
    if (rotationBegin < 0) {
      rotationBegin = 360 + rotationBegin;
    }

    if (rotationBegin >= 360) {
      rotationBegin = rotationBegin - 360;
    }

    // A single wrap keeps the index in 0..3 only while both inputs stay within 0..360.
    return ANGLE_TO_ORIENTATION[rotationBegin / 90];
  }


  public final static int[] ANGLE_TO_ORIENTATION = {
      ORIENTATION_DEFAULT, ORIENTATION_PORTRAIT,
      ORIENTATION_REVERSE_LANDSCAPE, ORIENTATION_REVERSE_PORTRAIT
  };

  /**
   * @param rotationEnd [0 - 360], -1 if invalid orientation.
   *
   * @return Returns a orientation code (0 - 3), or ORIENTATION_DEFAULT if the angle is missing
   * or invalid.
   */
  public static int fromAngle(@Nullable final Integer rotationEnd) {
    // For example, 90 maps to index 0, ORIENTATION_DEFAULT. 0 wraps from -90 to 270, giving
    // ORIENTATION_REVERSE_PORTRAIT.
    if (rotationEnd == null || rotationEnd < 0) {
      // Prevent IndexOutOfBoundsException
      return ORIENTATION_DEFAULT;
    }
    int rotationBegin = rotationEnd - 90; //Shift by 90 degrees, not relative.
    if (rotationBegin < 0) {
      rotationBegin = 360 + rotationBegin;
    }
    if (rotationBegin >= 360) {
      rotationBegin = rotationBegin - 360;
    }
    return ANGLE_TO_ORIENTATION[rotationBegin / 90];
  }


  @KeepLib
  public static int normalizeOrientation(int orientation)
  {
    if( orientation == -1 )
      return orientation;

    // Snaps to quadrants: 46..135 gives 180, 136..225 gives 270, and 226..315 gives 0. Anything
    // else, including 0..45, above 315 and negatives other than -1, gives 90.
    if( orientation > 45 && orientation <= 315) {
      if (orientation <= 135) {
        orientation = 180;
      } else if (orientation <= 225) {
        orientation = 270;
      } else {
        orientation = 0;
      }
    }else {
      orientation = 90;
    }

    return orientation;
  }

}
