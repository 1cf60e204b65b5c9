package dorsafen.otv.sdk;

import android.content.Context;
import android.os.Build;

/**
 * Provides global SDK functionality such as logging device information and getting the version.
 */
public class OTVSDK {
  private static final String TAG = "OTVSDK";
  private static final String NATIVE_LIB = "otv-native";
  private static boolean sNativeLibLoaded = false;

  /**
   * Only static members; the private constructor prevents instances.
   */
  private OTVSDK() {}

  /**
   * @deprecated Use {@link #load(Context)} instead.
   */
  @Deprecated
  public static void load(Context context, String nexusLibDir) {
    OTVLog.i(TAG, "Enter");
    load(context); // The nexusLibDir param is no longer used
    OTVLog.i(TAG, "Leave");
  }

  public static void load(Context context) {
    OTVLog.i(TAG, "Enter");
    // Only logs OS, device and SDK version details; nothing is loaded on this path.
    outputDeviceInfo();
    OTVLog.i(TAG, "Leave");
  }

  private static void loadNativeLibrary() {
    try {
      System.loadLibrary(NATIVE_LIB);
      sNativeLibLoaded = true;
      OTVLog.i(TAG, "Loaded native library successfully.");
    } catch (UnsatisfiedLinkError e) {
      OTVLog.i(TAG, "Library lib" + NATIVE_LIB + ".so does not exist.");
    }
  }

  static void outputDeviceInfo() {
    OTVLog.always(TAG, "OS - Android version: " + Build.VERSION.RELEASE);
    OTVLog.always(
        TAG, "Device - Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER);
    OTVLog.always(TAG, "This player is powered by SDK version: " + OTVSDK.getSdkVersion());
  }

  /**
   * This provides the version of this SDK.
   */
  public static String getSdkVersion() {
    // Fixed string that outputDeviceInfo writes to the log.
    return "5.13.1.1619179400.noprmProduction";
  }
}
