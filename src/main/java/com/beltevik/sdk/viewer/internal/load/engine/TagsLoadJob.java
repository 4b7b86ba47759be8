/*
 * Loads the tag repository for one fyuse and hands it to a TagsCallback. For local data, startLoad
 * reads a tags.json file next to the source on the disk IO executor; otherwise it sends a GET
 * request to the tags API path built from the uri. Fields are filled either by the standalone
 * constructor or by init before a load starts. Every load path calls finish() and then reports the
 * repository, or null when there are no tags or loading failed.
 */
package com.beltevik.sdk.viewer.internal.load.engine;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.coroutines.ApiPaths;
import com.beltevik.sdk.common.network.Handle;
import com.beltevik.sdk.common.network.NetworkManager;
import com.beltevik.sdk.common.network.Response;
import com.beltevik.sdk.common.network.ResponseCallback;
import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.load.model.FyuseData;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepository;
import com.beltevik.sdk.viewer.internal.tags.json.TagRepositoryJson;

import app.concurrent.AppExecutors;
import app.concurrent.pool.Pools;

import java.io.File;
import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class TagsLoadJob extends LoadJob<TagsLoadJob>
        implements LoadJob.LoadCallback {

    private final static String TAG = "TagsJob";

    /**
     * Receives the parsed repository, or null for "no tags" and for any failure alike.
     */
    interface TagsCallback {
        void onTagsLoaded(@Nullable TagRepository repository);
    }

    @Nullable
    private TagsCallback callback;
    /**
     * Handle of the pending network GET; cleared in both response callbacks, so onCancel only
     * releases a request that is still open.
     */
    private Handle request;
    private Object source;
    private String uri;
    private boolean local;

    TagsLoadJob(Pools.Pool<TagsLoadJob> pool) {
        super(pool);
    }

    /**
     * Builds a job without a pool or request callbacks, at priority 0, with itself as load
     * callback; the uri comes from the fyuse data's descriptor.
     */
    TagsLoadJob(Key key, Object source, FyuseData fyuseData, TagsCallback tagsCallback) {
        super(null);
        super.setUp(key, null, this, 0);
        this.source = source;
        this.uri = fyuseData.getDescriptor().getUri();
        this.callback =  tagsCallback;
        this.local = fyuseData.isLocal();
    }

    /**
     * Pool-reuse setup that returns this for chaining; here the uri comes from the load request's
     * descriptor instead.
     */
    TagsLoadJob init(
            Key key, FyuseData data, LoadRequest loadRequest, TagsCallback tagsCallback, int threadPriority) {
        super.setUp(key, loadRequest.getCallbacks(), this, threadPriority);
        this.source = loadRequest.getSource();
        this.uri = loadRequest.getDescriptor().getUri();
        this.callback =  tagsCallback;
        this.local = data.isLocal();
        return this;
    }

    @Override
    public void onLoadFailed(FyuseException exception) {
        DLog.error(TAG, "Failed to load tags.json", exception);
        // Failure is reported as a null repository, the same result as a fuse with no tags.
        callback.onTagsLoaded(null);
    }

    @Override
    protected void handleException(RuntimeException ex) {
        DLog.warn(TAG, "TagsJob threw unexpectedly, isCancelled: " + isCancelled, ex);
        // The job is released first; the exception is swallowed only when the job was already
        // cancelled, otherwise it is rethrown.
        release();
        if (!isCancelled) {
            throw ex;
        }
    }

    @Override
    protected void onCancel() {
        DLog.debug(TAG, "doCancel");
        // Reads the field once, so the null check and the release act on the same handle even if a
        // response callback clears the field meanwhile.
        Handle request = this.request;
        if (request != null) {
            request.release();
        }
    }

    @Override
    protected void clearCallback() {
        callback = null;
    }

    @Override
    protected void startLoad() {
        if (local) {
            // The file read runs on the disk IO executor rather than on the calling thread.
            AppExecutors.getDiskIO().execute(new Runnable() {
                @Override
                public void run() {
                    finish();
                    callback.onTagsLoaded(loadLocalTags());
                }
            });
        } else {
            fetchTagsFromNetwork();
        }
    }

    private void fetchTagsFromNetwork() {
        // Path for get tags
        final String tagsPath = ApiPaths.getTagsPath(uri);
        request = NetworkManager.getInstance().getStack().doGetRequest(tagsPath, null, new ResponseCallback<Response>() {
            @Override
            public void onSuccess(Response response) throws IOException {
                request = null;
                TagRepository repository = null;
                try {
                    final String json = response.readText();
                    // Only bodies starting with "[" or "{" are parsed; a plain-text body leaves
                    // the repository null.
                    if (json.startsWith("[") || json.startsWith("{")) {
                        repository = TagRepositoryJson.fromJson(json);
                    } else {
                        // A body that is not JSON means there are no tags.
                        DLog.info(TAG, "No tags available");
                    }
                } catch (Exception e) {
                    // Read or parse errors are logged and the callback still gets null, so a bad
                    // body never stops the job from finishing.
                    DLog.warn(TAG, "Failed to load tags.json", e);
                }
                finish();
                callback.onTagsLoaded(repository);
            }

            @Override
            public void onError(IOException e) {
                request = null;
                finish();
                callback.onTagsLoaded(null);
            }
        });
    }

    /**
     * Looks for tags.json beside the source: a file /a/fyuse/x.bin gives /a/fyuse/tags.json, a
     * directory /a/fyuse gives /a/fyuse/tags.json. Returns null if the source is not a File or the
     * file does not exist.
     */
    private TagRepository loadLocalTags() {
        if (source instanceof File) {
            File dir = (File) source;
            // The source may be a file inside the fyuse directory or the directory itself.
            if(dir.isFile()) {
                dir = new File(dir.getParentFile(), "tags.json");
            } else {
                dir = new File(dir, "tags.json");
            }
            if (dir.exists()) {
                return TagRepositoryJson.loadFromFile(dir);
            }
        }
        return null;
    }
}
