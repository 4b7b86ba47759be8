/*
 * A key that wraps a model: equality and hash follow the model's own equals and hashCode, while
 * the id and the disk digest use its toString.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.util.Preconditions;

import java.security.MessageDigest;

/**
 * Key of a model object (a File, a String id...), equal when the models are equal.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ModelKey implements Key {

    private final Object model;

    public ModelKey(Object model) {
        this.model = Preconditions.checkNotNull(model);
    }

    @Override
    public String getId() {
        return model.toString();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The digest gets only the bytes of the model's string form in CHARSET, so the disk key
        // stays the same only as long as that string does.
        messageDigest.update(getId().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelKey && model.equals(((ModelKey) o).model);
    }

    @Override
    public int hashCode() {
        return model.hashCode();
    }

    @Override
    public String toString() {
        return "ModelKey{model=" + model + '}';
    }
}
