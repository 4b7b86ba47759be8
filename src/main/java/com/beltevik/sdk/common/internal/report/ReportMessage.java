package com.beltevik.sdk.common.internal.report;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.events.EventMessage;

/**
 * A report about one run of a component (its category) on one subject: the last status and error
 * it reached, then the component's own extras.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class ReportMessage extends EventMessage {

    private static final String STATUS_KEY = "st";
    private static final String ERROR_KEY = "er";

    @Nullable public String lastStatus;
    @Nullable public String lastError;

    protected ReportMessage(String category, String message) {
        super(category, message);
    }

    protected abstract void appendExtras(@NonNull StringBuilder sb);

    @Override
    public void appendTo(StringBuilder sb) {
        if (lastStatus != null) {
            appendField(sb, STATUS_KEY, lastStatus);
        }
        if (lastError != null) {
            appendField(sb, ERROR_KEY, lastError);
        }
        appendExtras(sb);
    }
}
