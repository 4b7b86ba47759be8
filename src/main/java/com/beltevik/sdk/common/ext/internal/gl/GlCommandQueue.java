package com.beltevik.sdk.common.ext.internal.gl;

import android.annotation.SuppressLint;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.opengl.EglCore;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides dedicated OpenGL Command Queue on a Background thread. It will use a
 * separated EGL context which will share all resources with a provided "Sharing context".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX) public class GlCommandQueue extends Thread {

  private static final String TAG = "OpenGLCommandQueue";

  private boolean ready = false;


  private static final int MSG_INIT = 1;
  private static final int MSG_RELEASE = 2;
  private static final int MSG_EXECUTE = 3;

  /**
   * Shared across instances, so every queue thread gets a distinct name, e.g. "GLCQueue - 1",
   * "GLCQueue - 2".
   */
  private static AtomicInteger threadCounter = new AtomicInteger(0);

  private EglCore glContext;

  private final Object releaseLock = new Object();
  /**
   * Single permit. A blocking submit holds it from before posting until the handler gives it back
   * after running the command, so only one blocking submission is pending at a time.
   */
  private final Semaphore processLock = new Semaphore(1);

  /**
   * Counts execute messages posted but not yet handled. The handler decrements it even when the
   * command throws, and releaseAndWait polls it.
   */
  public AtomicInteger inFlightCount  = new AtomicInteger(0);
  public Handler handler;
  private Looper looper;
  private volatile boolean initializing = false;
  private volatile boolean initialized = false;
  private volatile boolean released = false;

  private GlCommandQueue() {
    this(2);
  }

  public GlCommandQueue(int shaderVersion)
  {
    this("GLCQueue - ", shaderVersion);
  }

  public GlCommandQueue(String baseName, int shaderVersion) {
    super(baseName+ threadCounter.incrementAndGet());
    // The EGL context is only created here. It is initialized and made current on the queue thread
    // when MSG_INIT is handled.
    glContext = new EglCore(shaderVersion);
  }

  /**
   * tryOrWait true posts and returns at once. False waits up to 5 seconds for the permit and up to
   * 5 more for the command to finish. priority posts ahead of commands already waiting.
   */
  private boolean submit(Command work, boolean tryOrWait, boolean priority) {

    if (tryOrWait && isReleasing()) {
      return false;
    }
    if (!initialized) {
      DLog.warn(TAG, "Not yet initialized");
      return false;
    } else if (released) {
      DLog.warn(TAG, "Release was called");
      return false;
    } else if (isInterrupted()) {
      DLog.warn(TAG, "Already interrupted");
      return false;
    } else if (!ready) {
      DLog.warn(TAG, "Handler not active");
      return false;
    }

    try {
      if (!tryOrWait) {
        if (!processLock.tryAcquire(5, TimeUnit.SECONDS)) {
          //If we did not obtain the lock, the GLQ seems to be blocked.
          DLog.warn(TAG, "Could not acquire processLock (start)");
          return false;
        }
      }
    } catch (InterruptedException e) {
      DLog.error(TAG, "InterruptedException (start)", e);
      return false;
    }

    //In blocking mode the lock has been acquired at this point, even though the message may not
    //be at the head of the Queue.

    final Message msg = Message.obtain(handler, MSG_EXECUTE);
    msg.obj = work;

    // Counted before posting, so a release already in progress sees this message as pending.
    inFlightCount.incrementAndGet();

    if(!tryOrWait){
      // Marks the message so the handler gives the permit back once the command has run.
      msg.arg1 = 1;
    }

    if(priority) {
      handler.sendMessageAtFrontOfQueue(msg);
    } else {
      handler.sendMessage(msg);
    }

    //In non try mode (tryOrWait == false) we will wait until the release blocking call was
    //processed by the Queue because we can not guarantee that a release is still enqueued
    //in time.
    if(!tryOrWait) {
      //Block until message was processed
      //However the released message may be right in front of this message and so will be
      //executed immediately.
      try {
        // This second acquire succeeds only after the handler has released the permit taken above,
        // that is, after the command ran.
        if (!processLock.tryAcquire(5, TimeUnit.SECONDS)) {
          DLog.warn(TAG, "Executing function to slow, could not acquire processLock (wait)");
          // The handler still owns the permit and gives it back once the command has run.
          return false;
        }
        //Release and block again will follow. This is completely dead lock save.
        processLock.release();
        return true;
      } catch (InterruptedException e) {
        DLog.error(TAG, "InterruptedException (wait)", e);
        return false;
      }
    }
    //For best practices this should be true however we expose the option to block until
    //the execution is finished to ensure the execution order.
    return true;
  }


  /**
   * @return Returns the EGL context linked to the Queue
   */
  public EGLContext getEglContext(){
    return glContext.getContext();
  }


  /**
   * Sets the EGL context which should be shared with the queue. Need to be called before the queue
   * is initialized.
   *
   * @param sharedContext , the context to be shared.
   *
   * @return will return the Queue for further calls (chaining)
   */
  public GlCommandQueue setEglContext(EGLContext sharedContext){
    // Ignored once init has begun, because the shared context has to be set before the EGL context
    // is created on the queue thread.
    if(!initializing && !initialized)
      glContext.setSharedContext(sharedContext);
    return this;
  }


  /**
   * Initialize the Queue
   *
   * @param init This work is executed first at the BEGING of the queue.
   */
  public void init(Command init)
  {
    // start() blocks until run() has created the handler, so handler is set after this call.
    if(handler == null)
    {
      //Start the Thread+Looper
      start();
    }
    // Keeps a second MSG_INIT from being posted. The flags are reset only on the queue thread.
    if(!initializing) {
      if (!initialized) {
        initializing = true;
        final Message msg = Message.obtain(handler, MSG_INIT);
        msg.obj = init;
        // Sent to the front so EGL setup and the init command run before any command already
        // queued.
        handler.sendMessageAtFrontOfQueue(msg);
      }
    }
  }


  /**
   * @return The shared EGL context from the queue.
   */
  public EGLContext getSharedContext() {
    return glContext.getSharingContext();
  }

  /**
   * Submit a work like function for the queue to execute.
   *
   * @param work function to be executed.
   *
   * @return Will return true if the function is successfully submitted to the queue and false is
   * it is not possible to enqueue it.
   */
  public boolean submitBlocking(Command work)
  {
    return submit(work, false, false);
  }


  /**
   * Initialize the Queue
   */
  public void init()
  {
    init(null);
  }


  /**
   * Submit a work task for the Queue.
   *
   * @param work function to be executed.
   *
   * @return Will return true if the function is successfully submitted to the queue and false is
   * it is not possible to enqueue it.
   */
  public boolean trySubmit(Command work)
  {
    return submit(work, true, false);
  }

  /**
   *
   * @return True if the queue was initialized.
   */
  public boolean isInitialized()
  {
    return initialized;
  }


  /**
   *
   * @param work A work task which will be Submit added at the FRONT of the Queue.
   * @return Will return true if the function is successfully submitted to the queue and false is
   * it is not possible to enqueue it.
   */
  public boolean trySubmitFront(Command work)
  {
    return submit(work, true, true);
  }


  /**
   * Will release the EGL context and finally destroy all native resources. This method is a
   * blocking call and will wait in a loop until the processing was finalized in the Queue-Thread.
   * Existing tasks will be executed first.
   *
   * @param work finally added to the end of the queue.
   */
  public void releaseAndWait(Command work) {

    if (isInterrupted()) {
      throw new IllegalStateException("Thread was interrupted before pipeline was released");
    }

    if (handler == null) {
      // Never started, so there is no queue thread or EGL context to release.
      return;
    }

    // Waits in 50 ms steps and re-checks after each notify from the queue thread. About 40 rounds
    // give the 2 second limit logged below. The loop ends once nothing is in flight and the
    // release was handled, or once initialized and released are both false.
    synchronized (releaseLock) {
      released = true;
      final Message msg = Message.obtain(handler, MSG_RELEASE);
      msg.obj = work;
      handler.sendMessage(msg);
      int count = 0;
      do {
        try {
          releaseLock.wait(50);
          count++;
        } catch (InterruptedException e) {
          //Resources still held at this point will leak.
          DLog.error(TAG, "Interrupted while waiting for pipeline release -> native memory leak");
        }
      } while ((inFlightCount.get() > 0 || released) && (initialized || released) && count <= 40);
      //While there are messages in flight or we were already released.
      if (count >= 40) {
        //Failed to release
        DLog.error(TAG, "Couldn't release within 2 seconds. Something dead locked it seems?");
      }
      if (inFlightCount.get() > 0) {
        DLog.error(TAG, "Release done but still contains in flight events. No longer initialized or "
            + "already destroyed.");
      }
    }

    //Terminate the thread and the looper is exited, but only when the loop was started.
    if (!isInterrupted()) {
      // Also quits the looper, so run() returns and the thread ends.
      interrupt();
    }
  }


  /**
   *
   * @return If the thread was interrupted/release was called or is still being released
   */
  public boolean isReleasing() {
    return isInterrupted() || released;
  }


  /**
   * Calls releaseAndWait, look at that for further details.
   */
  public void release() {
    releaseAndWait(null);
  }




  @Override public void interrupt(){
    // Looper.quit drops messages still pending, so commands queued behind this point never run.
    if(looper!=null)
      looper.quit();
    super.interrupt();
  }


  @SuppressLint("HandlerLeak") @Override
  public void run() {
    Looper.prepare();
    looper = Looper.myLooper();
    // Every command runs on this thread, where the EGL context is current.
    handler = new Handler(looper) {

      @Override
      public void handleMessage(Message msg) {

        if (msg.what == MSG_INIT) {
          try {
            glContext.setSize(32, 32).initialize().makeCurrent();
            DLog.warn(TAG, "INIT_EGL_CONTEXT OGLQ");
            try
            {
              if(msg.obj instanceof Command){
                final Command work = (Command) msg.obj;
                work.run();
              }
            } catch (Throwable throwable) {
              DLog.warn(TAG, "Failed to run the init command", throwable);
            }finally {
              initialized = true;
              initializing = false;
            }

          } catch (Throwable throwable) {
            // The same init command is re-posted after 100 ms, and this repeats for as long as
            // this block throws.
            DLog.warn(TAG, "Failed to init the EGL context, retrying", throwable);
            //Resend the message again after a small sleep.
            final Message msg1 = Message.obtain(handler, MSG_INIT);
            msg1.obj = msg.obj;
            handler.sendMessageDelayed(msg1, 100);
          }
        } else if (msg.what == MSG_EXECUTE) {
          //We assume the GL work that is now performed still references
          //native object, so even if the pipeline gets released afterwards
          //executing this message will not necessary fail.
          //If there is something dead locked or waits or some invalid state
          //is set, this is the same like it would be without a separated queue.
          try {
            // Errors are logged and swallowed so that one failing command cannot stop the looper.
            if(msg.obj instanceof Command){
              final Command work = (Command) msg.obj;
              work.run();
            }

          } catch (Throwable throwable) {
            //Will also catch all things like NullPointer Exception, etc.
            DLog.warn(TAG, "Failed event execution, this may be a indication of an invalid GL state.",
                throwable);
          } finally {
            // Must run even on failure. Otherwise the blocking submitter waits its full 5 seconds
            // and the release keeps seeing a command in flight.
            if (msg.arg1 == 1) {
              processLock.release();
            }
            inFlightCount.decrementAndGet();
          }
        } else if (msg.what == MSG_RELEASE) {
          // While commands are counted in flight, the release is re-posted behind the queued
          // commands every 10 ms until the count reaches zero.
          if(inFlightCount.get() > 0) {
            DLog.warn(TAG, "In flight events still " + inFlightCount.get());
            //Is this short, but if we have a cyclic sleep we can spy on the queue.
            try {
              Thread.sleep(10);
              final Message msg1 = Message.obtain(handler, MSG_RELEASE);
              msg1.obj = msg.obj;
              handler.sendMessage(msg1);
            } catch (InterruptedException ignore) {
              DLog.error(TAG, "Thread interrupted while trying to release pipeline -> native memleak");
              synchronized (releaseLock) {
                releaseLock.notifyAll();
              }
            }
          }else {
            // Once this is cleared, submit rejects new work and releaseAndWait can stop waiting.
            initialized = false;
            try {
              if(msg.obj instanceof Command){
                final Command work = (Command) msg.obj;
                work.run();
              }
            } catch (Throwable throwable) {
              DLog.warn(TAG, "Failed to run the release command", throwable);
            } finally {
              synchronized (releaseLock) {
                // The waiting caller is notified before glContext.release() runs.
                releaseLock.notifyAll(); //Inform the caller that are work was released.
              }
              glContext.release();
            }
            released = false;
          }
        }
      }
    };

    // Set and notified under releaseLock. start() holds that lock from super.start() until wait(),
    // so this notification cannot be missed.
    synchronized (releaseLock){
      ready = true;
      releaseLock.notifyAll();
    }

    // If interrupted during startup, the looper never runs and the thread ends.
    if (!isInterrupted()) {
      Looper.loop();
    }
  }


  /**
   * In addition to the super class, this method will block until the started signal was received.
   */
  @Override synchronized public void start() {
    try {
      synchronized (releaseLock){
        super.start();
        // Returns once run() has created the handler and set ready.
        releaseLock.wait();
      }
    } catch (InterruptedException ignore) {
      DLog.e(TAG, "Startup interrupted");
    }
  }


  public interface Command {
    void run();
  }
}
