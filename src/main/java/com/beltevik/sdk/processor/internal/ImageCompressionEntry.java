package com.beltevik.sdk.processor.internal;

import androidx.annotation.RestrictTo;

import org.mtnwrw.pdqimg.CompressionQueueEntry;
import org.mtnwrw.pdqimg.CompressionService;
import org.mtnwrw.pdqimg.PDQBuffer;
import org.mtnwrw.pdqimg.PDQImage;

/**
 * Encapsulates a work item for the {@link CompressionService} including a
 * listener.
 *
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ImageCompressionEntry extends CompressionQueueEntry {


    /**
     * Listener definition to wait for compression end.
     */
    public interface CompressionListener {
        /**
         * Callback being invoked once the image compression is done or has failed.
         *
         * @param ice        The entry that was compressed.
         * @param successful indicates if the compression was successful or not.
         * @return the value to hand back from {@link #compressionDone(boolean)}
         */
        boolean onCompressionDone(ImageCompressionEntry ice, boolean successful);
    }

    /**
     * The target quality
     */
    public int quality;

    /**
     * Listener that is called upon completion
     */
    private CompressionListener listener = null;

    /**
     * Creates the entry
     *
     * @param imageWidth      the desired width in pixels
     * @param imageHeight     the desired height in pixels
     * @param imageType       target image type
     * @param targetPDQBuffer pixel data
     * @param quality         the desired quality
     * @param listener        the listener that is called upon completion, can be
     *                        set to null
     */
    public ImageCompressionEntry(int imageWidth, int imageHeight,
                                 CompressionService.quality imageType, PDQBuffer targetPDQBuffer, int quality,
                                 CompressionListener listener) {
        // Quality and listener are not passed to the base entry, so they are kept in this
        // subclass.
        super(imageWidth, imageHeight, imageType, targetPDQBuffer);
        this.quality = quality;
        this.listener = listener;
    }

    public PDQImage getImage() {
        // Returns the inherited PImage field as it stands; setImage replaces it.
        return PImage;
    }

    /**
     * Set the desired destination quality
     *
     * @param quality desired target quality
     */
    public void setQuality(int quality) {
        // Has the same effect as writing the public quality field directly.
        this.quality = quality;
    }

    /**
     * Setup the compression result receiver listener.
     *
     * @param listener The listener to receive pdqimg compression done result
     */
    public void setListener(CompressionListener listener) {
        this.listener = listener;
    }

    /**
     * Update the used image
     */
    public void setImage(PDQImage image) {
        PImage = image;
    }

    /**
     * Gets called when the compression thread is done with compressing image.
     *
     * @param wasSuccessful indicates whether the compression was successfully
     * @return the listener's result, or true if no listener is set
     */
    @Override
    public boolean compressionDone(boolean wasSuccessful) {
        // With no listener the entry reports true. Otherwise the listener's return value is handed
        // back unchanged, so the listener decides what compressionDone returns.
        if (listener != null) {
            return listener.onCompressionDone(this, wasSuccessful);
        }
        return true;
    }
}
