package stubs.vislib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import beltevik.vislib.FyuseProcessorJob;
import beltevik.vislib.TransformationParameters;

import com.beltevik.sdk.common.ext.FyuseDescriptor;

/**
 * Stand-in for FyuseProcessorJob's natives (vislib_jni's processing job, not rebuilt): the run
 * keeps every frame of the descriptor (0 to its end frame) as it is: none dropped, each with the
 * identity transformation, filled into the descriptor as the native job does. It reports its
 * progress through the job's setProgress callback after each frame, writes its output files into
 * the job's output folder (see startProcessing), and a cancel ends the run (notifyCancelled,
 * false).
 */
@Implements(value = FyuseProcessorJob.class, isInAndroidSdk = false)
public class ShadowFyuseProcessorJob {

    @Implementation
    protected static void registerSelf(long cPtr, FyuseProcessorJob self) {
        final ShadowFyuseProcessorWrapper.Job job = ShadowFyuseProcessorWrapper.JOBS.get(cPtr);
        if (job != null) job.self = self;
    }

    @Implementation
    protected static boolean startProcessing(long cPtr) {
        final ShadowFyuseProcessorWrapper.Job job = ShadowFyuseProcessorWrapper.JOBS.get(cPtr);
        if (job == null || !(job.descriptor instanceof FyuseDescriptor)) {
            return false;
        }
        final FyuseDescriptor descriptor = (FyuseDescriptor) job.descriptor;
        final int frames = descriptor.getMagic().getEndFrame() + 1;
        for (int i = 0; i < frames; i++) {
            if (job.cancelled) {
                ReflectionHelpers.callInstanceMethod(job.self, "notifyCancelled");
                return false;
            }
            descriptor.droppedOffline.add(false);
            descriptor.transformParameters.add(new TransformationParameters());
            ReflectionHelpers.callInstanceMethod(job.self, "setProgress",
                    ClassParameter.from(double.class, (i + 1) / (double) frames));
        }
        // the output folder already holds the metadata and stabilization data the job read
        // (fyuse.magic, isd_magic.dat): they stay as they are. The job adds the frame offsets (the
        // input index of each kept frame) and the tweening data, of which identity has none.
        try (DataOutputStream offsets = new DataOutputStream(new FileOutputStream(new File(job.output, "offsets.dat")))) {
            for (int i = 0; i < frames; i++) {
                offsets.writeInt(i);
            }
            new FileOutputStream(new File(job.output, "tween.magic")).close();
        } catch (IOException e) {
            return false;
        }
        return frames > 0;
    }

    @Implementation
    protected static void cancel(long cPtr) {
        final ShadowFyuseProcessorWrapper.Job job = ShadowFyuseProcessorWrapper.JOBS.get(cPtr);
        if (job != null) job.cancelled = true;
    }

    @Implementation
    protected static void deleteNative(long cPtr) {
        ShadowFyuseProcessorWrapper.JOBS.remove(cPtr);
    }
}
