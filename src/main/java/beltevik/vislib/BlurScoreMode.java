package beltevik.vislib;

import proguard.KeepNative;

// Mode options for calculating and updating the estimated blur score for
// recorded frames
@KeepNative
public enum BlurScoreMode {
    // Do not calculate or update blur scores
    NONE,
    // Calculate and update blur scores based on the entire frame
    ENTIRE_FRAME,
    // Calculate and update blur scores based on a downsampled version of each frame
    DOWNSAMPLED,
    // Calculate and update blur scores based on a central crop of the image
    CENTER_CROP,
    // Calculate and update blur scores based on the stabilization bounding box
    STABILIZATION_BBOX,
}
