package com.beltevik.sdk.processor;

/**
 * Reads the frames of a fyuse, see {@link NativeProcessorInterface#getFrameExtractor}.
 */
public interface FrameExtractorInterface {
}
