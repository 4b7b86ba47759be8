/*
 * Static helpers. Two deprecated entry points forward to FyuseProcessorWrapper.startProcessing,
 * and two methods return arrays computed natively from a pose graph file path.
 */
package beltevik.vislib;

public class VislibJavaHelper {
    private static native double[] computeAverageFlow(String poseGraphPath);

    private static native double[] computeRotationDiff(String poseGraphPath);

    @Deprecated
    public static boolean startProcessingWithSize(Object config, String fyusePath, int panoWidth, int panoHeight, boolean useFilter, boolean hasInfoFile, boolean applyStab, ZoomMode zoomMode, boolean computeQuality, boolean fillInHoles) {
        new FyuseProcessorWrapper();
        // ZoomMode is mapped by constant name, so FyuseProcessorWrapper.ZoomMode needs the same
        // names or valueOf throws IllegalArgumentException.
        return FyuseProcessorWrapper.startProcessing(config, fyusePath, panoWidth, panoHeight, useFilter, hasInfoFile, applyStab, FyuseProcessorWrapper.ZoomMode.valueOf(zoomMode.name()), computeQuality, fillInHoles);
    }

    @Deprecated
    public static boolean startProcessing(Object config, String fyusePath, boolean useFilter, boolean hasInfoFile, boolean applyStab, ZoomMode zoomMode, boolean computeQuality, boolean fillInHoles) {
        new FyuseProcessorWrapper();
        // Passes -1 for both width and height, where startProcessingWithSize passes the caller's
        // panoWidth and panoHeight.
        return FyuseProcessorWrapper.startProcessing(config, fyusePath, -1, -1, useFilter, hasInfoFile, applyStab, FyuseProcessorWrapper.ZoomMode.valueOf(zoomMode.name()), computeQuality, fillInHoles);
    }

    public static double[] getAverageFlow(String poseGraphPath) {
        return computeAverageFlow(poseGraphPath);
    }

    public static double[] getRotationDiff(String poseGraphPath) {
        return computeRotationDiff(poseGraphPath);
    }

    /**
     * Matches FyuseProcessorWrapper.ZoomMode by name, and the deprecated start methods convert
     * through name().
     */
    @Deprecated
    public enum ZoomMode {
        NONE,
        FULL,
        FULL_WITH_NONE_FOR_360
    }
}
