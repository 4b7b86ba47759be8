package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.Key;
import com.beltevik.sdk.common.internal.KeyedData;

import java.util.Set;

@RestrictTo(LIBRARY_GROUP_PREFIX)
public abstract class KeyedDataHolder implements KeyedData {
    // actually stores all the data
    protected KeyValueMap data;

    protected KeyedDataHolder(KeyValueMap data) {
        // The map is kept by reference, not copied.
        this.data = data;
    }

    /**
     * Complements the .hasKey() method.
     *
     * @return A set of keys found on this item.
     */
    public Set<Key> getKeys() {
        return data.keys();
    }

    /**
     * Checks if a certain key is found on this item.
     *
     * @param key A keys to check for
     * @return true when the key was found.
     */
    public boolean hasKey(Key key) {
        // This matches by name, while getValue uses the map's own key lookup. hasKey can therefore
        // be true for a key whose getValue returns null.
        for(Key k : getKeys()) {
            // it doesn't match pure equality but Key names are uniqueish.
            if(k.getName().equals(key.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the value associated with this key, verified by its type.
     *
     * @param key An instance of the key to find
     * @param <T> The type mathing the supplied key
     * @return a cast version of the found value or null
     */
    public <T> T getValue(Key<T> key) {
        return data.getTyped(key);
    }

    /**
     * Subclasses pass themselves as B so that with() returns the concrete builder type. The cast
     * in with() is unchecked.
     */
    protected static abstract class Builder<B extends Builder, P extends KeyedDataHolder> {
        protected KeyValueMap data = new KeyValueMap();

        public Builder() { }

        /**
         * Stores a value for the supplied key.
         *
         * @param key A key that will identify the value.
         * @param val The value of which the type must match with the type supplied to generate the
         *            supplied key.
         * @param <T> The type belonging to this Key and Value
         * @return this instance for fluent calling.
         */
        public <T> B with(Key<T> key, T val) {
            // Each call overwrites any earlier value for an equal key.
            data.setValue(key, val);
            return (B)this;
        }

        public abstract P build();
    }
}
