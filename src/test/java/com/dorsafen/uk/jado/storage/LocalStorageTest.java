/*
 * Runs setItem, getItem, removeItem and clear in order and checks that only getItem answers, each
 * time by promise, with the stored string or with null after the key was removed or cleared.
 */
package com.dorsafen.uk.jado.storage;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    @Test
    public void storesReadsRemovesAndClears() throws Exception {
        // Nulling the handler's static instance before the boot makes it be built again for this
        // test's context instead of an earlier test's.
        TestHost.dropInstance(LocalStorageHandler.class);
        ReactInstanceManager host = TestHost.start();
        host.call("LocalStorage", "setItem", "[\"a\", \"1\"]");
        host.call("LocalStorage", "setItem", "[\"b\", \"2\"]");
        host.call("LocalStorage", "getItem", "[\"a\", 0]");
        host.call("LocalStorage", "removeItem", "[\"a\"]");
        host.call("LocalStorage", "getItem", "[\"a\", 0]");
        host.call("LocalStorage", "getItem", "[\"b\", 0]");
        host.call("LocalStorage", "clear", "[]");
        host.call("LocalStorage", "getItem", "[\"b\", 0]");
        // Traced: "1" for a, null once a was removed, "2" for b, null once everything was cleared.
        assertEquals(Arrays.asList(
                "promise LocalStorage.getItem resolve \"1\"",
                "promise LocalStorage.getItem resolve null",
                "promise LocalStorage.getItem resolve \"2\"",
                "promise LocalStorage.getItem resolve null"), host.getCurrentReactContext().sent);
    }
}
