/*
 * Answers whether the app may read or write a storage path, or use phone state. The storage checks
 * first treat any path inside the app's own external cache, external files, OBB or offline
 * directories as allowed, and only then ask the system for the runtime permission. The read and
 * write checks share one helper that differs only in the permission name.
 */
package dorsafen.otv.sdk.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

public class DevicePermissions {
    private static final String TAG = "DevicePermissions";

    private DevicePermissions() {
        throw new IllegalStateException("DevicePermissions is a static class and cannot be instantiated");
    }

    /**
     * Return a list of paths accessible to package
     */
    static List<File> getPackageLocations(Context context) {
        // The directory getters can return arrays with null entries, which is why
        // isPermissionGranted checks each file for null. The app data directory plus "offline" is
        // always appended last.
        List<File> paths = new ArrayList<>();
        if (context.getExternalCacheDirs() != null) {
            Collections.addAll(paths, context.getExternalCacheDirs());
        }

        if (context.getExternalFilesDirs(null) != null) {
            Collections.addAll(paths, context.getExternalFilesDirs(null));
        }

        if (context.getObbDirs() != null) {
            Collections.addAll(paths, context.getObbDirs());
        }

        paths.add(new File(context.getApplicationInfo().dataDir + "/offline/"));
        return paths;
    }

    public static boolean isReadPermissionGranted(final Context context, final String storagePath) {
        // From API 23 (M) up the permission is actually checked; on levels from BASE up to below M
        // this returns true without checking anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isPermissionGranted(
                    context, storagePath,
                    "android.permission.READ_EXTERNAL_STORAGE");
        }
        return true;
    }

    public static boolean isWritePermissionGranted(final Context context, final String storagePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BASE || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return isPermissionGranted(
                    context, storagePath,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
        }
        return true;
    }

    public static boolean isReadPhoneStatePermissionGranted(final Context context) {
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private static boolean isPermissionGranted(final Context context, final String storagePath, final String targetPermission) {
        List<File> pathList = getPackageLocations(context);
        for (File file : pathList) {
            // This is a plain string prefix test on the absolute path, and storagePath must not be
            // null. For example, with an external files directory of
            // /sdcard/Android/data/pkg/files, the path /sdcard/Android/data/pkg/files/video.mp4
            // passes without any permission.
            if (file != null && storagePath.startsWith(file.getAbsolutePath())) {
                OTVLog.d(TAG, "Storage path is within application package location");
                return true;
            }
        }
        // Checks the permission for this process's own pid and uid; a denial is logged as an error
        // and returns false.
        if (context.checkPermission(
                targetPermission,
                Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            OTVLog.d(TAG, "Storage path access is granted");
            return true;
        } else {
            OTVLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
            return false;
        }
    }
}
