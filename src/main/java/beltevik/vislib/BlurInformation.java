/*
 * Carries the overall blur score as a public int, starting at zero.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class BlurInformation {
    /**
     * Overall blur score
     */
    public int blur_score = 0;
}
