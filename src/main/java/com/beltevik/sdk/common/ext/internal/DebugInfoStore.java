package com.beltevik.sdk.common.ext.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.coroutines.FileUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
@RestrictTo(LIBRARY)
public class DebugInfoStore {

    private static final boolean ENABLED = true;
    private JSONObject json;
    private boolean dirty = false;
    private File directory;

    public DebugInfoStore(File directory) {
        this.directory = directory;
    }

    /**
     * Add a key-value pair.
     * It will automatically load the previous version off debug.json if needed.
     * It will mark itself dirty on each add. The caller is responsible for the offloading.
     *
     * @param key The key of the value
     * @param value The value to store
     * @return this
     */
    public DebugInfoStore put(String key, Object value) {

        // The file is read only on the first put. If it is missing or unparsable, the store starts
        // from an empty object, and the next save overwrites the file with it.
        if(json == null && (json = load()) == null) {
            json = new JSONObject();
        }

        try {
            // JSONObject.put throws for a null key or a non-finite number. The error is only
            // printed, and the store is still marked dirty.
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dirty = true;

        return this;
    }

    @Nullable
    public JSONObject load() {
        File file = new File(directory.getPath(), Constants.DEBUG_FILE_NAME);
        String json = FileUtils.readFileText(file);
        if(json != null) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                // unable to deserialize.
            }
        }
        return null;
    }

    public boolean save() {
        // Nothing is written unless a put happened since the last save.
        if(ENABLED == false || json == null || dirty == false) return false;

        try {
            // dirty is cleared before writing, so a failed or throwing write leaves the store
            // clean until the next put.
            dirty = false;
            return FileUtils.writeText(new File(directory.getPath(), Constants.DEBUG_FILE_NAME),
                    JSONObjectInstrumentation.toString(json));
        } catch (Exception e) {
        }
        return false;
    }
}
