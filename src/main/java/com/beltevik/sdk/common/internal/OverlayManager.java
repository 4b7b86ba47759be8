package com.beltevik.sdk.common.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.Overlay;
import com.beltevik.sdk.common.rendering.RenderDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class OverlayManager {
    /**
     * Overlays drawn on each renderAll. Every list access happens under this object's lock.
     */
    private List<Overlay> overlays = new ArrayList<>();
    /**
     * Removed overlays wait here until renderAll or releaseAll releases them with the given
     * RenderDelegate, after which the list is cleared.
     */
    private List<Overlay> retiredOverlays = new ArrayList<>();


    private int surfaceWidth = 0;

    private int surfaceHeight = 0;

    /**
     * Retire all the overlays so that they get removed in the next render call.
     */
    public synchronized void retireAll() {
        for (Iterator<Overlay> iter = overlays.iterator(); iter.hasNext(); ) {
            Overlay overlay = iter.next();
            iter.remove();
            retiredOverlays.add(overlay);
        }
    }

    /**
     * Also update all the overlays with the given surface size.
     */
    public synchronized void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        for (Overlay overlay : overlays) {
            overlay.setSurfaceSize(width, height);
        }
    }

    /**
     * Add the overlay to the list of overlays to render, after passing it the current surface size.
     *
     * @param overlay The overlay to add
     */
    public void addOverlay(@NonNull Overlay overlay) {
        // The size is set before the overlay joins the list, so renderAll never sees it unsized.
        overlay.setSurfaceSize(surfaceWidth, surfaceHeight);
        synchronized (this) {
            overlays.add(overlay);
        }
    }

    /**
     * Release all the GL resources of all the overlays.
     */
    public void releaseAll(@Nullable RenderDelegate renderDelegate) {
        synchronized (this) {
            // Active overlays are released but stay in the list; only retired ones are dropped.
            for (Overlay overlay : overlays) {
                overlay.release(renderDelegate);
            }
            for (Overlay overlay : retiredOverlays) {
                overlay.release(renderDelegate);
            }
            retiredOverlays.clear();
        }
    }

    /**
     * Remove the overlay from the list and retire it, so it is released in the next render call.
     *
     * @param overlay the overlay to remove
     */
    public synchronized void removeOverlay(@NonNull Overlay overlay) {
        // make sure the overlay is actually available here.
        boolean removed = overlays.remove(overlay);
        // Only an overlay present in the list gets retired, so a second remove or an unknown
        // overlay is never released twice.
        if (removed) {
            retiredOverlays.add(overlay);
        }
    }

    /**
     * Render all the given overlays.
     */
    public void renderAll(@Nullable RenderDelegate renderDelegate) {
        synchronized (this) {
            for (Overlay overlay : overlays) {
                overlay.render(renderDelegate);
            }
            // Release follows rendering in the same locked pass, on the thread that calls
            // renderAll.
            for (Overlay overlay : retiredOverlays) {
                overlay.release(renderDelegate);
            }
            retiredOverlays.clear();
        }
    }
}
