package com.beltevik.sdk.processor.internal.messages;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.report.ReportMessage;

/**
 * Processor report message carrying the frame count and the last count.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ProcessorStats extends ReportMessage {
    /**
     * Category passed to ReportMessage for every processor report.
     */
    static final String CATEGORY = "PROCESSOR";

    private static final String FRAME_COUNT_KEY = "fc";
    private static final String LAST_COUNT_KEY = "lc";

    int frameCount;
    int lastCount;

    /**
     * Both counts default to zero, so an unset frame count is left out of the extras.
     */
    ProcessorStats(String message) {
        super(CATEGORY, message);
    }

    @Override
    protected void appendExtras(@NonNull StringBuilder sb) {
        // The frame count is only reported when positive
        if (frameCount > 0) {
            appendField(sb, FRAME_COUNT_KEY, frameCount);
        }
        // The last count is always appended, even when it is zero or negative.
        appendField(sb, LAST_COUNT_KEY, lastCount);
    }
}
