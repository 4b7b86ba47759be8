package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.Descriptor;
import com.beltevik.sdk.viewer.internal.ResourceLoader;
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher;

/**
 * A load the Engine runs: its model, the callbacks results go to and, once the data has arrived,
 * its descriptor. cancel stops the fetch, the tags job and the processing still going.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class LoadRequest {

    private final Object source;
    private final Engine.EngineCallback callbacks;
    @Nullable volatile Descriptor descriptor;
    @Nullable volatile DataFetcher<?> fetcher;
    @Nullable volatile LoadJob<?> tagsJob;
    @Nullable volatile ResourceLoader processor;
    volatile boolean cancelled = false;

    LoadRequest(Object source, Engine.EngineCallback callbacks) {
        this.source = source;
        this.callbacks = callbacks;
    }

    public Object getSource() {
        return source;
    }

    public Engine.EngineCallback getCallbacks() {
        return callbacks;
    }

    @Nullable
    public Descriptor getDescriptor() {
        return descriptor;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        DataFetcher<?> fetcher = this.fetcher;
        if (fetcher != null) {
            fetcher.cancel();
            fetcher.cleanup();
        }
        LoadJob<?> tagsJob = this.tagsJob;
        if (tagsJob != null) {
            tagsJob.cancel();
        }
        ResourceLoader processor = this.processor;
        if (processor != null) {
            processor.cancel();
        }
    }
}
