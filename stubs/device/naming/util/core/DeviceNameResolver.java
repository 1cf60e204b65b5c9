// Stand-in for the device-name helper library the 360 SDK used (not served by any registry under this name): the
// device's readable name from its build properties.
package device.naming.util.core;

import android.os.Build;

public final class DeviceNameResolver {

    private DeviceNameResolver() {
    }

    /** The model, led by the manufacturer unless the model already names it, e.g. "Google Pixel 8". */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
