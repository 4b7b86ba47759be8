package org.mtnwrw.pdqimg;

/**
 * Stand-in for pdqimg's compression work item: the image to compress (PImage), its size and
 * quality, and the buffer the compressed stream goes to. compressionDone is called on the
 * compression thread when the stream is written (or failed).
 */
public abstract class CompressionQueueEntry {
    protected PDQImage PImage;
    final int width;
    final int height;
    final CompressionService.quality quality;
    final PDQBuffer output;

    protected CompressionQueueEntry(int width, int height, CompressionService.quality quality, PDQBuffer output) {
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.output = output;
    }

    /** The buffer holding the compressed stream once compression is done. */
    public PDQBuffer getOutputStream() {
        return output;
    }

    public abstract boolean compressionDone(boolean wasSuccessful);
}
