/*
 * Calls ConfigProvider's getConfig and getDeviceId and checks both answers in the order sent.
 * getConfig answers by callback with false, the packaged config object and three empty objects;
 * getDeviceId resolves a promise with the hashed form of the ANDROID_ID TestHost puts on the
 * device.
 */
package com.dorsafen.uk.jado.config;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {

    @Test
    public void givesTheConfigFilesAndTheHashedDeviceId() throws Exception {
        ReactInstanceManager host = TestHost.start();
        // The lone 0 is the callback, argument 0, hence #0.
        host.call("ConfigProvider", "getConfig", "[0]");
        host.call("ConfigProvider", "getDeviceId", "[0]");
        // TestHost's device has ANDROID_ID 5d1f0c2a9b7e4368
        assertEquals(List.of("callback ConfigProvider.getConfig#0 [false,{\"features\":{\"SSM\":false,\"ENABLE_AD\":false},"
                + "\"sspServer\":\"http:\\/\\/localhost:8700\",\"sspSSMServer\":\"http:\\/\\/localhost:8700\",\"sspTenantId\":\"tenant\","
                + "\"colourTheme\":{\"primary\":\"#1E88E5\"}},{},{},{}]",
                "promise ConfigProvider.getDeviceId resolve \"FB5A107F00797284A971788213C18D08\""), host.getCurrentReactContext().sent);
    }
}
