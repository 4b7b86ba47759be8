/*
 * Builds an ordered list of image filters from a main filter name with its control value and a
 * comma-separated list of adjustment names with a matching control string, creating each one
 * through FilterFactory. The main filter comes first unless its control is RAW or the factory
 * returns null. Adjustments follow in their given order. Only the first filter of each runtime
 * class is kept, and a later one of the same class passes its control to that earlier instance
 * instead of being added.
 */
package com.beltevik.sdk.common.ext.filter.chain;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.ext.filter.FilterFactory;
import com.beltevik.sdk.common.ext.filter.internal.impl.BaseFilter;
import com.beltevik.sdk.common.filter.ImageFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FilterChainParser {

  /**
   * A main-filter control equal to this value suppresses the main filter entirely.
   */
  public static final String RAW = "raw";

  public static final String BOUDELAIRE = "Boudelaire";
  public static final String GINGER = "Ginger";
  public static final String BUKOWSKI = "Bukowski";
  public static final String EASTMAN = "Eastman";
  public static final String DOLORES = "Dolores";
  public static final String EMMA = "Emma";
  public static final String SUZANNE = "Suzanne";
  public static final String HORENSTEIN = "Horenstein";

  public static final String BRIGHTNESS = "BRIGHTNESS";
  public static final String CONTRAST = "CONTRAST";
  public static final String SATURATION = "SATURATION";
  public static final String SHARPEN = "SHARPEN";
  public static final String VIGNETTE = "VIGNETTE";

  public static final String EXPOSURE = "EXPOSURE";
  public static final String HIGHLIGHTS = "HIGHLIGHTS";
  public static final String SHADOWS = "SHADOWS";

  public static final String BLUR = "BLUR";

  public List<ImageFilter> parseFilters(String filter, String filterControl, String adjustments,
                                        String adjustmentsControls) {
    List<ImageFilter> filters = new ArrayList<>();
    // A null control does not count as RAW, so the filter is still passed to the factory.
    if (filter != null && !RAW.equals(filterControl)) {
      ImageFilter f = FilterFactory.createFilter(filter, filterControl);
      if (f != null) {
        filters.add(f);
      }
    }
    if (adjustments != null && adjustments.length() > 0) {
      String[] temp = adjustments.split(",");
      if (temp.length > 0) {
        // Keyed by the created filter's class, so two different names that produce the same class
        // collapse into one entry.
        Map<Class<?>, ImageFilter> uniqueCheckMap = new HashMap<Class<?>, ImageFilter>();
        // sample adjustmentsControls srting: "[1.0],[1.0],[106.0],[50.0],[1.5],[1.0]"
        temp = adjustmentsControls.split("\\],\\[");
        // The loop count comes from the number of control pieces. For example, "[1.0],[106.0]"
        // splits on "],[" into "[1.0" and "106.0]", so the outer brackets stay on the first and
        // last pieces.
        for (int i = 0; i < temp.length; i++) {
          // The i-th adjustment name is paired with the i-th control piece. Null results from the
          // factory are skipped without affecting the pairing of later entries.
          ImageFilter ai = FilterFactory.createFilter(adjustments.split(",")[i], temp[i]);
          if (ai == null) {
            continue;
          }
          // For "BRIGHTNESS,BRIGHTNESS" with "[1.0],[2.0]", one brightness filter stays at the
          // first position with the control "2.0]", so the last value wins. The casts require
          // every duplicate to be a BaseFilter.
          ImageFilter existing = uniqueCheckMap.get(ai.getClass());
          if (existing == null) {
            uniqueCheckMap.put(ai.getClass(), ai);
            filters.add(ai);
          }
          else {
            ((BaseFilter) existing).setControl(((BaseFilter) ai).getControl());
          }
        }
      }
    }

    return filters;
  }

}
