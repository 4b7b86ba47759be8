package com.beltevik.sdk.processor.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.processor.ProcessedImageListener;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Fyuse;
import beltevik.vislib.TransformationParametersVec;

/**
 * Base for the processors that render each frame with the transformation held by a
 * {@link TransformHelper} and pass the result on to an {@link ImagePreview}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class DropStabilize extends RollingShutterExtractor {

    /**
     * Log tag.
     */
    private static final String TAG = "DropStabilize";
    /**
     * Receives the rendered frames
     */
    protected ImagePreview pipeline;
    /**
     * First threshold, 0.3 by default
     */
    protected float threshold1 = 0.3f;
    /**
     * Second threshold, 0.2 by default
     */
    protected float threshold2 = 0.2f;
    /**
     * The bitmask of the frames that will be included in the container. Any frame
     * that are not needed will be false
     */
    protected BoolVec mask;
    /**
     * Consumer of the rendered images
     */
    protected ProcessedImageListener linked = null;
    /**
     * Stores the parameters of the transformations
     */
    protected TransformHelper transformHolder;

    /**
     * @param fy the fyuse being processed
     * @param config the backup configuration
     * @param pW width used for the transformations
     * @param pH height used for the transformations
     * @param w      desired output width
     * @param h      desired output height
     * @param mode   preview mode
     * @param cb the callback passed on to the preview
     */
    public DropStabilize(Fyuse fy, FyuseBackup config,int pW, int pH,
                         int w, int h, int mode, CodecController.FrameCallback cb) {
        // The transformation uses pW x pH, while the preview renders at w x h and shares the same
        // transformHolder.
        super(fy, config, w, h);
        transformHolder = new TransformHelper(pW, pH);
        pipeline = new ImagePreview(w, h, mode, transformHolder, cb);
    }

    /**
     * @see TransformHelper#setScale(float)
     */
    public void setStrength(float v) {
        // Strength becomes the transform scale.
        transformHolder.setScale(v);
    }

    /**
     * Sets the thresholds
     *
     * @param acc value for the first threshold
     * @param dec value for the second threshold
     */
    public void setThresholds(float acc, float dec) {
        // Subclasses give these their meaning. The MPEG variant passes them on as bitrate scales.
        threshold1 = acc;
        threshold2 = dec;
    }

    /**
     * Set a consumer which will get all the rendered images
     *
     * @param l the consumer, this is the last event in the pipeline to the image
     * @param async passed on to the preview
     */
    public void setLinked(ProcessedImageListener l, boolean async) {
        linked = l;
        // Both this class and the preview keep the consumer.
        pipeline.setConsumer(l, async);
    }

    public void setTransformation(TransformationParametersVec tpv) {
        transformHolder.setTransformParams(tpv);
    }


    /**
     * Stops the extraction
     */
    @Override
    public void stop() {
        super.stop();
        // The base extraction is stopped before the preview's resources are recycled.
        pipeline.recycle();
    }

    /**
     * Nothing to finish by default
     */
    @Override
    public void finish () { }
}
