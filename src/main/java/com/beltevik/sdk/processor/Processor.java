package com.beltevik.sdk.processor;

import java.io.File;

import proguard.KeepPublic;

/**
 * Parent interface <br>
 * {@link #prepareForViewing(File, ProcessorListener)} is the main entry point to the core fyuse processor.
 * If you require your images to be extracted to be the same resolution, you can use
 * {@link #requestImagesAtDegreeList(File, ProcessedImageListener, double[])} etc. <br><br>
 * <i>Always</i> run the process on a background thread
 */
@KeepPublic
public interface Processor {

  /**
   * Start the threaded processing on this file
   *
   * @param file     to process
   * @param listener to monitor the process
   * @return a process item which can potentially be used to cancel
   */
  ProcessItem prepareForViewing(File file, ProcessorListener listener);

  /**
   * Request to process and download the fyuse and recreate the image set at the correct degree positions. Requires a list of degrees
   *
   * @param file     to process
   * @param listener used to rerun a custom work sequence
   * @param degrees  at which images are expected
   * @return the process item
   */
  ProcessItem requestImagesAtDegreeList(File file, ProcessedImageListener listener, double[] degrees);

  /**
   * Request to process and download to extract the fyuse and recreate the image set at the correct interval positions. For a interval of 2 extract every second image
   *
   * @param file     to process
   * @param listener used to rerun a custom work sequence
   * @param interval at which images are expected
   * @return the process item
   */
  ProcessItem requestImagesAtInterval(File file, ProcessedImageListener listener, int interval);

}
