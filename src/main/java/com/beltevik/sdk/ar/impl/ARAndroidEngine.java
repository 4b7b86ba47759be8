package com.beltevik.sdk.ar.impl;

import proguard.KeepNative;

/**
 * The AR engine a pipeline's factory makes. Stand-in for the native engine (there is no native
 * library here): it takes its settings and frames and finds nothing: each frame's result is
 * dispatched with no objects, and the scene model stays empty.
 */
@KeepNative
public class ARAndroidEngine {

    /** Receives what the engine dispatches. */
    public interface Dispatcher {
    }

    /** Receives the result of each processed frame. */
    public interface FrameResultCallback extends Dispatcher {
        void onFrameResult(ARAndroidSceneModel sceneModel, ARAndroidFrameModel frameModel);
    }

    private Dispatcher dispatch;
    private final ARAndroidSceneModel sceneModel = new ARAndroidSceneModel();

    public ARAndroidEngine(AREngineFactory factory) {
    }

    public void setDispatch(Dispatcher dispatch) {
        this.dispatch = dispatch;
    }

    /**
     * Each frame's result goes to the dispatcher at once: a frame model of the engine's own for
     * the same image (the caller deletes its input), with nothing found in it.
     */
    public void processFrame(ARAndroidFrameModel frameModel) {
        final Dispatcher target = dispatch;
        if (target instanceof FrameResultCallback) {
            ((FrameResultCallback) target).onFrameResult(sceneModel, new ARAndroidFrameModel(frameModel.getImage(), null));
        }
    }

    public void setIntervalBetweenSceneResizes(double interval) {
    }

    public void setFrameDroppingEnabled(boolean enabled) {
    }

    public void setIntervalBetweenRuns(int frames) {
    }

    public void setSceneModelMemory(double seconds) {
    }

    /** The scene model recorded between the two times, as JSON; empty here. */
    public String cloneSceneModelBetweenTimestamps(double start, double stop) {
        return "";
    }

    public void delete() {
        dispatch = null;
    }
}
