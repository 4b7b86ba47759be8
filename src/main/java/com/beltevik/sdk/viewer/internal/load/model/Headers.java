/*
 * Supplies request headers as a map. NONE returns the shared empty map from Collections.emptyMap,
 * which can't be modified, while DEFAULT builds a new empty HashMap on each call that the caller
 * may fill. Neither overrides equals, so two Headers match only when they are the same instance.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.RestrictTo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Headers {

    @Deprecated
    public static final Headers NONE = new Headers() {
        @Override
        public Map<String, String> getHeaders() {
            return Collections.emptyMap();
        }
    };

    public static final Headers DEFAULT = new Headers() {
        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<String, String>();
        }
    };

    public Map<String, String> getHeaders();
}
