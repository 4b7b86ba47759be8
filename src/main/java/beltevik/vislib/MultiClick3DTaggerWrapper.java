/*
 * Wraps a native tagger created from a fyuse path. computeTagLocations flattens Seed objects into
 * a float array and passes it with the handle to native code. It then rebuilds Seeds from the
 * returned array, and finalize releases the handle.
 */
package beltevik.vislib;

import proguard.KeepNative;

public class MultiClick3DTaggerWrapper {
    protected transient long cPtr;

    protected MultiClick3DTaggerWrapper(long cPtr) {
        this.cPtr = cPtr;
    }

    public MultiClick3DTaggerWrapper(String fyusePath) {
        this.cPtr = createNative(fyusePath);
    }


    private static native float[] computeTagLocationsFromSamplePoints(long cPtr, float[] fArr);

    private static native long createNative(String fyusePath);

    private final native void deleteNative(long cPtr);


    public Seed[] computeTagLocations(Seed[] seeds) {
        // Packs each seed as a frame, x, y triple, so two seeds give six floats with the second
        // seed at indexes 3 to 5.
        float[] tmpArray = new float[(seeds.length * 3)];
        int i = 0;
        for (Seed dSeed : seeds) {
            tmpArray[i * 3] = dSeed.frame;
            tmpArray[(i * 3) + 1] = dSeed.x;
            tmpArray[(i * 3) + 2] = dSeed.y;
            i++;
        }
        float[] seedsOut = computeTagLocationsFromSamplePoints(this.cPtr, tmpArray);
        // Integer division reads whole triples only: a returned length of 7 yields two seeds, and
        // the last float is ignored.
        int numSeeds = seedsOut.length / 3;
        Seed[] result = new Seed[numSeeds];
        for (int index = 0; index < numSeeds; index++) {
            result[index] = new Seed(seedsOut[index * 3], seedsOut[(index * 3) + 1], seedsOut[(index * 3) + 2]);
        }
        return result;
    }

    @Override
    public void finalize() {
        // Zeroing cPtr after deletion keeps a repeated finalize from freeing the handle twice.
        if (this.cPtr != 0) {
            deleteNative(this.cPtr);
            this.cPtr = 0;
        }
    }

    @KeepNative
    public static class Seed {
        public float frame;
        public float x;
        public float y;

        public Seed(float frame2, float x2, float y2) {
            this.frame = frame2;
            this.x = x2;
            this.y = y2;
        }
    }
}
