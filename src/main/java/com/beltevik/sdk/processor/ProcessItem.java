package com.beltevik.sdk.processor;

import com.beltevik.sdk.processor.internal.job.Job2;

import beltevik.vislib.FyuseContainerType;

import java.io.File;

import proguard.KeepPublic;

/**
 * Class for handling process related objects. <br>
 * Normal Usage : Get from {@link Processor#prepareForViewing(File, ProcessorListener)} etc <br>
 * Advanced Usage : Construct on the fly with a {@link Job2}
 */
@SuppressWarnings("WeakerAccess")
@KeepPublic
public class ProcessItem {
  /**
   * The job may be null. cancel, getState and waitForRunners check for that, but getFile and
   * getPath require a non-null job.
   */
  private final Job2 processorJob;
  private ProcessItem parent;
  private ProcessorListener listener;
  private boolean cancelled;

  public ProcessItem(Job2 job, ProcessorListener listener) {
    this.processorJob = job;
    this.listener = listener;
  }

  /**
   * Cancels this processing. Note that no callbacks will happen once cancelled
   */
  public void cancel() {
    // Cancelling removes this item from its job, sets the flag, and then cancels the wrapped
    // parent chain as well.
    if (processorJob != null) {
      processorJob.removeItem(this);
    }
    cancelled = true;
    if (parent != null) {
      parent.cancel();
    }
  }

  /**
   * Gets the work folder for this process task
   *
   * @return the work directory
   */
  public File getFile() {
    return processorJob.getWorkDir();
  }

  public ProcessorListener getListener() {
    return listener;
  }

  /**
   * Get the work directory as a path
   *
   * @return work directory as a path
   */
  public String getPath() {
    return processorJob.getWorkDir().getPath();
  }

  /**
   * Gets the underlying job
   *
   * @return the processor job
   */
  public Job2 getProcessorJob() {
    return processorJob;
  }

  /**
   * Get the current state of the item
   *
   * @return the process state
   */
  public ProcessState getState() {
    // A wrapped item reports its parent's state. It returns null with neither a parent nor a job.
    if (parent != null) {
      return parent.getState();
    }
    if (processorJob != null) {
      return processorJob.getState();
    }
    return null;
  }

  /**
   * Returns if the current process has has been cancelled.
   *
   * @return true if cancelled
   */
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Sets the processor listener
   *
   * @param listener to set
   */
  public void setListener(ProcessorListener listener) {
    this.listener = listener;
  }

  /**
   * Complete any pending work on the current process
   */
  public void waitForRunners() {
    if (processorJob != null) {
      // Without a job this does nothing.
      processorJob.onStart();
    }
  }

  public void wrap(ProcessItem other) {
    // After wrapping, getState and cancel follow the given item.
    this.parent = other;
  }

  @KeepPublic
  public enum ProcessState {
    /**
     * Declaration order differs from level order. Compare by getLevel, not ordinal(); CANCELLED
     * has the highest level.
     */
    INITIAL(0), CANCELLED(3),
    READY_FOR_VIEW(1), READY_FOR_UPLOAD(2);
    private int level;

    ProcessState(int level) {
      this.level = level;
    }

    public static ProcessState interpret(FyuseContainerType c) {
      // Only SEQ_STABILIZED and PROCESSED map to READY_FOR_VIEW. Every other container type maps
      // to INITIAL, and this never yields READY_FOR_UPLOAD or CANCELLED.
      return c == FyuseContainerType.SEQ_STABILIZED || c == FyuseContainerType.PROCESSED ? READY_FOR_VIEW : INITIAL;
    }

    public int getLevel() {
      return level;
    }
  }
}
