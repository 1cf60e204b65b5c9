// Stand-in for the scrambled device-name helper a.a.a.a.e8UM that the 360 SDK's config manager calls: the same
// readable device name as the device-names library gives.
package a.a.a.a;

import com.jaredrummler.android.device.DeviceName;

public final class e8UM {

    private e8UM() {
    }

    /** The device's readable name. */
    public static String e8UM() {
        return DeviceName.getDeviceName();
    }
}
