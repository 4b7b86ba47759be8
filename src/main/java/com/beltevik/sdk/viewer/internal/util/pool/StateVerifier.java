package com.beltevik.sdk.viewer.internal.util.pool;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

@RestrictTo(RestrictTo.Scope.LIBRARY) public abstract class StateVerifier {
  private static final boolean ENABLED = true;

  /**
   * Creates a {@link StateVerifier} that throws when checked after being released.
   */
  public static StateVerifier create() {
    return new ThrowingStateVerifier();
  }

  /**
   * Private so that only the nested variants below can exist.
   */
  private StateVerifier() {
  }

  abstract void setReleased(boolean isReleased);

  public abstract boolean checkNotReleased();

  private static class BooleanStateVerifier extends StateVerifier {
    private BooleanStateVerifier() { }

    private volatile boolean isReleased;

    /**
     * If {@code isReleased} is {@code true}, {@link #checkNotReleased()} will log and return
     * {@code true}. Otherwise it returns {@code false}.
     */
    @Override public void setReleased(boolean isReleased) {
      this.isReleased = isReleased;
    }

    /**
     * If {@link #setReleased(boolean)} was called most recently with {@code true}, logs an error
     * and returns {@code true}, otherwise returns {@code false}.
     */
    @Override public boolean checkNotReleased() {
      // Note the inverted result: true here means already released.
      if (isReleased) {
        DLog.e(TAG, "Already released");
        return true;
      }
      return false;
    }
  }

  private static class ThrowingStateVerifier extends StateVerifier {
    private ThrowingStateVerifier() { }

    /**
     * Volatile so that a check on another thread sees the latest release state.
     */
    private volatile RuntimeException releaseException;

    @Override void setReleased(boolean isReleased) {
      // The exception is created at release time, so its stack trace records where the object was
      // released. checkNotReleased later attaches it as the cause.
      releaseException = isReleased ? new RuntimeException("Released") : null;
    }

    @Override public boolean checkNotReleased() {
      if (releaseException != null) {
        throw new IllegalStateException("Already released", releaseException);
      }
      return false;
    }
  }

  private static final String TAG = "StateVerifier";
}
