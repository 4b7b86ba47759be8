/*
 * Single processor instance that turns each request into a ProcessingJob and submits it to the job
 * executor it extends. Every public request goes through the three-argument prepareForViewing.
 * Parameters set through setFyuseProcessorParameters apply to the jobs built after the call. Image
 * requests turn prefetch on, and plain viewing requests turn it off.
 */
package com.beltevik.sdk.processor;

import com.beltevik.sdk.processor.internal.ProcessingJob;
import com.beltevik.sdk.processor.internal.job.JobExecutor;

import java.io.File;

import proguard.KeepPublic;

/**
 * The {@link Processor}: runs one processing job per fyuse folder on its own thread.
 */
@KeepPublic
public class FyuseProcessor extends JobExecutor implements Processor {

  /**
   * Created eagerly, so getInstance always returns this same object.
   */
  private static final FyuseProcessor INSTANCE = new FyuseProcessor();

  private FyuseProcessorParameters parameters;

  private FyuseProcessor() {
    super("FyuseProcessor");
  }

  public static FyuseProcessor getInstance() {
    return INSTANCE;
  }

  public void setFyuseProcessorParameters(FyuseProcessorParameters parameters) {
    this.parameters = parameters;
  }

  @Override
  public ProcessItem prepareForViewing(File file, ProcessorListener listener) {
    return prepareForViewing(file, listener, false);
  }

  /**
   * @param prefetch passed on to the stabilizer, which then reports progress with preview images
   */
  public ProcessItem prepareForViewing(File file, ProcessorListener listener, boolean prefetch) {
    // The parameters are read when the job is built, so they must be set before this call to take
    // effect. They are null if they were never set.
    ProcessingJob job = new ProcessingJob.Builder(file, jobCallback)
        .setParameters(parameters)
        .setPrefetch(prefetch)
        .build();
    return submit(job, listener);
  }

  @Override
  public ProcessItem requestImagesAtDegreeList(File file, ProcessedImageListener listener, double[] degrees) {
    return prepareForViewing(file, listener, true);
  }

  @Override
  public ProcessItem requestImagesAtInterval(File file, ProcessedImageListener listener, int interval) {
    return prepareForViewing(file, listener, true);
  }
}
