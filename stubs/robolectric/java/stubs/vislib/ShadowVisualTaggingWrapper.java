package stubs.vislib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import beltevik.vislib.VisualTaggingWrapper;

/**
 * Stand-in for VisualTaggingWrapper's natives (vislib_jni's visual tagging, a computer-vision
 * tracker that isn't rebuilt): it tracks nothing, as the processing job's stand-in keeps every
 * frame as it is. The seed point (setSeed: a frame and the point as fractions of the frame) stays
 * where it is in each frame of the range (setFrameLimit frames before and after the seed's
 * frame): processing succeeds, and a query of a frame in the range answers the seed point; a frame
 * outside it answers no location (-1, -1).
 */
@Implements(value = VisualTaggingWrapper.class, isInAndroidSdk = false)
public class ShadowVisualTaggingWrapper {
    private Integer seedFrame;
    private float seedX;
    private float seedY;
    private int range;

    private static ShadowVisualTaggingWrapper of(VisualTaggingWrapper self) {
        return Shadow.extract(self);
    }

    @Implementation
    protected static void setSeedForFrame(long cPtr, VisualTaggingWrapper self, int frame, float x, float y) {
        ShadowVisualTaggingWrapper tagger = of(self);
        tagger.seedFrame = frame;
        tagger.seedX = x;
        tagger.seedY = y;
    }

    @Implementation
    protected static void setFrameRange(long cPtr, VisualTaggingWrapper self, int frames) {
        of(self).range = frames;
    }

    @Implementation
    protected static boolean process(long cPtr, VisualTaggingWrapper self) {
        return of(self).seedFrame != null;
    }

    @Implementation
    protected static boolean queryTagLocationForIntegerFrame(long cPtr, VisualTaggingWrapper self, int frame, float[] xOut, float[] yOut) {
        ShadowVisualTaggingWrapper tagger = of(self);
        boolean inRange = tagger.seedFrame != null && Math.abs(frame - tagger.seedFrame) <= tagger.range;
        xOut[0] = inRange ? tagger.seedX : -1;
        yOut[0] = inRange ? tagger.seedY : -1;
        return inRange;
    }
}
