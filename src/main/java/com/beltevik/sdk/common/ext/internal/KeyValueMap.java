package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP_PREFIX;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.Key;

import java.util.HashMap;
import java.util.Set;

@RestrictTo(LIBRARY_GROUP_PREFIX)
public class KeyValueMap extends HashMap<Key, Object> {

    /**
     * Supply an instance of a key and retrieve a value with the same type if possible.
     * @param key An instance of the Key to search for
     * @param <T> The type of Key/Value of which to search for.
     * @return The value matching the key, unless mismatched this should be safe to use.
     */
    public <T> T getTyped(Key<T> key) {
        // An absent key and a key mapped to null both return null.
        Object val = super.get(key);
        if(val != null) {
            // this unchecked case should be safe - it might be unsafe if Keys aren't
            // following the good practice that is put forward by keeping them unique
            return (T)val;
        }
        return null;
    }

    public Set<Key> keys() {
        return keySet();
    }

    public void setValue(Key key, Object val) {
        // Key and Object are raw here, so the value type is not checked against the key's T.
        // getTyped later casts without a check.
        put(key, val);
    }
}
