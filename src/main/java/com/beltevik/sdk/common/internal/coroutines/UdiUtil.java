/*
 * Builds and parses identifiers made of parts joined by "~". getUdi caches "ownerId~deviceId"
 * taken from AuthManager. appendUdi and appendUdiWithMarker extend that identifier, the second one
 * replacing the device part with MARKER. hasMarker and matchesUdi inspect parts of such strings.
 */
package com.beltevik.sdk.common.internal.coroutines;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.AuthManager;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UdiUtil {

    private static final String TAG = "UDIUtil";

    private static final String SEPARATOR = "~";
    private static final String MARKER = "mo7P9wNPEzv32TnmYqa7V7";

    private static final int PART_INDEX_0 = 0;
    private static final int PART_INDEX_1 = 1;
    private static final int PART_INDEX_2 = 2;

    /**
     * Set once, on the first getUdi call. Later changes to the owner or device id are not seen.
     */
    private static String cachedUdi = null;

    /**
     * The lock is taken only while the cache is empty, and the inner check stops two concurrent
     * first callers from both building the value.
     */
    public static String getUdi() {
        if (cachedUdi == null) {
            synchronized (UdiUtil.class) {
                if (cachedUdi == null) {
                    cachedUdi = withOwnerPrefix(AuthManager.getInstance().getDeviceId());
                }
            }
        }
        return cachedUdi;
    }

    private static String getFirstPart(String udi) {
        return getPart(udi, PART_INDEX_0);
    }

    /**
     * Splitting "o~d~x" gives "o", "d" and "x" for indexes 0 to 2, and "" for index 3. split drops
     * trailing empty parts, so "a~~" yields only "a" and index 1 gives "". A null udi gives "".
     */
    private static String getPart(String udi, int index) {
        String part = "";

        if (udi == null) {
            return part;
        }

        final String[] parts = udi.split(SEPARATOR);
        if (parts.length > index) {
            part = parts[index];
        }
        return part;
    }

    private static String join(String part0, String part1) {
        final StringBuilder out = new StringBuilder();
        out.append(part0)
                .append(SEPARATOR)
                .append(part1);
        return out.toString();
    }

    public static String getSecondPart(String udi) {
        return getPart(udi, PART_INDEX_1);
    }

    public static String getThirdPart(String udi) {
        return getPart(udi, PART_INDEX_2);
    }

    /**
     * True only when the second part equals MARKER exactly, as it does in strings from
     * appendUdiWithMarker.
     */
    public static boolean hasMarker(String udi) {
        final boolean ret;
        final String secondPart = getSecondPart(udi);
        if (MARKER.equals(secondPart)) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    private static String withOwnerPrefix(String udi) {
        final String ownerId = AuthManager.getInstance().getOwnerId();
        return join(ownerId, udi);
    }

    /**
     * Produces "owner~device~str". getThirdPart gives back str only when str contains no "~".
     */
    public static String appendUdi(String str) {
        final StringBuilder out = new StringBuilder();
        final String udi = getUdi();
        out.append(udi).append(SEPARATOR).append(str);
        return out.toString();
    }

    /**
     * Keeps the owner part, drops the device part and puts MARKER in its place:
     * "owner~MARKER~str".
     */
    public static String appendUdiWithMarker(String str) {
        final StringBuilder out = new StringBuilder();
        final String udi = getUdi();
        out.append(getFirstPart(udi)).append(SEPARATOR).append(MARKER).append(SEPARATOR).append(str);
        return out.toString();
    }

    /**
     * Compares only the owner parts, so any string with the same owner matches whatever its device
     * or marker part. A null udi compares as "".
     */
    public static boolean matchesUdi(String udi) {
        return getFirstPart(getUdi()).equals(getFirstPart(udi));
    }
}
