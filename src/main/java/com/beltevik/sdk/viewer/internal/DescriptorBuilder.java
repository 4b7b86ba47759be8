/*
 * Turns a JSON object into a Descriptor and the Magic settings it carries. parse starts from a
 * fresh Descriptor and Magic; buildFrom fills the objects it is given and returns the same
 * descriptor. An "error" value of 1 aborts with a FyuseException. Top-level keys fill the id, code
 * and sources; the nested "fy" object fills Magic (frames, slices, bounds, sizes, gravity) and
 * attaches it to the descriptor; an optional "[" string becomes a blur thumbnail.
 */
package com.beltevik.sdk.viewer.internal;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.internal.Descriptor;
import com.beltevik.sdk.common.internal.Magic;
import com.beltevik.sdk.viewer.FyuseException;
import com.beltevik.sdk.viewer.internal.util.ImageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import proguard.KeepLib;

/**
 * This class parses the Fyuse JSON data and builds the {@link Descriptor} object.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class DescriptorBuilder {


    /**
     * Every field the JSON leaves out keeps the constructor default of the new Descriptor and
     * Magic.
     */
    public static Descriptor parse(JSONObject json) throws Exception {
        return buildFrom(new Descriptor(), new Magic(), json);
    }


    /**
     * Missing keys fall back to the org.json opt defaults: 0 for ints, an empty string for
     * strings, and NaN for doubles not guarded by has().
     */
    @KeepLib
    public static Descriptor buildFrom(Descriptor descriptor, Magic magic,
                                                JSONObject jsonObject) throws Exception {
        int error = jsonObject.optInt("error");
        // Only the value 1 aborts. An absent "error" reads as 0, and any other value is ignored.
        if (error == 1) {
            throw new FyuseException(
                    "The provided data can't be associated with a Fyuse (" +
                            jsonObject.optString("msg", "") + ")");
        }
        descriptor.setUid(jsonObject.optString("a"));

        // getJSONObject throws if "z" is present but is not an object, and that exception leaves
        // this method.
        if (jsonObject.has("z")) {
            descriptor.setPrimarySource(jsonObject.getJSONObject("z").optString("f"));
            descriptor.setSecondarySource(jsonObject.getJSONObject("z").optString("e"));
        }

        // Read with optLong, so ids beyond int range are kept whole.
        descriptor.setId(jsonObject.optLong("i"));
        // The null default lets callers tell a missing code apart from an empty one.
        descriptor.setCode(jsonObject.optString("c", null));

        JSONObject fyObject = jsonObject.optJSONObject("fy");
        if (fyObject != null) {
            if (fyObject.has("g")) {
                magic.setGlobalScale((float) fyObject.optDouble("g"));
            }

            // directions of the fyuse
            magic.setDirectionX((float) fyObject.optDouble("dx"));
            magic.setDirectionY((float) fyObject.optDouble("dy"));

            magic.setNumProcessedFrames(fyObject.optInt("f")); // number of frames
            magic.setCurvature((float) fyObject.optDouble("cv")); // curvature
            magic.setThumbnailIndex(fyObject.optInt("t"));
            magic.setFrontCamera(fyObject.optInt("fr"));
            // Only a positive "o" calls the setter, and it is never called with false, so a flag
            // already set in a reused Magic stays set.
            if (fyObject.has("o") && fyObject.optInt("o") > 0) {
                magic.setAndroid(true);
            }

            // Flags are always written, with 0 when "p" is absent, so older values in a reused
            // Magic are overwritten.
            if (fyObject.has("p")) {
                magic.setFlags(fyObject.optInt("p"));
            } else {
                magic.setFlags(0);
            }
            JSONArray boundsArray = fyObject.optJSONArray("l");
            if (boundsArray != null) {
                // Entries that are not numbers become 0.
                int[] bounds = new int[boundsArray.length()];
                for (int i = 0; i < boundsArray.length(); ++i) {
                    bounds[i] = boundsArray.optInt(i);
                }
                magic.setBounds(bounds);
            }

            JSONArray slicesArray = fyObject.optJSONArray("s");
            if (slicesArray != null) {
                // Parse slices out of `s` array
                magic.setSlicesLength(slicesArray.length());
                // Both trackers start at 0. For example, slices [5,30,1] and [30,80,2] give
                // minStart 0 and maxEnd 80.
                int minStart = 0;
                int maxEnd = 0;
                for (int i = 0; i < slicesArray.length(); i++) {
                    JSONArray jsonSlice = slicesArray.optJSONArray(i);
                    int start = jsonSlice.optInt(0);
                    int end = jsonSlice.optInt(1);
                    magic.addSlice(start, end, jsonSlice.optInt(2));
                    minStart = Math.min(minStart, start);
                    maxEnd = Math.max(maxEnd, end);
                }
                // Start and end frames come from the slices only when Magic has no usable value
                // yet (start below 0, end at or below 0), so values set before the call take
                // precedence.
                if (magic.getStartFrame() < 0) {
                    magic.setStartFrame(minStart);
                }
                if (magic.getEndFrame() <= 0) {
                    magic.setEndFrame(maxEnd);
                }
            }
            if (fyObject.has("so")) {
                magic.setStabilizationDataFrameOffset(fyObject.optInt("so"));
            }

            // Whether the fyuse is horizontal.
            magic.setHoriz(fyObject.optInt("m") > 0);

            // The rotation mode of the fyuse
            magic.setRotation_mode(fyObject.optInt("r"));

            // Width and height are swapped when the content is not horizontal. With w=1920, h=1080
            // and m=0, width becomes 1080 and height 1920.
            if (magic.getHoriz()) {
                magic.setWidth(fyObject.optInt("w"));
                magic.setHeight(fyObject.optInt("h"));
            } else {
                magic.setWidth(fyObject.optInt("h"));
                magic.setHeight(fyObject.optInt("w"));
            }

            // The camera size is taken only when both keys exist, so a lone "cw" or "ch" is
            // ignored.
            if (fyObject.has("cw") && fyObject.has("ch")) {
                magic.setCameraWidth(fyObject.optInt("cw"));
                magic.setCameraHeight(fyObject.optInt("ch"));

            }

            // Parse info about the thumbnail slice and its size, if present
            boolean hasSlice = fyObject.has("a");
            boolean hasWidth = fyObject.has("pw");
            boolean hasHeight = fyObject.has("ph");
            // Thumbnail width and height are read only when the slice index "a" exists. The info
            // flag is true only if all three keys exist.
            if (hasSlice) {
                magic.setThumbSlice(fyObject.optInt("a"));
                if (hasWidth) {
                    descriptor.setThumbnailWidth(fyObject.optInt("pw"));
                }
                if (hasHeight) {
                    descriptor.setThumbnailHeight(fyObject.optInt("ph"));
                }
            }
            descriptor.setHasThumbnailInfo(hasSlice && hasWidth && hasHeight);

            descriptor.setMagic(magic);


            // Rotation mode 2 sets gravity along Y: -1 when horizontal, otherwise 1. Other modes
            // set it along X, with the sign flipped for front-camera captures. With mode 0, the
            // rear camera gives X=-1 and the front camera gives X=1.
            if (magic.getRotationMode() == 2) {
                magic.setGravityX(0);
                magic.setGravityY(magic.getHoriz() ? -1f : 1);
            }else {
                magic.setGravityY(0);
                if (magic.isFromFrontCamera()) {
                    magic.setGravityX(magic.getRotationMode() != 0 ? -1f : 1f);
                } else {
                    magic.setGravityX(magic.getRotationMode() == 0 ? -1f : 1f);
                }
            }
        } else {
            // Without "fy", magic is not attached here, so the descriptor keeps whatever Magic it
            // already had.
            DLog.d("FyuseSDK", "Failed to read in `fy`");
        }
        // ImageHelper decodes the string under "[" into the blur thumbnail.
        final String thumbnail = jsonObject.has("[") ? jsonObject.optString("[") : null;
        if (thumbnail != null) {
            descriptor.setBlurThumbnail(ImageHelper.decodeBlurThumbnail(thumbnail));
        }

        return descriptor;
    }

}
