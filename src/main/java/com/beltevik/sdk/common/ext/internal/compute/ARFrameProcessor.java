/*
 * Takes AR frame models through handleFrame, wraps each in an ArFrameMap, runs the optional
 * pre-processor, then either queues the frame for native processing, completes it at once, or
 * skips it. Two GlCommandQueue threads share one EGL context: glThread runs native processing and
 * pipeline init and release, while preprocThread is handed to the frame listeners.
 * pendingProcesses caps in-flight native work, and pendingFrames counts frames not yet finished
 * through onFrameProcessed. The expected order is construct, setPipeline, initialize on a thread
 * with an EGL context current, feed frames, then shutdown.
 */
package com.beltevik.sdk.common.ext.internal.compute;

import android.opengl.EGL14;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.ar.impl.ARAndroidEngine;
import com.beltevik.sdk.camerax.camera.ImageResolution;
import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.AREngineGLHelper;
import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.ext.FyuseCameraFrame;
import com.beltevik.sdk.common.ext.internal.ArFrameMap;
import com.beltevik.sdk.common.ext.internal.FyuseDataManager;
import com.beltevik.sdk.common.ext.internal.FrameObjectPool;
import com.beltevik.sdk.common.ext.internal.gl.GlCommandQueue;
import com.beltevik.sdk.common.ext.internal.listener.MotionListener;
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARDispatch;
import com.beltevik.sdk.common.ext.internal.compute.pipeline.ARPipelineInterface;
import com.beltevik.sdk.common.ext.internal.util.LatencyTracker;
import com.beltevik.sdk.common.ext.util.NativeLoader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages the two command queues that supply the AR engine with frames and wraps each
 * ARAndroidFrameModel in an ArFrameMap.
 *
 * Also decides which frames are passed to the AR engine and which are skipped.
 *
 * @see ComputeHost
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ARFrameProcessor implements MotionListener, FrameHandler, ImageProvider
{
    private static final String TAG = "ARProcBase";

    /**
     * Cap on frames in native processing at once; at 1, a frame arriving while another is still in
     * flight is skipped.
     */
    private static final int DEFAULT_QUEUE_SIZE = 1;

    /**
     * Set once in the static block; every LatencyTracker call in this class is guarded by it.
     */
    private static final boolean PROFILING_ENABLED;

    protected ARPipelineInterface pipeline;

    protected ARAndroidEngine.Dispatcher dispatch;

    protected FrameListener preProcessor;

    protected FrameListener postProcessor;

    protected volatile ARAndroidEngine engine;

    /**
     * Gets glThread's EGL context during initialize; until then handleFrame skips every frame.
     */
    private GlCommandQueue preprocThread = new GlCommandQueue(2);

    private GlCommandQueue glThread = new GlCommandQueue("GLCQuProc - ", 2);

    /**
     * False from setPipeline until initPipeline finishes on glThread; frames arriving in that
     * window are completed without the engine.
     */
    private volatile boolean pipelineReady = false;

    /**
     * Raised when a frame enters the engine command or the bypass path, and lowered in
     * onFrameProcessed or when the command finds no engine.
     */
    protected AtomicInteger pendingFrames = new AtomicInteger(0);

    /**
     * Frames accepted for native processing but not finished; only onFrameProcessed with pending
     * false, a failed submit, or a missing engine lowers it.
     */
    protected AtomicInteger pendingProcesses = new AtomicInteger(0);

    protected AREngineGLHelper glHelper;

    static
    {
        NativeLoader.load();
        // Reads a boolean from the SDK config, defaulting to false.
        PROFILING_ENABLED = FyuseSDK.getConfig().getBoolean("479cc92767bc884282326c7bcd2e36fd", false);
    }

    public ARFrameProcessor()
    {
        preprocThread.start();
        glThread.start();

        glHelper = new AREngineGLHelper();

        if (PROFILING_ENABLED)
        {
            LatencyTracker.forName("Engine").setMetaInformation("frame receive --> markframedone");
            LatencyTracker.forName("EnginePrePro").setMetaInformation("Before --> After frame listener");
            LatencyTracker.forName("EngineProcess").setMetaInformation("Before --> After native processFrame");
        }
    }

    /**
     * Runs on glThread, from the initialize command or a pipeline swap, so the EGL context is
     * current for the pipeline's GL setup. A pipeline without an engine still becomes ready;
     * handleFrame then completes frames through createFrameResult.
     */
    private void initPipeline()
    {
        DLog.debug(TAG, "INIT_EGL_CONTEXT ARM -> pipeline_init");

        //initialize pipeline
        pipeline.initialize(glHelper);

        engine = pipeline.getEngine();
        if (engine != null)
            engine.setDispatch(dispatch);
        else
            DLog.debug(TAG, "No native pipeline attached");

        pipelineReady = true;
    }

    private void releasePipeline()
    {
        // Throws if either queue is already interrupted, which is why shutdown calls this before
        // interrupting them.
        if (preprocThread.isInterrupted() || glThread.isInterrupted())
            throw new IllegalStateException("Thread was interrupted before pipeline was released");

        if (pipeline != null && !pipeline.isReleased())
        {
            // The pipeline is released on glThread and waited for, so its GL resources are freed
            // in their own context before preprocThread goes.
            glThread.releaseAndWait(new GlCommandQueue.Command()
            {
                @Override
                public void run()
                {
                    pipeline.release();
                }
            });
        }
        else
            glThread.release();

        preprocThread.release();
    }

    @Override
    public void onTimestamp(long timestamp)
    {
        // No need to implement. Empty
    }

    @Override
    public void onFrameDropped(long timestamp)
    {
        // Dropped frames never reached the engine. Empty
    }

    /**
     * The engine works at the resolution of the frames it is handed; it asks for none of its own.
     */
    @Override
    public ImageResolution getProcessor()
    {
        return null;
    }

    @Override
    public void onMessage(String message)
    {
        DLog.debug(TAG, message);
    }

    /**
     * Nothing to start with a recording: the engine processes the frames handed to it.
     */
    @Override
    public void execute()
    {
    }

    @Override
    public void stop(String reason)
    {
        DLog.debug(TAG, "Recording stopped: " + reason);
    }

    /**
     * Synchronized so it cannot overlap engine deletion in shutdown. pending true marks a frame
     * that never raised pendingProcesses. Releasing the camera frame balances the retain in
     * handleFrame.
     */
    public synchronized void onFrameProcessed(ArFrameMap model, long timestamp, boolean pending)
    {
        if (!pending)
            pendingProcesses.decrementAndGet();

        if (postProcessor != null)
        {
            postProcessor.onFrame(preprocThread, model, timestamp);
        }

        if (PROFILING_ENABLED)
        {
            LatencyTracker.forName("Engine").endSample(model.getCameraFrame().getTimestamp());
        }

        model.getCameraFrame().release();
        pendingFrames.decrementAndGet();
    }

    @Override
    public void onEvent(FyuseDataManager dataManager)
    {
        if (PROFILING_ENABLED) LatencyTracker.resetAll();

        if (engine != null)
            engine.setIntervalBetweenSceneResizes(1000 * 1000);
    }

    @Override
    public void onPosition(@Nullable FyuseDataManager dataManager, double startTime, double stopTime)
    {
        if (PROFILING_ENABLED) LatencyTracker.stopAll();

        if (engine == null)
            return;

        // Reads the scene model between the two times before setting the resize interval back to
        // 5, undoing the 1000 * 1000 set in onEvent.
        String sceneModel = engine.cloneSceneModelBetweenTimestamps(startTime, stopTime);

        // Restore a short interval between scene resizes
        engine.setIntervalBetweenSceneResizes(5);

        if (dataManager != null)
            dataManager.setSceneModel(sceneModel);
    }

    public void setPostProcessor(FrameListener postProcessor)
    {
        this.postProcessor = postProcessor;
    }

    /**
     * Clearing engine before swapping keeps handleFrame from calling the old engine. If the queues
     * are not yet ready, nothing more happens here and initialize later runs initPipeline for the
     * new pipeline.
     */
    public void setPipeline(final ARPipelineInterface pipeline)
    {
        if (this.pipeline == pipeline)
            return;

        final ARPipelineInterface previousPipeline = this.pipeline;

        this.pipelineReady = false;

        final ARAndroidEngine previousEngine = engine;

        // Don't allow new calls into the pipeline if it's being swapped out
        this.pipeline = pipeline;
        this.engine = null;

        // The dispatch is built with this object as frame sink and is bound to the engine in
        // initPipeline.
        this.dispatch = new ARDispatch().setFrameSink(this).setPipeline(pipeline);

        if (isReady())
        {
            glThread.trySubmit(new GlCommandQueue.Command()
            {
                @Override
                public void run()
                {
                    // Needs to wait until all of the native work is done with the existing pipeline
                    // for our dispatch as well
                    while (pendingProcesses.get() > 0)
                    {
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (previousPipeline != null)
                        previousPipeline.release();

                    if( previousEngine != null)
                    {
                        previousEngine.setDispatch(null);
                        previousEngine.delete();
                    }

                    initPipeline();
                }
            });
        }
    }

    @Override
    public boolean handleFrame(final ARAndroidFrameModel model, final long timestamp)
    {
        // Returning true tells the caller the frame was skipped.
        if (!glThread.isInitialized() || !preprocThread.isInitialized())
            return true;

        if (model.getImage().getParent() == null)
            return true;

        // The image's parent must be a FyuseCameraFrame; another type fails this cast.
        final FyuseCameraFrame cameraFrame = (FyuseCameraFrame) model.getImage().getParent();

        if (glThread.isInterrupted() || preprocThread.isInterrupted())
            return true;

        if (PROFILING_ENABLED)
            LatencyTracker.forName("Engine").startSample(cameraFrame.getTimestamp());

        final ArFrameMap frame = new ArFrameMap(model);

        // Each retain is matched by one release in onFrameProcessed or on a drop path below.
        cameraFrame.retain();
        if (preProcessor != null)
        {
            if (PROFILING_ENABLED)
                LatencyTracker.forName("EnginePrePro").startSample(cameraFrame.getTimestamp());

            preProcessor.onFrame(preprocThread, frame, timestamp);

            if (PROFILING_ENABLED)
                LatencyTracker.forName("EnginePrePro").endSample(cameraFrame.getTimestamp());
        }

        // Completes the frame at once with pending true, leaving pendingProcesses alone;
        // pendingFrames is raised first so the decrement in onFrameProcessed balances. A ready
        // pipeline with no engine builds the result from the model.
        if (engine == null || !pipelineReady)
        {
            pendingFrames.incrementAndGet();

            if (engine == null && pipeline != null && pipelineReady)
                onFrameProcessed(pipeline.createFrameResult(model), timestamp, true);
            else
                onFrameProcessed(frame, timestamp, true);

            return false;
        }

        // Example: one frame already in native processing gives pendingProcesses 1 >= 1, so this
        // frame is released and reported skipped.
        if (pipeline == null || pipeline.isReleased() || pendingProcesses.get() >= DEFAULT_QUEUE_SIZE)
        {
            cameraFrame.release();

            if (PROFILING_ENABLED)
                LatencyTracker.forName("Engine").endSample(cameraFrame.getTimestamp());

            return true;
        }

        // Counted before submitting so a frame arriving while this one waits in the queue already
        // sees the cap.
        pendingProcesses.incrementAndGet();

        boolean submitted = glThread.trySubmit(new GlCommandQueue.Command()
        {
            @Override
            public void run()
            {
                // Raised only once the command runs; onFrameProcessed lowers it again.
                pendingFrames.incrementAndGet();

                if (PROFILING_ENABLED) LatencyTracker.forName("EngineProcess").startSample(cameraFrame.getTimestamp());

                // The native frame model is no longer needed after processing
                if (engine != null)
                    engine.processFrame(model);
                else
                {
                    // setPipeline can null engine between submit and run; both counters and the
                    // camera frame are then undone here.
                    pendingProcesses.decrementAndGet();
                    pendingFrames.decrementAndGet();
                    cameraFrame.release();
                }

                // Runs after processFrame returns, on both branches.
                model.delete();

                if (PROFILING_ENABLED)
                    LatencyTracker.forName("EngineProcess").endSample(cameraFrame.getTimestamp());
            }
        });

        // Not submitted: drop the frame
        if (!submitted)
        {
            pendingProcesses.decrementAndGet();

            cameraFrame.release();

            if (PROFILING_ENABLED)
                LatencyTracker.forName("Engine").endSample(cameraFrame.getTimestamp());
        }

        // Reports the frame as skipped exactly when glThread refused the command.
        return !submitted;
    }


    public int getPendingFrames()
    {
        return pendingFrames.get();
    }

    public GlCommandQueue getPreprocThread()
    {
        return preprocThread;
    }

    public void setPreProcessor(FrameListener preProcessor)
    {
        this.preProcessor = preProcessor;
    }

    public ARPipelineInterface getPipeline()
    {
        return pipeline;
    }

    /**
     * Initializes the GL command threads and sets up the pipeline if it's set.
     */
    public void initialize()
    {
        // Must be called with an EGL context current; glThread takes it, and preprocThread takes
        // glThread's context inside the init command so both share it.
        glThread.setEglContext(EGL14.eglGetCurrentContext());
        glThread.init(new GlCommandQueue.Command()
        {
            @Override
            public void run()
            {
                preprocThread.setEglContext(glThread.getEglContext());
                preprocThread.init();

                DLog.debug(TAG, "INIT_EGL_CONTEXT ARM");

                if (glHelper != null)
                {
                    glHelper.initialize();
                }

                if (pipeline != null)
                {
                    initPipeline();
                }
            }
        });
    }

    public boolean isReady()
    {
        return preprocThread.isInitialized() && glThread.isInitialized();
    }


    /**
     * Listeners are cleared first, and the pipeline is released before the queues are interrupted
     * because releasePipeline throws on interrupted queues.
     */
    public void shutdown()
    {
        postProcessor = null;
        preProcessor = null;

        releasePipeline();

        if (!glThread.isInterrupted())
            glThread.interrupt();
        if (!preprocThread.isInterrupted())
            preprocThread.interrupt();

        // Same lock as onFrameProcessed, so the engine is not deleted while a frame is being
        // finished.
        synchronized (this)
        {
            if (engine != null)
            {
                engine.delete();
                engine = null;
            }

            FrameObjectPool.getInstance().releaseAll();
        }
    }

}
