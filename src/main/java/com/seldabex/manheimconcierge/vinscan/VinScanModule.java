/*
 * Gives JavaScript, as "VinScanner", one call that gets a vehicle VIN and resolves a promise with
 * the vin and whether it was scanned (true) or typed (false). The call stores the promise and
 * keyboard options, then opens manual entry on an emulator, the camera scanner if camera
 * permission is granted, or a permission checker otherwise. Each screen is started for result, and
 * the activity listener routes results onward until some path settles the stored promise.
 */
package com.seldabex.manheimconcierge.vinscan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.seldabex.manheimconcierge.vinscan.ManualVinEntry.ManualEntryActivity;

public class VinScanModule extends ReactContextBaseJavaModule {

  /**
   * Codes passed as the first argument of promise.reject, so JavaScript can tell which step
   * failed.
   */
  private static final String E_FAILED_TO_SHOW_VIN_SCANNER = "E_FAILED_TO_SHOW_VIN_SCANNER";
  private static final String E_FAILED_TO_SHOW_SCANNER = "E_FAILED_TO_SHOW_SCANNER";
  private static final String E_FAILED_TO_SHOW_SCANNER_HELP = "E_FAILED_TO_SHOW_SCANNER_HELP";
  private static final String E_FAILED_TO_SHOW_MANUAL_VIN = "E_FAILED_TO_SHOW_MANUAL_VIN";
  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";

  private static final int PERMISSION_CHECKER_ACTIVITY = 260;
  public static final int PERMISSION_REQUEST_CAMERA = 259;

  /**
   * These request codes and PERMISSION_CHECKER_ACTIVITY are distinct, which lets onActivityResult
   * route each result to the screen that produced it.
   */
  private static final int REQ_VIN_CAPTURE = 256;
  private static final int REQ_SHOW_VIN_TIP = 257;
  private static final int REQUEST_SHOW_MANUAL_VIN_ENTRY_SCRN = 258;

  /**
   * The single pending promise; null means no scan is in progress, and every path that settles it
   * sets it back to null.
   */
  private Promise mPickerPromise;

  private static final String VIN_PREFIX_SERVER = "www2.oblato.com";

  /**
   * Kept from the last openVinScanner call so manual entry, and the reopen after the help screen,
   * reuse the same options.
   */
  private boolean useRestrictedKeyBoard;
  private String vinRegex;

  /**
   * Matches build values typical of emulators; if any matches, openVinScanner skips the camera and
   * goes straight to manual entry.
   */
  public static boolean isEmulator() {

    return Build.FINGERPRINT.startsWith("generic")
            || Build.FINGERPRINT.startsWith("unknown")
            || Build.MODEL.contains("google_sdk")
            || Build.MODEL.contains("Emulator")
            || Build.MODEL.contains("Android SDK built for x86")
            || Build.MANUFACTURER.contains("Genymotion")
            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
            || "google_sdk".equals(Build.PRODUCT);
  }

  public VinScanModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The listener field is already set here, because field initializers run before the rest of
    // the constructor body.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  @Override
  public String getName() {
    return "VinScanner";
  }

  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent intent) {
      if (requestCode == REQ_VIN_CAPTURE) {
        switch (resultCode) {
          case Activity.RESULT_OK:
            // Without a pending promise the scanned VIN is dropped.
            if (mPickerPromise != null) {
              WritableMap scanResult = new WritableNativeMap();
              scanResult.putString("vin", intent.getStringExtra("com.vautoo.scanner.CAPTURE_ACTIVITY_VIN"));
              scanResult.putBoolean("scanned", true);
              mPickerPromise.resolve(scanResult);
              mPickerPromise = null;
            }
            break;
          // scanner result code asking for manual VIN entry
          case 1879048193:
            showVinKeyboard();
            break;
          // scanner result code asking for the scanning help screen
          case 1879048192:
            openScanHelper();
            break;
          default:
            // Any other result code, including a cancelled scan, rejects with "No VIN".
            if (mPickerPromise != null) {
              mPickerPromise.reject("No VIN", "No VIN");
              mPickerPromise = null;
            }
            break;
        }
      } else if (requestCode == REQ_SHOW_VIN_TIP) {
        // Returning from the help screen, whatever its result, restarts the scan with the saved
        // options and the same pending promise, which the guard in openVinScanner lets through
        // because it is identical to mPickerPromise.
        openVinScanner(useRestrictedKeyBoard, vinRegex, mPickerPromise);
      } else if (requestCode == REQUEST_SHOW_MANUAL_VIN_ENTRY_SCRN) {
        if (intent != null) {
          String vin = null;
          if (intent.getExtras().get("vin") != null) {
            // The extra is read as any object and upper-cased, so a typed "abc123" resolves as
            // "ABC123" with scanned false.
            vin = String.valueOf(intent.getExtras().get("vin")).toUpperCase();
          }
          if (mPickerPromise != null && vin != null) {
            WritableMap scanResult = new WritableNativeMap();
            scanResult.putString("vin", vin);
            scanResult.putBoolean("scanned", false);
            mPickerPromise.resolve(scanResult);
            mPickerPromise = null;
          }
        } else if (mPickerPromise != null) {
          mPickerPromise.reject("No VIN", "No VIN");
          mPickerPromise = null;
        }
      } else if (requestCode == PERMISSION_CHECKER_ACTIVITY) {
        if (resultCode == Activity.RESULT_OK) {
          openVinScanner();
        } else if (resultCode == Activity.RESULT_CANCELED) {
          if (mPickerPromise != null) {
            mPickerPromise.reject(E_FAILED_TO_SHOW_VIN_SCANNER, "Camera permission is not granted.");
            mPickerPromise = null;
          }
        }
      }
    }
  };

  @ReactMethod
  public void openVinScanner(boolean useRestrictedKeyBoard, final String regex, final Promise promise) {
    // A missing activity rejects right away, before the promise is stored, so any pending scan is
    // left as it is.
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Current Activity doesn't exist");
      return;
    }

    // If a promise is already pending it stays in place, and this call's promise is rejected.
    if (mPickerPromise == null) {
      mPickerPromise = promise;
    } else if (mPickerPromise != promise) {
      promise.reject(E_FAILED_TO_SHOW_VIN_SCANNER, "A VIN scan is already in progress");
      return;
    }

    // Options are saved before branching because manual entry and later reopens read them from
    // these fields.
    this.useRestrictedKeyBoard = useRestrictedKeyBoard;
    this.vinRegex = regex;

    if (isEmulator()) {
      showVinKeyboard();
    } else if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      openVinScanner();
    } else {
      openPermissionChecker();
    }
  }

  /**
   * Its result arrives under PERMISSION_CHECKER_ACTIVITY, where success opens the scanner and
   * cancel rejects with a permission message.
   */
  private void openPermissionChecker() {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      mPickerPromise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Current Activity doesn't exist");
      mPickerPromise = null;
      return;
    }

    try {
      Context context = getReactApplicationContext();
      Intent showCaptureIntent = new Intent(context, PermissionCheckerActivity.class);
      currentActivity.startActivityForResult(showCaptureIntent, PERMISSION_CHECKER_ACTIVITY);
    } catch (Exception e) {
      mPickerPromise.reject(E_FAILED_TO_SHOW_VIN_SCANNER, e);
      mPickerPromise = null;
    }
  }

  /**
   * Passes the VIN prefix server in the extra the scanner reads; the result comes back under
   * REQ_VIN_CAPTURE.
   */
  private void openVinScanner() {
    try {
      Context context = getReactApplicationContext();
      Intent showCaptureIntent = new Intent(context, VinScannerActivity.class);
      showCaptureIntent.putExtra("com.vautoo.scanner.CAPTURE_ACTIVITY_SERVER", VIN_PREFIX_SERVER);
      getCurrentActivity().startActivityForResult(showCaptureIntent, REQ_VIN_CAPTURE);
    } catch (Exception e) {
      mPickerPromise.reject(E_FAILED_TO_SHOW_SCANNER, e);
      mPickerPromise = null;
    }
  }

  /**
   * The help screen's result, under REQ_SHOW_VIN_TIP, reopens the scanner.
   */
  private void openScanHelper(){
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      mPickerPromise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Current Activity doesn't exist");
      mPickerPromise = null;
      return;
    }

    try {
      Context context = getReactApplicationContext();
      currentActivity.startActivityForResult(new Intent(context, ScanHelpActivity.class), REQ_SHOW_VIN_TIP);
    } catch (Exception e) {
      mPickerPromise.reject(E_FAILED_TO_SHOW_SCANNER_HELP, e);
      mPickerPromise = null;
    }
  }

  /**
   * Passes the saved keyboard restriction and regex as the restrictedKeyBoard and regex extras;
   * the result returns under REQUEST_SHOW_MANUAL_VIN_ENTRY_SCRN.
   */
  private void showVinKeyboard() {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity == null) {
      mPickerPromise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Current Activity doesn't exist");
      mPickerPromise = null;
      return;
    }

    try {
      Context context = getReactApplicationContext();
      Intent showCaptureIntent = new Intent(context, ManualEntryActivity.class);
      showCaptureIntent.putExtra("restrictedKeyBoard", useRestrictedKeyBoard);
      showCaptureIntent.putExtra("regex", vinRegex);
      currentActivity.startActivityForResult(showCaptureIntent, REQUEST_SHOW_MANUAL_VIN_ENTRY_SCRN);
    } catch (Exception e) {
      mPickerPromise.reject(E_FAILED_TO_SHOW_MANUAL_VIN, e);
      mPickerPromise = null;
    }
  }
}
