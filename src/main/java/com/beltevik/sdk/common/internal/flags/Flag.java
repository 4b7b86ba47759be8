/*
 * A single boolean query, isSet, which FlagHolder consults to decide whether a feature is enabled.
 */
package com.beltevik.sdk.common.internal.flags;

public interface Flag {

    boolean isSet();

}
