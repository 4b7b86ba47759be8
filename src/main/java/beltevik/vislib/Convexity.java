/*
 * Lists two convexity kinds, CONVEX then CONCAVE.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public enum Convexity {
    CONVEX,
    CONCAVE
}
