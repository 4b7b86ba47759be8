package com.beltevik.sdk.common.ext;

/** Where a camera frame's IMU samples come from; the frame makes one for itself. */
public class IMUSource {
}
