/*
 * Reports whether the device has a game rotation vector sensor or a gyroscope. Each check uses the
 * given SensorManager or, when that is null, the one obtained from the context.
 */
package com.beltevik.sdk.viewer.internal.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.RestrictTo;

import proguard.KeepLib;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class SensorUtils {

  public static boolean hasGameRotationVectorSensor(Context ctx, SensorManager mgr) {
    // If getSystemService also yields null, the method answers false instead of throwing.
    if (mgr == null) mgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    if (mgr != null) {
      Sensor sensor = mgr.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
      return sensor != null;
    }
    return false;
  }

  @KeepLib
  public static boolean hasGyroscope(Context ctx, SensorManager mgr) {
    if (mgr == null) mgr = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    if (mgr != null) {
      Sensor gyroscopeSensor = mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
      return gyroscopeSensor != null;
    }
    return false;
  }
}
