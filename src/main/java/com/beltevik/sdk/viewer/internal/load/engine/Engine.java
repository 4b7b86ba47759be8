/*
 * Drives one load from the model to a finished FyuseData. load picks the loader registered for the
 * model and starts its fetcher on the disk-IO executor. onData then reports the metadata, starts
 * the tags job if asked, and either hands a local, file-backed fyuse to the registered processor
 * or reports the resource at once. Every callback goes through post, which runs it on the main
 * thread and drops it if the LoadRequest was cancelled by then, so onMetadataReady comes before
 * onResourceReady or any progress for the same request.
 */
package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.Priority;
import com.beltevik.sdk.viewer.internal.Registry;
import com.beltevik.sdk.viewer.internal.ResourceLoader;
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher;
import com.beltevik.sdk.viewer.internal.load.model.DataLoader;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository;

import app.concurrent.AppExecutors;
import app.concurrent.MainHandler;

import java.io.File;

/**
 * Runs loads: finds the registered loader for the model, fetches its FyuseData off the main
 * thread, lets the registered processor prepare a local fyuse's frames, and loads its tags. Every
 * result reaches the EngineCallback on the main thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Engine {

    public interface EngineCallback {
        void onMetadataReady(FyuseData data);

        void onResourceReady(FyuseData data);

        void onTagsReady(@Nullable TagRepository repository);

        void onProgress(int current, int max, @Nullable Object preview);

        void onLoadFailed(FyuseException e);
    }

    private final Registry registry;
    private final MainHandler mainHandler = new MainHandler();

    public Engine(Registry registry) {
        this.registry = registry;
    }

    public LoadRequest load(Object model, boolean highRes, boolean loadTags, Priority priority,
                            EngineCallback callback) {
        final LoadRequest request = new LoadRequest(model, callback);
        final DataLoader<Object, FyuseData> loader = registry.getLoaders().build(model, FyuseData.class);
        // With no loader the failure is still posted and the request returned, so the caller gets
        // the error on the main thread and can cancel this request like any other.
        if (loader == null) {
            post(request, () -> callback.onLoadFailed(new FyuseException("No loader for " + model)));
            return request;
        }
        final DataLoader.LoadData<FyuseData> loadData = loader.buildData(model, highRes);
        // The fetcher is stored on the request before the fetch starts.
        request.fetcher = loadData.getFetcher();
        AppExecutors.getDiskIO().execute(() -> loadData.getFetcher().loadData(priority,
                new DataFetcher.DataCallback<FyuseData>() {
                    @Override
                    public void onDataReady(@Nullable FyuseData data) {
                        // A fetcher that reports null data is turned into a failure through this
                        // same callback and wrapped in a FyuseException.
                        if (data == null) {
                            onLoadFailed(new IllegalStateException("No data for " + model));
                            return;
                        }
                        // Set on the fetching thread, before the main-thread step is queued.
                        request.descriptor = data.getDescriptor();
                        post(request, () -> onData(request, loadData, data, loadTags));
                    }

                    @Override
                    public void onLoadFailed(@NonNull Exception e) {
                        post(request, () -> callback.onLoadFailed(
                                new FyuseException("Failed to load " + model, e)));
                    }
                }));
        return request;
    }

    private void onData(LoadRequest request, DataLoader.LoadData<FyuseData> loadData, FyuseData data,
                        boolean loadTags) {
        final EngineCallback callback = request.getCallbacks();
        callback.onMetadataReady(data);
        if (loadTags) {
            TagsLoadJob tagsJob = new TagsLoadJob(loadData.getKey(), request.getSource(), data,
                    repository -> post(request, () -> {
                        data.setTagRepository(repository);
                        callback.onTagsReady(repository);
                    }));
            request.tagsJob = tagsJob;
            tagsJob.start();
        }
        final ResourceLoader processor = registry.getProcessor();
        // Only a local fyuse whose source is a File, with a processor registered, waits for
        // processing; a remote fyuse or a non-file source is ready as soon as its metadata is.
        if (data.isLocal() && processor != null && request.getSource() instanceof File) {
            request.processor = processor;
            processor.load(data, (File) request.getSource(), new ResourceLoader.LoadCallback() {
                @Override
                public void onLoadFinished() {
                    post(request, () -> callback.onResourceReady(data));
                }

                @Override
                public void onFrameReady(int frameIndex, int totalFrames, @Nullable Object previewFrame) {
                    post(request, () -> callback.onProgress(frameIndex, totalFrames, previewFrame));
                }

                @Override
                public void onLoadError(@NonNull String errorMessage) {
                    post(request, () -> callback.onLoadFailed(new FyuseException(errorMessage)));
                }
            });
        } else {
            // Called directly, since onData already runs on the main thread through post.
            callback.onResourceReady(data);
        }
    }

    /** Runs on the main thread unless the request was cancelled meanwhile. */
    private void post(LoadRequest request, Runnable runnable) {
        mainHandler.post(() -> {
            // The check happens when the runnable runs, not when it is queued, so results queued
            // before a cancel are still dropped.
            if (!request.isCancelled()) {
                runnable.run();
            }
        });
    }
}
