/*
 * Keeps registrations pairing a model class and a data class with a ModelLoader, in the order
 * append adds them. build walks them in that order, asks each matching ModelLoader for a new
 * DataLoader and returns the first one that handles the model, or null. Both methods lock the
 * factory.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered ModelLoaders and builds the DataLoaders that handle a model.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class MultiLoaderFactory {

    private static class Entry<Model, Data> {
        final Class<Model> modelClass;
        final Class<Data> dataClass;
        final ModelLoader<Model, Data> factory;

        Entry(Class<Model> modelClass, Class<Data> dataClass, ModelLoader<Model, Data> factory) {
            this.modelClass = modelClass;
            this.dataClass = dataClass;
            this.factory = factory;
        }
    }

    private final List<Entry<?, ?>> entries = new ArrayList<>();

    public synchronized <Model, Data> void append(Class<Model> modelClass, Class<Data> dataClass,
                                                  ModelLoader<Model, Data> factory) {
        entries.add(new Entry<>(modelClass, dataClass, factory));
    }

    /**
     * The first loader registered for the model's class that handles it, or null.
     */
    @SuppressWarnings("unchecked")
    public synchronized <Data> DataLoader<Object, Data> build(Object model, Class<Data> dataClass) {
        for (Entry<?, ?> entry : entries) {
            // The entry's data class must be the requested class or a subtype of it; for example,
            // a request for Object matches an entry registered for FyuseData, but not the reverse.
            if (entry.modelClass.isInstance(model) && dataClass.isAssignableFrom(entry.dataClass)) {
                DataLoader<Object, Data> loader =
                        (DataLoader<Object, Data>) entry.factory.buildLoadData(this);
                if (loader.handles(model)) {
                    return loader;
                }
            }
        }
        return null;
    }
}
