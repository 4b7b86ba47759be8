/*
 * A DataLoader for non-empty string ids whose fetcher downloads a fyuse on the calling thread over
 * the shared NetworkManager stack. loadData first fetches the descriptor and parses it into
 * FyuseData, then downloads each frame from the start frame to the end frame into a frame store in
 * the app's cache dir, announcing each frame as it is written. Any exception, including a
 * descriptor response that is not OK, goes to the callback's onLoadFailed; otherwise the data goes
 * to onDataReady.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.FyuseSDK;
import com.beltevik.sdk.common.internal.DataSource2;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.common.internal.coroutines.ApiPaths;
import com.beltevik.sdk.common.network.NetworkManager;
import com.beltevik.sdk.common.network.NetworkStack;
import com.beltevik.sdk.common.network.Response;
import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.Priority;
import com.beltevik.sdk.viewer.internal.load.DataSource;
import com.beltevik.sdk.viewer.internal.load.data.DataFetcher;

import app.codec.core.CacheFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Loads a fyuse from the server by its id: its descriptor, then each of its frames, which are
 * kept in a frame store in the app's cache.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class RemoteFyuseLoader implements DataLoader<String, FyuseData> {

    public static class Factory implements ModelLoader<String, FyuseData> {
        @Override
        public DataLoader<String, FyuseData> buildLoadData(MultiLoaderFactory multiFactory) {
            return new RemoteFyuseLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @NonNull
    @Override
    public LoadData<FyuseData> buildData(@NonNull String id, boolean isHighRes) {
        // The key holds the id alone, so the high- and low-resolution loads of one id share a
        // ModelKey.
        return new LoadData<>(new ModelKey(id), new Fetcher(id, isHighRes));
    }

    @Override
    public boolean handles(@NonNull String id) {
        // An empty id is declined, so MultiLoaderFactory.build moves on to later loaders or
        // returns null.
        return !id.isEmpty();
    }

    private static class Fetcher implements DataFetcher<FyuseData> {
        private final String id;
        private final boolean highRes;
        private final FyuseDataFactory factory = new FyuseDataFactory();
        /**
         * Volatile so that a cancel set from another thread is seen by the frame loop, which reads
         * it before each frame.
         */
        private volatile boolean cancelled = false;

        Fetcher(String id, boolean highRes) {
            this.id = id;
            this.highRes = highRes;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super FyuseData> callback) {
            try {
                NetworkStack<?, ?, ?> stack = NetworkManager.getInstance().getStack();
                FyuseData data;
                try (Response<?, ?> response = stack.doGetRequest(ApiPaths.descriptorUrl(id), null)) {
                    // The status code that available() returns must be 200; anything else becomes
                    // a FyuseException, which the outer catch passes to onLoadFailed.
                    if (response.available() != HttpURLConnection.HTTP_OK) {
                        throw new FyuseException("No fyuse " + id + " (" + response.available() + ")");
                    }
                    data = factory.createFromStream(response.openStream(), highRes, null);
                }
                File store = new File(FyuseSDK.getContext().getCacheDir(),
                        "fyuse/" + id + "_" + data.getResolution() + ".frm");
                DataSource2 frames = data.getDataSource(store);
                Magic magic = data.getMagic();
                // Frame bounds are inclusive; a cancel stops the loop at the next frame boundary,
                // and the frames already written stay in the store.
                for (int frame = data.getStartFrame(); frame <= data.getEndFrame() && !cancelled; frame++) {
                    try (Response<?, ?> response = stack.doGetRequest(ApiPaths.frameUrl(id, frame), null)) {
                        // A frame with no frame store or with a response that is not OK is skipped
                        // without failing the load; try-with-resources still closes the response.
                        if (frames == null || response.available() != HttpURLConnection.HTTP_OK) {
                            continue;
                        }
                        CacheFile file = new CacheFile(frames, frame, magic.getWidth(), magic.getHeight(), 100);
                        FileOutputStream out = file.openOutputStream();
                        try (InputStream in = response.openStream()) {
                            // Frame bytes are copied in 8 KiB chunks from the response straight
                            // into the cache file.
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            // In finally, so the output stream is passed to produceStream even
                            // when copying throws.
                            file.produceStream(out);
                        }
                        // Announced only after the copy has finished, so a frame is reported once
                        // its bytes are in the file.
                        data.markNewFrameAvailable(frame, file);
                    }
                }
                callback.onDataReady(data);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @NonNull
        @Override
        public Class<FyuseData> getDataClass() {
            return FyuseData.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
