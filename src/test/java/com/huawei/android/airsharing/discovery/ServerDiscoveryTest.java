/*
 * Tests the process-wide ServerDiscovery registry. A listener registered for a service type
 * through registerDiscover is called once for each registerServer or unRegisterServer of that
 * type. getServerlist returns that type's servers, with the IP passed to registerDiscover in these
 * tests. Each test starts the instance, unregisters what it registered, and stops the instance at
 * the end.
 */
package com.huawei.android.airsharing.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerDiscoveryTest {
    private static final String TYPE = "com.example.sharing";

    /** A caller's listener that counts the changes it hears. */
    private static IServerDiscoveryListener countingInto(final int[] changes) {
        // A one-element array lets the anonymous listener raise a count the test reads, since a
        // captured local cannot be reassigned.
        return new IServerDiscoveryListener() {
            @Override
            public void onServerChanged() {
                changes[0]++;
            }
        };
    }

    @Test
    public void listsARegisteredServerAndDropsItAfterUnregister() {
        ServerDiscovery discovery = ServerDiscovery.getInstance();
        final int[] changes = {0};
        IServerDiscoveryListener listener = countingInto(changes);
        discovery.start();
        // Each registry call here returns 0 on success.
        assertEquals(0, discovery.registerDiscover(TYPE, "127.0.0.1", listener));
        assertEquals(0, discovery.registerServer("Living room", TYPE, "8080", 5000));

        List<DiscServer> servers = discovery.getServerlist(TYPE);
        assertEquals(1, servers.size());
        assertEquals("Living room", servers.get(0).mServerName);
        assertEquals("127.0.0.1", servers.get(0).mServerIp);
        // The port comes back as the int 5000 given last, not the string "8080" also passed to
        // registerServer.
        assertEquals(5000, servers.get(0).mServerPort);
        assertEquals(1, changes[0]);

        assertEquals(0, discovery.unRegisterServer("Living room", TYPE));
        assertTrue(discovery.getServerlist(TYPE).isEmpty());
        // Unregistering the server is the second change heard.
        assertEquals(2, changes[0]);

        assertEquals(0, discovery.unRegisterDiscover(TYPE, listener));
        discovery.stop();
    }

    @Test
    public void aListenerOnTwoTypesStillHearsOneAfterDroppingTheOther() {
        ServerDiscovery discovery = ServerDiscovery.getInstance();
        final int[] changes = {0};
        IServerDiscoveryListener listener = countingInto(changes);
        discovery.start();
        assertEquals(0, discovery.registerDiscover(TYPE, "127.0.0.1", listener));
        assertEquals(0, discovery.registerDiscover("com.example.other", "127.0.0.1", listener));
        // After the listener drops the other type, it still hears exactly one change for a server
        // of the first type.
        assertEquals(0, discovery.unRegisterDiscover("com.example.other", listener));

        assertEquals(0, discovery.registerServer("Living room", TYPE, "8080", 5000));
        assertEquals(1, changes[0]);

        assertEquals(0, discovery.unRegisterServer("Living room", TYPE));
        assertEquals(0, discovery.unRegisterDiscover(TYPE, listener));
        discovery.stop();
    }
}
