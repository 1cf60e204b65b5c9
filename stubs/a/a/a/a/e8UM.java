// Stand-in for the scrambled device-name helper a.a.a.a.e8UM that the 360 SDK's config manager calls: the same
// readable device name as DeviceNameResolver.
package a.a.a.a;

import device.naming.util.core.DeviceNameResolver;

public final class e8UM {

    private e8UM() {
    }

    /** The device's readable name. */
    public static String e8UM() {
        return DeviceNameResolver.getDeviceName();
    }
}
