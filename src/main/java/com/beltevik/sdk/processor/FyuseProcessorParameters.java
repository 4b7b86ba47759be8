/*
 * Keeps processor settings in the KeyValueMap inherited from KeyedDataHolder, stored under four
 * static keys. Each nested profile subclass fills that map with fixed values in its constructor.
 * profileFor maps a type string to one of these profiles and reuses the caller's instance only
 * when it is already of the matching class. The getters read the values back and supply a fallback
 * when a key holds no value.
 */
package com.beltevik.sdk.processor;

import androidx.annotation.NonNull;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.ext.Key;
import com.beltevik.sdk.common.ext.internal.KeyValueMap;
import com.beltevik.sdk.common.ext.internal.KeyedDataHolder;

import proguard.KeepName;
import proguard.KeepPublic;

/**
 * Parameters used by the processor.
 * One of the available profiles is picked up for processing.
 */
@KeepName
public class FyuseProcessorParameters extends KeyedDataHolder {
  /**
   * The keys are package-private, so only code in this package, such as the profile constructors,
   * can write them.
   */
  static final Key<ZoomMode> zoomModeKey = new Key<>("com.beltevik.sdk.processor.zoommode");
  static final Key<Boolean> forceCheckLoopClosureKey = new Key<>("com.beltevik.sdk.processor.force_check_loop_closure");
  static final Key<Boolean> loopClosureKey = new Key<>("com.beltevik.sdk.processor.loop_closure");
  static final Key<Boolean> fyuseCacheKey = new Key<>("com.beltevik.sdk.processor.fyuse_cache");

  /**
   * Every subclass passes a fresh empty map, so instances never share settings.
   */
  FyuseProcessorParameters(KeyValueMap data) {
    super(data);
  }

  /**
   * Returns the profile for the given type, reusing the given parameters when they already are
   * that profile. Unknown types and custom parameters fall back to the default profile.
   */
  @NonNull
  public static FyuseProcessorParameters profileFor(String type, FyuseProcessorParameters params) {
    // The literal comes first in each comparison, so a null type matches no branch and falls
    // through to DefaultProfile.
    if ("car".equals(type)) {
      // The match is on the exact profile class. For example, type "car" with a DefaultProfile
      // passed in returns a new CarProfile and ignores the given parameters.
      if (params instanceof CarProfile) {
        return params;
      } else {
        return new CarProfile();
      }
    }

    if ("stab3d".equals(type)) {
      if (params instanceof Stab3DProfile) {
        return params;
      } else {
        return new Stab3DProfile();
      }
    }
    if ("carv2".equals(type)) {
      if (params instanceof CARv2Profile) {
        return params;
      } else {
        return new CARv2Profile();
      }
    }
    if ("personv2".equals(type)) {
      if (params instanceof PERSONv2Profile) {
        return params;
      } else {
        return new PERSONv2Profile();
      }
    }
    if ("turntable".equals(type)) {
      if (params instanceof TurntableProfile) {
        return params;
      } else {
        return new TurntableProfile();
      }
    }
    if ("portrait".equals(type)) {
      if (params instanceof PortraitProfile) {
        return params;
      } else {
        return new PortraitProfile();
      }
    }

    // Reached for any unrecognised type, including null.
    if (params instanceof DefaultProfile) {
      return params;
    }
    // Non-null parameters of another class are logged and replaced. For example, a CarProfile
    // passed with type "foo" yields a new DefaultProfile.
    if (params != null) {
      DLog.error("FyuseProcessorParameters", "Prevented usage of custom parameters as not in DEBUG");
    }
    return new DefaultProfile();
  }

  public boolean getEnableFyuseCache() {
    // No profile shown sets this key, so it is always absent for them and the cache reports
    // enabled.
    Boolean val = data.getTyped(fyuseCacheKey);
    return val == null || val;
  }

  public boolean getEnableLoopClosure() {
    // An absent value counts as disabled here, which is the opposite of the cache default above.
    Boolean val = data.getTyped(loopClosureKey);
    return val != null && val;
  }

  public boolean getForceCheckLoopClosure() {
    Boolean val = data.getTyped(forceCheckLoopClosureKey);
    return val != null && val;
  }

  public ZoomMode getZoomMode() {
    // Returns null when the key is unset. Every profile shown does set it.
    return data.getTyped(zoomModeKey);
  }

  @KeepPublic
  public static final class CarProfile extends FyuseProcessorParameters {
    public CarProfile() {
      super(new KeyValueMap());
      this.data.setValue(zoomModeKey, ZoomMode.FULL);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, false);
    }
  }

  @KeepPublic
  public static final class Stab3DProfile extends FyuseProcessorParameters {
    public Stab3DProfile() {
      super(new KeyValueMap());
      this.data.setValue(zoomModeKey, ZoomMode.FULL);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, false);
    }
  }

  @KeepPublic
  public static final class CARv2Profile extends FyuseProcessorParameters {
    public CARv2Profile() {
      super(new KeyValueMap());
      this.data.setValue(zoomModeKey, ZoomMode.FULL);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, false);
    }
  }

  @KeepPublic
  public static final class PERSONv2Profile extends FyuseProcessorParameters {
    public PERSONv2Profile() {
      super(new KeyValueMap());
      this.data.setValue(zoomModeKey, ZoomMode.FULL);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, false);
    }
  }

  @KeepPublic
  public static final class TurntableProfile extends FyuseProcessorParameters {
    public TurntableProfile() {
      super(new KeyValueMap());
      // Turntable and Portrait are the only profiles that use ZoomMode.NONE and force the
      // loop-closure check.
      this.data.setValue(zoomModeKey, ZoomMode.NONE);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, true);
    }
  }

  @KeepPublic
  public static final class PortraitProfile extends FyuseProcessorParameters {
    public PortraitProfile() {
      super(new KeyValueMap());
      this.data.setValue(zoomModeKey, ZoomMode.NONE);
      this.data.setValue(loopClosureKey, true);
      this.data.setValue(forceCheckLoopClosureKey, true);
    }
  }

  @KeepPublic
  public static final class DefaultProfile extends FyuseProcessorParameters {
    /**
     * This is the only profile that turns loop closure off.
     */
    public DefaultProfile() {
      super(new KeyValueMap());
      data.setValue(zoomModeKey, ZoomMode.FULL);
      data.setValue(loopClosureKey, false);
      data.setValue(forceCheckLoopClosureKey, false);
    }
  }
}
