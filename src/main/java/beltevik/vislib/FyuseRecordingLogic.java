/*
 * Wraps one native recording-logic instance. The constructor flattens three settings objects into
 * create() and keeps the returned handle in ptr, throwing if that handle is zero. Later frame and
 * sensor-event calls pass the handle to native methods, which return result objects. stopRecording
 * ends the session with a summary of convexity, direction, gravity and blur-score details. The
 * nested result classes and enums carry KeepNative so that native code can build and fill them.
 */
package beltevik.vislib;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltevik.sdk.ar.impl.ARAndroidFrameModel;
import com.beltevik.sdk.ar.impl.ARAndroidImageSource;
import com.beltevik.sdk.common.DLog;

import proguard.KeepNative;

/**
 * The Fyuse Recording Logic is a wrapper around a native recording logic.
 * It takes sensor inputs/ visual frames and computes for
 * example motion and blur.
 *
 */
@KeepNative
public class FyuseRecordingLogic {

    /**
     * Plain holder read once by the constructor; changing a field afterwards has no effect on an
     * existing instance.
     */
    @KeepNative
    public static class Settings {
        /**
         * Only its ordinal reaches native code, so the order of CaptureType2 constants matters.
         */
        public CaptureType2 recording_mode = CaptureType2.MANUAL;
        public String[] validator_names = new String[] { };
        public String fyuse_dir = null;
        public boolean skip_processing = false;
        public boolean front_camera = false;
        public boolean enable_reverse_track = false;
        public boolean compute_motion_information = false;
        public boolean compute_blur_score = false;
    }

    @KeepNative
    public static class SensorSynchronizationSettings {
        public boolean use_gravity = true;
        public boolean use_user_acceleration = true;
        public boolean use_magnetic_field = true;
    }

    @KeepNative
    public static class DebuggingSettings {
        public boolean record_all_frames = false;
    }

    /**
     * Holds the native handle. It stays zero until create succeeds, and the constructor throws
     * otherwise, so every constructed instance holds a non-zero handle.
     */
    private long ptr = 0;

    public FyuseRecordingLogic(FyuseRecordingLogic.Settings settings, SensorSynchronizationSettings syncsettings, DebuggingSettings debuggingSettings) {
        // Arguments are not in field order: debuggingSettings.record_all_frames goes third, as
        // keep_all_original_frames. A null settings object throws NullPointerException before
        // create is called.
        ptr = create(settings.recording_mode.ordinal(),
         settings.fyuse_dir,
         debuggingSettings.record_all_frames,
         settings.skip_processing,
         settings.front_camera, settings.enable_reverse_track, settings.compute_motion_information,
                settings.compute_blur_score,
         settings.validator_names,
                syncsettings.use_gravity,
                syncsettings.use_user_acceleration,
                syncsettings.use_magnetic_field);
        if (ptr == 0) {
            throw new RuntimeException("Could not initialize the FRL");
        }
    }

    /**
     * Returns the native handle, or zero on failure.
     */
    public native long create(int recording_mode, String fyuse_dir, boolean keep_all_original_frames, boolean skip_processing, boolean front_camera, boolean enable_reverse_track,
                              boolean compute_motion_information, boolean compute_blur_score, String[] validator_names, boolean use_gravity, boolean use_user_acceleration, boolean use_magnetic_field);

	/**
	 * Low-level form that takes raw native pointers; the overload below supplies this instance's
	 * handle and the frame model's pointer.
	 */
	public native FyuseRecordingLogic.ProcessFrameResult processFrameModel(long nativeInstance, long frameModel, boolean relocVisual);
	public ProcessFrameResult processFrameModel(ARAndroidFrameModel frameModel, boolean relocVisual) {
		return processFrameModel(this.ptr, ARAndroidFrameModel.getCPtr(frameModel), relocVisual);
	}

    /**
     * Checks isNativeValid first, so a frame model without a live native object never reaches
     * native code.
     */
    public ProcessFrameResult process(ARAndroidImageSource source, @NonNull ARAndroidFrameModel frameModel, boolean relocVisual)  {
        ProcessFrameResult result;
        if (frameModel.isNativeValid()) {
            result = processFrameModel(frameModel, relocVisual);
        }
        else {
            DLog.e("FRL", "The provided frameModel is not valid");
            // This locally built result has only status set. Every other field stays null, so
            // callers must check status before reading them.
            result = new ProcessFrameResult();
            result.status = ProcessFrameResult.Status.FAILURE;
        }
        return result;
    }

	public native FyuseRecordingLogic.ProcessIMUResult processIMU(long nativeInstance, int type, double timestamp, double[] data);
    /**
     * Sends the ordinal of event.type together with the raw timestamp and data array.
     */
    public ProcessIMUResult processIMU(SensorEvent event) {
		return processIMU(this.ptr, event.type.ordinal(), event.timestamp, event.data);
	}

    /**
     * Passes this instance's handle to the native stopRecording.
     */
    public StopRecordingResult stopRecording() {
        return stopRecording(this.ptr);
    }

	public native FyuseRecordingLogic.StopRecordingResult stopRecording(long nativeInstance);

	/**
	 * In the FAILURE result built by process, every field except status is null.
	 */
	@KeepNative
	public static class ProcessFrameResult {
		@KeepNative
		public enum Status {
			SUCCESS,
			SUCCESS_STOP_RECORDING,
			FAILURE
		}

		public Status status;
		public FrameDroppingInformation frame_dropping_information;
		public ValidationResult[] validation_results;
        public @Nullable MotionInformation motion_information;
        public @Nullable BlurInformation blur_information;
        public @Nullable MotionConditionHint motion_condition_hint;
        public @Nullable MotionDirectionHint motion_direction_hint;
	}

	/**
	 * Result of one sensor event; status tells success apart from general, IMU-defect or
	 * out-of-memory failures.
	 */
	@KeepNative
	public static class ProcessIMUResult {
		@KeepNative
		public enum Status {
			SUCCESS,
			FAILURE,
			FAILURE_IMU_DEFECT,
			FAILURE_OUT_OF_MEMORY
		}

		public Status status;
		public RotationStatus rotation_status;
	}

	/**
	 * Pairs a validator name with its verdict; validateUnprocessedFyuse in FyuseValidator returns
	 * this type too.
	 */
	@KeepNative
	public static class ValidationResult {
		@KeepNative
		public enum Result {
			INVALID,
			POTENTIALLY_VALID
		}

		public Result result;
		public String name;
	}

	/**
	 * The summary returned when recording stops; status names which write step failed, if any.
	 */
	@KeepNative
    public static class StopRecordingResult {
        @KeepNative
        public enum Status {
            SUCCESS,
            FAILURE,
            FAILURE_WRITE_TO_ISD,
            FAILURE_WRITE_TO_MOTION_DATA_FILE
        }

        public Status status;

        public Convexity convexity;

        public double direction_x;
        public double direction_y;

        public double gravity_x;
        public double gravity_y;

        public int blur_score_width;
        public int blur_score_height;
        public BlurScoreMode blur_score_mode;
    }
}
