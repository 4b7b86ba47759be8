/*
 * Applies image filters to bitmaps through one GlBitmapProcessor per instance. This can run
 * synchronously on the caller's thread, or on a single static worker thread named "FIG" with the
 * result passed to a Listener. A null bitmap or no filters returns the input bitmap unchanged. In
 * the listener variants that callback runs immediately on the caller's thread. Before each render
 * the processor is resized to the input bitmap, so the output has the input's dimensions.
 */
package com.beltevik.sdk.common.ext.filter.generator;

import android.graphics.Bitmap;

import com.beltevik.sdk.common.ext.filter.chain.bitmap.GlBitmapProcessor;
import com.beltevik.sdk.common.ext.filter.internal.impl.FilterList;
import com.beltevik.sdk.common.filter.ImageFilter;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import proguard.KeepPublic;

@KeepPublic
public class BitmapFilterGenerator {

    private GlBitmapProcessor renderer = new GlBitmapProcessor();

    /**
     * This is static, so every instance shares one thread, and all queued jobs and releases run
     * one at a time in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "FIG");
        }
    });

    /**
     * Runs on the calling thread and returns the input bitmap itself when there is nothing to
     * apply.
     */
    public Bitmap apply(Bitmap bitmapIn, Collection<ImageFilter> filters) {

        Bitmap bitmapOut = bitmapIn;

        if (bitmapIn != null && filters != null && !filters.isEmpty()) {
            renderer.setSize(bitmapIn.getWidth(), bitmapIn.getHeight());
            FilterList list = new FilterList();
            list.addFilters(filters);
            bitmapOut = renderer.applyFilter(bitmapIn, list);
        }

        return bitmapOut;
    }

    public void apply(final Bitmap bitmapIn, final ImageFilter filter, final Listener listener) {

        if (bitmapIn == null || filter == null) {
            // The listener is called here without going through the executor, and it must be
            // non-null.
            listener.onApplied(bitmapIn);
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    renderer.setSize(bitmapIn.getWidth(), bitmapIn.getHeight());
                    // FilterList.from wraps the single filter into a list for the processor.
                    listener.onApplied(renderer.applyFilter(bitmapIn, FilterList.from(filter)));
                }
            });
        }
    }

    public void apply(final Bitmap bitmapIn, final Collection<ImageFilter> filters, final Listener listener) {

        if (bitmapIn == null || filters == null || filters.isEmpty()) {
            listener.onApplied(bitmapIn);
        }
        else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Delegates to the synchronous overload, which then runs on the worker thread.
                    listener.onApplied(apply(bitmapIn, filters));
                }
            });
        }
    }

    public void release() {
        // Queued rather than run directly, so it happens after every job already submitted.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                renderer.release();
            }
        });
    }

    @KeepPublic
    public interface Listener {
        /**
         * Called on the worker thread for filtered results, or on the caller's thread when the
         * input is passed through unchanged.
         */
        void onApplied(Bitmap bitmap);
    }

}
